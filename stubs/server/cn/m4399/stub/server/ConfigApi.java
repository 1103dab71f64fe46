// Stand-in for the platform's SDK-config service: the config of each game it knows, by game key.
package cn.m4399.stub.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigApi implements StubServer.Area {
    private final Map<String, JSONObject> games = new ConcurrentHashMap<String, JSONObject>();

    @Override
    public void register(StubServer server) {
        server.route("/sdk/config", params -> {
            JSONObject config = games.get(String.valueOf(params.get("game_key")));
            return config == null ? StubServer.error(404, "游戏不存在") : StubServer.ok(config);
        });
    }

    /**
     * Makes a game known; returns its config ("game", "operate_config", "pay_config"), which
     * callers may fill further.
     */
    public JSONObject addGame(String gameKey, String gameName) throws Exception {
        JSONObject game = new JSONObject().put("game_key", gameKey).put("game_name", gameName)
                .put("game_id", String.valueOf(1000 + games.size())).put("client_id", "client-" + gameKey);
        JSONObject config = new JSONObject().put("game", game)
                .put("operate_config", new JSONObject()).put("pay_config", new JSONObject());
        games.put(gameKey, config);
        return config;
    }
}
