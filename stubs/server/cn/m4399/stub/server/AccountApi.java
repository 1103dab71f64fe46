// Stand-in for the platform's account services behind the user centre: real-name binding, the
// game activation codes it issues (through the activation-code page) and accepts once, the VIP
// notice's "don't prompt again", and the user's personal info.
package cn.m4399.stub.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountApi implements StubServer.Area {
    private final UserApi users;
    private final Set<String> activationCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> personalInfo = new ConcurrentHashMap<String, JSONObject>();

    AccountApi(UserApi users) {
        this.users = users;
    }

    @Override
    public void register(StubServer server) {
        server.route("/user/realname", params -> {
            UserApi.Account account = users.accountForState(params.get("state"));
            if (account == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            if (!String.valueOf(params.get("id_serial")).matches("\\d{17}[\\dXx]")) {
                return StubServer.error(10401, "身份证号码格式不正确");
            }
            account.idChecked = true;
            return StubServer.ok(new JSONObject().put("id_info",
                    new JSONObject().put("id_checked", true).put("idcard_state", 1)));
        });
        // The page that hands out a code; the page's script passes it to the SDK.
        server.route("/activation/info", params -> {
            if (users.accountForState(params.get("state")) == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            activationCodes.add(code);
            return StubServer.ok(new JSONObject().put("activation_code", code));
        });
        server.route("/activation/use", params -> {
            UserApi.Account account = users.accountForState(params.get("state"));
            if (account == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            if (!activationCodes.remove(String.valueOf(params.get("action_code")))) {
                return StubServer.error(10501, "激活码无效");
            }
            account.activated = true;
            return StubServer.ok(new JSONObject());
        });
        server.route("/user/vip/confirm", params -> {
            UserApi.Account account = users.accountForState(params.get("state"));
            if (account == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            if (account.vipState == 0) {
                return StubServer.error(10601, "当前帐号不是VIP");
            }
            account.vipState = 1;
            return StubServer.ok(new JSONObject());
        });
        server.route("/user/personal", params -> {
            UserApi.Account account = users.accountForState(params.get("state"));
            if (account == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            JSONObject info = personalInfo.get(account.uid);
            return StubServer.ok(info == null ? new JSONObject() : info);
        });
        server.route("/user/personal/save", params -> {
            UserApi.Account account = users.accountForState(params.get("state"));
            if (account == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            JSONObject info = new JSONObject();
            for (String key : new String[]{"personal_realname", "personal_birthday", "personal_qq", "personal_phone"}) {
                info.put(key, params.containsKey(key) ? params.get(key) : "");
            }
            personalInfo.put(account.uid, info);
            return StubServer.ok(info);
        });
    }
}
