// Stand-in for the platform's sign-in service: the login page, the callback page that answers for
// the credentials it is sent (as the page's body, JSON text), the game-centre app's token refresh
// and the logout call. Accounts come from UserApi; an account can be made to need a security
// check (CaptchaApi) before its login completes.
package cn.m4399.stub.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoginApi implements StubServer.Area {
    private StubServer server;
    private final Map<String, Integer> checks = new ConcurrentHashMap<String, Integer>();
    private final Map<String, UserApi.Account> refreshTokens = new ConcurrentHashMap<String, UserApi.Account>();

    @Override
    public void register(StubServer server) {
        this.server = server;
        StubServer.Page loginPage = params -> "<html><body><form method=\"post\" action=\"/oauth/callback\">"
                + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                + "<button type=\"submit\">登录</button></form></body></html>";
        server.page("/oauth/login", loginPage);
        server.page("/oauth/login_backup", loginPage);
        server.page("/oauth/callback", params -> callback(params.get("username"), params.get("password")).toString());
        server.route("/oauth/refresh", params -> {
            UserApi.Account account = refreshTokens.get(String.valueOf(params.get("refresh_token")));
            if (account == null) {
                return StubServer.error(401, "授权已失效");
            }
            return StubServer.ok(account.toJson(server.users.issueState(account)));
        });
        server.route("/oauth/logout", params -> {
            server.users.revokeState(String.valueOf(params.get("state")));
            return StubServer.ok(new JSONObject());
        });
    }

    /** The callback page's body for these credentials. */
    public JSONObject callback(String username, String password) throws Exception {
        UserApi.Account account = server.users.findUser(String.valueOf(username));
        if (account == null || !account.password.equals(password)) {
            return new JSONObject().put("error", "invalid_grant").put("error_description", "用户名或密码错误");
        }
        JSONObject user = account.toJson(server.users.issueState(account));
        Integer type = checks.get(account.username);
        if (type == null) {
            return new JSONObject().put("code", "100").put("result", user);
        }
        JSONObject check = new JSONObject().put("user", user).put("type", type)
                .put("url", server.baseUrl() + "/oauth/check/" + type);
        return new JSONObject().put("code", "101").put("result", check);
    }

    /** The account's logins need the security check of this type (2 slide, 3 tap, other SMS). */
    public void requireCheck(UserApi.Account account, int type) {
        checks.put(account.username, type);
    }

    /** A token as the game-centre app would hand it over after signing the account in. */
    public String issueRefreshToken(UserApi.Account account) {
        String token = UUID.randomUUID().toString();
        refreshTokens.put(token, account);
        return token;
    }
}
