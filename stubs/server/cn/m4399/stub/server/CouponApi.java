// Stand-in for the platform's coupon service: the coupons it holds per user, listed for the user
// of a login state (the SDK decides which fit the order amount).
package cn.m4399.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CouponApi implements StubServer.Area {
    private final Map<String, List<JSONObject>> coupons = new ConcurrentHashMap<String, List<JSONObject>>();
    private UserApi users;

    @Override
    public void register(StubServer server) {
        server.route("/coupon/info", params -> {
            UserApi.Account account = users.findByState(String.valueOf(params.get("state")));
            if (account == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            JSONArray list = new JSONArray();
            List<JSONObject> held = coupons.get(account.uid);
            if (held != null) {
                for (JSONObject coupon : held) {
                    list.put(coupon);
                }
            }
            JSONObject result = new JSONObject().put("coupon_url", "").put("coupon_list", list);
            return new JSONObject().put("code", list.length() > 0 ? 200 : 10701).put("message", "").put("result", result);
        });
    }

    CouponApi(UserApi users) {
        this.users = users;
    }

    /** Gives the user a coupon for the game: amount off an order of at least limit, valid for a day. */
    public JSONObject give(String uid, String gameKey, String serial, int amount, int limit) throws Exception {
        JSONObject coupon = new JSONObject().put("game_key", gameKey).put("game_name", gameKey)
                .put("coupon_cid", serial).put("coupon_amount", amount).put("coupon_limit", limit)
                .put("coupon_took", System.currentTimeMillis() / 1000)
                .put("coupon_expired", System.currentTimeMillis() / 1000 + 86400)
                .put("coupon_locked", false).put("coupon_delay", 0);
        if (!coupons.containsKey(uid)) {
            coupons.put(uid, new CopyOnWriteArrayList<JSONObject>());
        }
        coupons.get(uid).add(coupon);
        return coupon;
    }
}
