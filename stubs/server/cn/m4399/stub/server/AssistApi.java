// Stand-in for the platform's game-assistant service behind the floating ball and the user centre:
// the user-centre index of each game (entries, videos, games, the recommend reason, the game
// circle), the circle list with each user's visits, the message check with the pop waiting for a
// user, the addresses of the user's pages (messages, feedback, account pages), small pages for the
// messages, the feedback, how to get coupons and each circle post, the device reports and the
// statistic events it receives.
package cn.m4399.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AssistApi implements StubServer.Area {

    /** What the user centre of one game shows. */
    public static class Page {
        /** The game_assist_* entries (circle, strategy, gift, website actions and pages). */
        public final JSONObject config = new JSONObject();
        public final JSONArray videos = new JSONArray();
        public final JSONArray games = new JSONArray();
        public final List<JSONObject> posts = new ArrayList<JSONObject>();
        public final List<JSONObject> questions = new ArrayList<JSONObject>();
        public String reason = "";
    }

    private final UserApi users;
    private StubServer server;
    private final Map<String, Page> pages = new ConcurrentHashMap<String, Page>();
    private final Map<String, Integer> unread = new ConcurrentHashMap<String, Integer>();
    private final Map<String, JSONObject> pops = new ConcurrentHashMap<String, JSONObject>();
    private final Set<String> visits = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, String> devices = new ConcurrentHashMap<String, String>();
    private final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());

    public AssistApi(UserApi users) {
        this.users = users;
    }

    @Override
    public void register(final StubServer server) {
        this.server = server;
        server.route("/recommend/index", params -> {
            UserApi.Account user = signedIn(params);
            if (user == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            Page page = page(params.get("game_key"));
            JSONObject result = new JSONObject(page.config.toString())
                    .put("vedio_list", page.videos).put("recommend_list", page.games)
                    .put("recommend_reason", page.reason);
            return StubServer.ok(putCircle(result, page, user.uid));
        });
        server.route("/forums/list", params -> {
            UserApi.Account user = signedIn(params);
            if (user == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            return StubServer.ok(putCircle(new JSONObject(), page(params.get("game_key")), user.uid));
        });
        server.route("/forums/history", params -> {
            visits.add(params.get("uid") + ":" + params.get("forum_id"));
            return StubServer.ok(new JSONObject());
        });
        server.route("/message/check", params -> {
            UserApi.Account user = signedIn(params);
            if (user == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            JSONObject result = new JSONObject().put("has_new", unread.containsKey(user.uid));
            JSONObject pop = pops.remove(user.uid);
            return StubServer.ok(pop == null ? result : result.put("pop", pop));
        });
        server.route("/game/geturl", params -> {
            UserApi.Account user = signedIn(params);
            if (user == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            // No query: the SDK appends its own (?tab=question).
            return StubServer.ok(new JSONObject().put("url", server.baseUrl() + "/pages/" + params.get("tag")));
        });
        for (String name : new String[]{"complaint_list", "complaint_add", "coupon_help"}) {
            server.page("/pages/" + name, params -> "<html><body>" + name + "</body></html>");
        }
        server.page("/forums/post", params -> "<html><body>post " + params.get("id") + "</body></html>");
        server.route("/oauth/get", params -> {
            UserApi.Account user = signedIn(params);
            if (user == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            String page = server.baseUrl() + "/pages/" + params.get("action") + "?uid=" + user.uid;
            return StubServer.ok(new JSONObject().put("url", page + "&nick=" + URLEncoder.encode(user.nick, "UTF-8")).put("default_url", page));
        });
        server.route("/device/report", params -> {
            UserApi.Account user = signedIn(params);
            if (user == null || params.get("device") == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            devices.put(user.uid, params.get("device"));
            return StubServer.ok(new JSONObject());
        });
        server.route("/stat/event", params -> {
            events.add(Integer.parseInt(params.get("event")));
            return StubServer.ok(new JSONObject());
        });
    }

    private UserApi.Account signedIn(Map<String, String> params) {
        UserApi.Account account = users.accountForState(String.valueOf(params.get("state")));
        return account != null && account.uid.equals(params.get("uid")) ? account : null;
    }

    private JSONObject putCircle(JSONObject result, Page page, String uid) throws Exception {
        return result.put("forums_list", circle(page.posts, uid)).put("qa_list", circle(page.questions, uid));
    }

    private JSONArray circle(List<JSONObject> items, String uid) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject item : items) {
            list.put(new JSONObject(item.toString())
                    .put("is_new", !visits.contains(uid + ":" + item.getInt("id"))));
        }
        return list;
    }

    public Page page(String gameKey) {
        Page page = pages.get(gameKey);
        if (page == null) {
            page = new Page();
            pages.put(gameKey, page);
        }
        return page;
    }

    public void addVideo(String gameKey, String name, String link) throws Exception {
        page(gameKey).videos.put(new JSONObject().put("name", name).put("pic", "").put("link", link));
    }

    public void addGame(String gameKey, String name, String url, String downloadUrl) throws Exception {
        page(gameKey).games.put(new JSONObject().put("name", name).put("pic", "").put("url", url)
                .put("download_url", downloadUrl));
    }

    /** A forum post, or a question when question is true. */
    public void addPost(String gameKey, int id, String title, boolean question) throws Exception {
        JSONObject post = new JSONObject().put("id", id).put("title", title)
                .put("url", server.baseUrl() + "/forums/post?id=" + id);
        (question ? page(gameKey).questions : page(gameKey).posts).add(post);
    }

    public void sendMessage(String uid) {
        unread.put(uid, unread.containsKey(uid) ? unread.get(uid) + 1 : 1);
    }

    public void pushPop(String uid, String title, String content, String url) throws Exception {
        pops.put(uid, new JSONObject().put("title", title).put("content", content).put("url", url));
    }

    public String deviceOf(String uid) {
        return devices.get(uid);
    }

    public List<Integer> events() {
        return new ArrayList<Integer>(events);
    }
}
