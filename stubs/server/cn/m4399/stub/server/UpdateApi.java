// Stand-in for the platform's game-update service: the latest version published for each game (by
// game key), answered to a game running an older version, and the APK file of that version.
package cn.m4399.stub.server;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateApi implements StubServer.Area {

    public static class Release {
        public final String versionName;
        public final byte[] apk;
        /** The MD5 the service announces; the APK's own unless a test publishes a wrong one. */
        public String md5;
        public String description = "";
        public String updateTime = "";
        public boolean compel;

        Release(String versionName, byte[] apk) throws Exception {
            this.versionName = versionName;
            this.apk = apk;
            this.md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        }
    }

    private final Map<String, Release> releases = new ConcurrentHashMap<String, Release>();
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.route("/upgrade/check", params -> {
            String gameKey = String.valueOf(params.get("game_key"));
            Release release = releases.get(gameKey);
            if (release == null || compareVersions(release.versionName, params.get("version")) <= 0) {
                return StubServer.ok(new JSONObject().put("update", false));
            }
            return StubServer.ok(new JSONObject().put("update", true)
                    .put("version_name", release.versionName)
                    .put("version_code", release.versionName.replace(".", ""))
                    .put("description", release.description)
                    .put("update_time", release.updateTime)
                    .put("apk_url", this.server.baseUrl() + "/upgrade/apk?game_key=" + gameKey)
                    .put("apk_size", release.apk.length)
                    .put("apk_md5", release.md5)
                    .put("compel", release.compel));
        });
        server.file("/upgrade/apk", params -> {
            Release release = releases.get(String.valueOf(params.get("game_key")));
            return release == null ? null : release.apk;
        });
    }

    /** Publishes a version of a game with its APK; it replaces the game's earlier release. */
    public Release publish(String gameKey, String versionName, byte[] apk) throws Exception {
        Release release = new Release(versionName, apk);
        releases.put(gameKey, release);
        return release;
    }

    /** Compares dotted version names number by number ("1.10" is newer than "1.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
