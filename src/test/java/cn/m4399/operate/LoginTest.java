/*
 * Exercises the login flow end to end against StubServer. LoginSteps starts the SDK and plays the
 * login page's script, and each test reads the listener's result array {isSuc, code, user} and the
 * SDK's account state. The cases cover a plain login, a wrong password, a closed page, account
 * switching with the cached-account list, the backup page after a network error, and login through
 * the game-centre app's OAuth activity.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.stub.server.UserApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginSteps steps;
    /**
     * Registered in setUp but not signed in, so each test decides how to log in.
     */
    private UserApi.Account alice;

    @Before
    public void setUp() throws Exception {
        steps = new LoginSteps();
        alice = steps.server.users.addUser("alice", "alice-pw");
    }

    @After
    public void tearDown() {
        steps.server.stop();
    }

    @Test
    public void loginGivesTheGameTheStandInsUser() throws Exception {
        OperateCenter sdk = OperateCenter.getInstance();
        LoginSteps.Result result = new LoginSteps.Result();
        sdk.login(steps.game, result);
        LoginActivity page = LoginSteps.loginPage(steps.game);
        // Before any sign-in, the page has already loaded the OAuth login url.
        assertEquals(ApiUrls.oauthLoginUrl, shadowOf(LoginSteps.webView(page)).getLastLoadedUrl());

        steps.signIn(page, "alice", "alice-pw");

        // A successful login reports code 16. The page finishes, and the uid becomes both the
        // current account and the only cached account.
        assertEquals(true, result.got[0]);
        assertEquals(16, result.got[1]);
        assertEquals(alice.uid, ((User) result.got[2]).getUid());
        assertEquals("alice", ((User) result.got[2]).getName());
        assertTrue(page.isFinishing());
        assertTrue(sdk.isLogin());
        assertEquals(alice.uid, sdk.getCurrentAccount().getUid());
        assertArrayEquals(new String[]{alice.uid}, sdk.getCacheAccounts());
    }

    @Test
    public void wrongPasswordFailsWith17AndCloseCancelsWith18() throws Exception {
        LoginSteps.Result wrong = steps.login("alice", "nope");
        assertEquals(false, wrong.got[0]);
        assertEquals(17, wrong.got[1]);

        LoginSteps.Result closed = new LoginSteps.Result();
        OperateCenter.getInstance().login(steps.game, closed);
        LoginActivity page = LoginSteps.loginPage(steps.game);
        // The back key cancels the login. Idling runs the callback, which reports code 18 and
        // leaves the SDK logged out.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(false, closed.got[0]);
        assertEquals(18, closed.got[1]);
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void switchLogoutAndCachedAccounts() throws Exception {
        UserApi.Account bob = steps.server.users.addUser("bob", "bob-pw");
        OperateCenter sdk = OperateCenter.getInstance();
        steps.login("alice", "alice-pw");

        LoginSteps.Result switched = new LoginSteps.Result();
        sdk.switchAccount(steps.game, switched);
        // switchAccount logs the current user out at once, before the new sign-in completes.
        assertFalse(sdk.isLogin());
        steps.signIn(LoginSteps.loginPage(steps.game), "bob", "bob-pw");
        assertEquals(16, switched.got[1]);
        assertEquals("bob", sdk.getCurrentAccount().getName());
        // The cache lists the newest login first, so bob comes ahead of alice.
        assertArrayEquals(new String[]{bob.uid, alice.uid}, sdk.getCacheAccounts());

        sdk.logout();
        assertFalse(sdk.isLogin());
        // After logout, getCurrentAccount still returns an object, with an empty uid.
        assertEquals("", sdk.getCurrentAccount().getUid());
        // A logout through sdk.logout() must not reach the game's listener as "logout true"; the
        // recorded events are printed if it does.
        assertFalse(steps.gameEvents.toString(), steps.gameEvents.contains("logout true"));

        // removeCacheAccount returns true only when the uid was cached, so removing alice a second
        // time returns false.
        assertTrue(sdk.removeCacheAccount(alice.uid));
        assertFalse(sdk.removeCacheAccount(alice.uid));
        assertArrayEquals(new String[]{bob.uid}, sdk.getCacheAccounts());
    }

    @Test
    public void anOfflineLoginPageFallsBackToTheBackupPageOnce() throws Exception {
        OperateCenter.getInstance().login(steps.game, new LoginSteps.Result());
        WebView view = LoginSteps.webView(LoginSteps.loginPage(steps.game));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A host-lookup error on the main login url makes the page load the backup url.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", ApiUrls.oauthLoginUrl);
        assertEquals(ApiUrls.oauthLoginBackupUrl, shadowOf(view).getLastLoadedUrl());

        // Loading about:blank sets a known last url, so any second fallback would show up as a
        // change from it.
        view.loadUrl("about:blank");  // marks the loads so far
        // An error on the backup page leaves the last load at about:blank, so the fallback happens
        // only once.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", ApiUrls.oauthLoginBackupUrl);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void theGameCentreAppsLoginMayGiveTheUidAsALong() throws Exception {
        JSONObject game = steps.server.config.addGame("game-1", "测试游戏").getJSONObject("game");
        // With gamebox_oauth_enabled in the loaded game info and an app that answers the OAUTH
        // action, the login page hands off to that app through startActivityForResult.
        SdkSession.getInstance().getGameInfo().fromJson(game.put("gamebox_oauth_enabled", true));
        LoginSteps.installGameCentre("com.m4399.gamecenter.action.OAUTH", "OauthActivity");

        LoginSteps.Result result = new LoginSteps.Result();
        OperateCenter.getInstance().login(steps.game, result);
        LoginActivity page = LoginSteps.loginPage(steps.game);
        Intent oauth = shadowOf(page).getNextStartedActivityForResult().intent;
        // The reply carries uid as a long rather than a String, and the server issues the refresh
        // token for alice.
        Intent reply = new Intent().putExtra("refresh_token", steps.server.login.issueRefreshToken(alice))
                .putExtra("account_type", "4399").putExtra("uid", Long.parseLong(alice.uid));
        shadowOf(page).receiveResult(oauth, Activity.RESULT_OK, reply);
        // The result arrives after receiveResult returns, so waitFor polls until the listener has
        // been called.
        LoginSteps.waitFor(() -> result.got != null);
        assertEquals(16, result.got[1]);
        // The uid is stored in the device info as a quoted JSON string, even though the reply
        // carried a long.
        assertTrue(SdkSession.getInstance().getDeviceInfo().toString().contains("\"uid\":\"" + alice.uid + "\""));
    }
}
