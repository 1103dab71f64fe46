// Stand-in for the platform's coupon service: the coupons it holds per user, listed for the user
// of a login state (for an order amount, only those whose limit it reaches; none that went with an
// order since paid), and the delayed coupons a user is
// given after a delay: listed with their delay, and claimable once the delay has passed since they
// were given (a claim before then is refused).
package cn.m4399.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CouponApi implements StubServer.Area {
    private final Map<String, List<JSONObject>> coupons = new ConcurrentHashMap<String, List<JSONObject>>();
    private final Map<String, List<JSONObject>> delayed = new ConcurrentHashMap<String, List<JSONObject>>();
    // When each delayed coupon (by serial) becomes claimable, in ms.
    private final Map<String, Long> claimableAt = new ConcurrentHashMap<String, Long>();
    private UserApi users;
    private PayApi pay;

    @Override
    public void register(StubServer server) {
        server.route("/coupon/info", params -> {
            UserApi.Account account = users.accountForState(String.valueOf(params.get("state")));
            if (account == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            int money = params.containsKey("money") && !params.get("money").isEmpty()
                    ? Integer.parseInt(params.get("money")) : Integer.MAX_VALUE;
            JSONArray list = new JSONArray();
            for (JSONObject coupon : listOf(coupons, account.uid)) {
                if (coupon.getInt("coupon_limit") <= money && !usedUp(coupon.getString("coupon_cid"))) {
                    list.put(coupon);
                }
            }
            JSONArray delays = listDelayed(account.uid);
            JSONObject result = new JSONObject()
                    .put("coupon_url", server.baseUrl() + "/pages/coupon_help")
                    .put("coupon_list", list).put("coupon_delay", delays);
            return new JSONObject().put("code", list.length() + delays.length() > 0 ? 200 : 10701).put("message", "").put("result", result);
        });
        server.route("/coupon/delayed", params -> {
            UserApi.Account account = users.accountForState(String.valueOf(params.get("state")));
            if (account == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            return StubServer.ok(listDelayed(account.uid));
        });
        server.route("/coupon/get", params -> {
            String uid = String.valueOf(params.get("uid"));
            String serial = String.valueOf(params.get("cid"));
            for (JSONObject coupon : listOf(delayed, uid)) {
                if (!coupon.getString("coupon_cid").equals(serial)) {
                    continue;
                }
                if (System.currentTimeMillis() < claimableAt.get(serial)) {
                    return StubServer.error(10708, "还未到领取时间");
                }
                delayed.get(uid).remove(coupon);
                listOf(coupons, uid).add(new JSONObject(coupon.toString()).put("coupon_delay", 0));
                return StubServer.ok(new JSONObject());
            }
            return StubServer.error(10709, "优惠券已领完");
        });
    }

    CouponApi(UserApi users, PayApi pay) {
        this.users = users;
        this.pay = pay;
    }

    private boolean usedUp(String serial) {
        for (PayApi.Order order : pay.orders()) {
            if (order.paid && serial.equals(order.params.get("coupon"))) {
                return true;
            }
        }
        return false;
    }

    /** Gives the user a coupon for the game: amount off an order of at least limit, valid for a day. */
    public JSONObject give(String uid, String gameKey, String serial, int amount, int limit) throws Exception {
        JSONObject coupon = coupon(gameKey, serial, amount, limit, 0);
        listOf(coupons, uid).add(coupon);
        return coupon;
    }

    /** Gives the user a coupon that can be claimed once delaySeconds have passed from now. */
    public JSONObject giveDelayed(String uid, String gameKey, String serial, int amount, int limit, int delaySeconds)
            throws Exception {
        JSONObject coupon = coupon(gameKey, serial, amount, limit, delaySeconds);
        listOf(delayed, uid).add(coupon);
        claimableAt.put(serial, System.currentTimeMillis() + delaySeconds * 1000L);
        return coupon;
    }

    private static JSONObject coupon(String gameKey, String serial, int amount, int limit, int delay) throws Exception {
        return new JSONObject().put("game_key", gameKey).put("game_name", gameKey)
                .put("coupon_cid", serial).put("coupon_amount", amount).put("coupon_limit", limit)
                .put("coupon_took", System.currentTimeMillis() / 1000)
                .put("coupon_expired", System.currentTimeMillis() / 1000 + 86400)
                .put("coupon_locked", false).put("coupon_delay", delay);
    }

    private static List<JSONObject> listOf(Map<String, List<JSONObject>> lists, String uid) {
        if (!lists.containsKey(uid)) {
            lists.put(uid, new CopyOnWriteArrayList<JSONObject>());
        }
        return lists.get(uid);
    }

    private JSONArray listDelayed(String uid) {
        return new JSONArray(listOf(delayed, uid));
    }
}
