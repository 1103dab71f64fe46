// Stand-in for the platform's pay service: the pay config, the youbi balances it holds per user,
// the red-envelope word it hands out, and the orders it creates. Orders stay unpaid until a test marks one paid with markPaid; their
// status address answers the pay result, and the history lists them. An order's page also names the
// message that pays it by SMS and the number to send it to.
package cn.m4399.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PayApi implements StubServer.Area {

    public static class Order {
        public final String id;
        public final Map<String, String> params;
        public final long time = System.currentTimeMillis() / 1000;
        public boolean paid;

        Order(String id, Map<String, String> params) {
            this.id = id;
            this.params = params;
        }
    }

    /** What /pay/config answers as "pay_config"; none means the config cannot be had. */
    public JSONObject config;
    /** The red-envelope word /ali/index hands out; none gives an empty word. */
    public String envelopeWord = "";
    /** The number the messages of SMS orders go to. */
    public String smsNumber = "10690000";
    private final Map<String, String> balances = new ConcurrentHashMap<String, String>();
    private final List<Order> orders = new ArrayList<Order>();
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.route("/pay/config", params -> config == null ? StubServer.error(404, "no pay config")
                : StubServer.ok(new JSONObject().put("pay_config", config)));
        server.route("/ali/index", params -> new JSONObject().put("code", 100)
                .put("result", new JSONObject().put("code", envelopeWord)));
        server.route("/pay/balance", params -> {
            String balance = balances.get(String.valueOf(params.get("uid")));
            return balance == null ? StubServer.error(404, "用户不存在")
                    : StubServer.ok(new JSONObject().put("balance", balance));
        });
        server.route("/pay/order", params -> {
            Order order = createOrder(params);
            return order == null ? StubServer.error(4002, "订单号重复")
                    : StubServer.ok(new JSONObject().put("url", server.baseUrl() + "/pay/page?order=" + order.id + "&pay_id=" + params.get("pay_id")));
        });
        server.route("/pay/wechat", params -> {
            Order order = createOrder(params);
            return order == null ? StubServer.error(4002, "订单号重复")
                    : StubServer.ok(new JSONObject().put("order", order.id).put("url", server.baseUrl() + "/pay/page?order=" + order.id));
        });
        server.route("/pay/page", params -> {
            Order order = find(params.get("order"));
            return order == null ? StubServer.error(4009, "订单不存在") : StubServer.ok(new JSONObject()
                    .put("order", order.id).put("money", order.params.get("pay_money")).put("status_url", statusUrl(order.id))
                    .put("sms_to", smsNumber).put("sms_content", "PAY " + order.id + " " + order.params.get("pay_money")));
        });
        server.route("/pay/status", params -> {
            Order order = find(params.get("order"));
            if (order == null) {
                return StubServer.error(4009, "订单不存在");
            }
            return new JSONObject().put("code", order.paid ? 9000 : 6002).put("message", order.paid ? "充值成功" : "支付失败");
        });
        server.route("/pay/history", params -> {
            JSONArray list = new JSONArray();
            synchronized (orders) {
                for (Order order : orders) {
                    if (order.params.get("uid").equals(params.get("uid"))
                            && order.params.get("game_union").equals(params.get("game_union"))) {
                        list.put(new JSONObject().put("uid", order.params.get("uid")).put("uname", order.params.get("uname"))
                                .put("game_union", order.params.get("game_union")).put("server", order.params.get("server"))
                                .put("pay_id", order.params.get("pay_id")).put("mark", order.params.get("mark"))
                                .put("money", order.params.get("money")).put("subject", order.params.get("subject"))
                                .put("time", String.valueOf(order.time)).put("order", order.id).put("state", order.paid ? 1 : 3));
                    }
                }
            }
            return StubServer.ok(new JSONObject().put("orders", list));
        });
    }

    /** A new unpaid order, or null when an order with the same mark is already paid. */
    private Order createOrder(Map<String, String> params) {
        synchronized (orders) {
            for (Order order : orders) {
                if (order.paid && order.params.get("mark").equals(params.get("mark"))) {
                    return null;
                }
            }
            Order order = new Order(String.valueOf(20000 + orders.size()), params);
            orders.add(order);
            return order;
        }
    }

    public Order find(String id) {
        synchronized (orders) {
            for (Order order : orders) {
                if (order.id.equals(id)) {
                    return order;
                }
            }
        }
        return null;
    }

    public List<Order> orders() {
        synchronized (orders) {
            return new ArrayList<Order>(orders);
        }
    }

    public void setBalance(String uid, String balance) {
        balances.put(uid, balance);
    }

    public void markPaid(String orderId) {
        find(orderId).paid = true;
    }

    /** The address a pay page reports for its order; it answers the order's pay result. */
    public String statusUrl(String orderId) {
        return server.baseUrl() + "/pay/status?order=" + orderId;
    }

    /** A pay_config with the currency and the given channels (pay id to channel). */
    public static JSONObject payConfig(String currencyName, int rate, JSONObject channels) throws Exception {
        return new JSONObject().put("currency_name", currencyName).put("currency_rate", rate)
                .put("primary_sms", -1).put("pay_channels", channels);
    }

    /** One channel of pay_channels: its name, icon rank and allowed amounts, e.g. "1-5000" or "10,30,50". */
    public static JSONObject channel(String name, int rank, String allowMoney) throws Exception {
        return new JSONObject().put("sdk_name", name).put("name", name).put("sdk_rank", rank)
                .put("sdk_allow_money", allowMoney).put("ico_url", "").put("shutdown", JSONObject.NULL);
    }
}
