// Stand-in for the platform's account service: its users (with their ID check, bound phone and VIP
// service QQ), and the login states it has issued.
package cn.m4399.stub.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserApi implements StubServer.Area {

    public static class Account {
        public final String uid;
        public final String username;
        public final String password;
        public String nick;
        public boolean activated = true;
        public boolean idChecked = true;
        public int phoneBound = 0;
        /** The phone bound through PhoneApi, "" for none. */
        public String phone = "";
        /** 0 not a VIP, 2 a VIP not yet told, 1 a VIP who chose not to be prompted again. */
        public int vipState = 0;
        /** The VIP's own service QQ and its name, as a caller gives them; "" for none. */
        public String vipQq = "", vipQqName = "";

        Account(String uid, String username, String password) {
            this.uid = uid;
            this.username = username;
            this.password = password;
            this.nick = username;
        }

        /** The bound phone as the platform shows it, 138****8000; "" for none. */
        public String maskedPhone() {
            return phone.isEmpty() ? "" : phone.substring(0, 3) + "****" + phone.substring(7);
        }

        /** The user object the SDK reads (UserInfo.fromJson and its kin); idcard_state 1 is checked, 0 not. */
        public JSONObject toJson(String state) throws Exception {
            return new JSONObject().put("uid", uid).put("username", username).put("nick", nick)
                    .put("state", state).put("account_type", "4399").put("activated", activated)
                    .put("id_checked", idChecked).put("idcard_state", idChecked ? 1 : 0)
                    .put("phone_bound", phoneBound).put("bindedphone", maskedPhone())
                    .put("vip_state", vipState).put("vip_qq", vipQq).put("vip_qq_name", vipQqName);
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Account> states = new ConcurrentHashMap<String, Account>();

    @Override
    public void register(StubServer server) {
        server.route("/user/validate", params -> {
            Account account = states.get(String.valueOf(params.get("state")));
            if (account == null || !account.uid.equals(params.get("uid"))) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            return StubServer.ok(account.toJson(params.get("state")));
        });
    }

    public Account addUser(String username, String password) {
        Account account = new Account(String.valueOf(100000 + accounts.size()), username, password);
        accounts.put(username, account);
        return account;
    }

    public Account findUser(String username) {
        return accounts.get(username);
    }

    /** Signs the account in: a new login state the platform will accept. */
    public String issueState(Account account) {
        String state = UUID.randomUUID().toString().replace("-", "");
        states.put(state, account);
        return state;
    }

    /** The account a login state belongs to, or null for a state not issued or revoked. */
    public Account accountForState(String state) {
        return states.get(state);
    }

    public void revokeState(String state) {
        states.remove(state);
    }
}
