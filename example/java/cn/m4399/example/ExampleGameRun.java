package cn.m4399.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.stub.server.StubServer;
import cn.m4399.stub.server.UserApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

/**
 * Starts the example game under Robolectric against the stand-in server: the device's part.
 * The platform knows the game and two players; the first signed in on an earlier run of the game,
 * then signs in again on the login page, and the game switches to the second and logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    /**
     * Runs the whole story once: a sign-in, a switch to the second player, then a logout. The
     * server is stopped even when a step throws.
     */
    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        try {
            server.config.addGame(GameActivity.GAME_KEY, "示例游戏");
            UserApi.Account player = server.users.addUser("example_player", "example-password");
            server.users.addUser("second_player", "second-password");
            // setBaseUrl rebuilds every ApiUrls field, so it has to run before the game activity
            // starts and the SDK makes its first request.
            ApiUrls.setBaseUrl(server.baseUrl());

            Application app = RuntimeEnvironment.getApplication();
            // If the SDK checks this permission, PermissionHelper answers at once instead of
            // starting AuthActivity.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // The login the SDK kept from the earlier run.
            app.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                    .putString("state", server.users.issueState(player))
                    .putString("UID", player.uid).commit();

            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            // Init answers over real HTTP on background threads. Each pass moves the main looper's
            // clock on by 100 ms to run what they posted, and the short sleep gives those threads
            // real time. The loop gives up after 20 seconds of wall time.
            long end = System.currentTimeMillis() + 20000;
            while (game.getShownText().length() == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            // An empty view means onInitFinished never ran. The steps below would then fail with
            // less to go on.
            if (game.getShownText().length() == 0) {
                throw new AssertionError("the example game got no init result");
            }

            // The player taps the game's login button and signs in on the login page.
            game.login();
            signIn(game, "example_player", "example-password");
            game.showCurrentAccount();
            game.switchAccount();
            signIn(game, "second_player", "second-password");
            game.showCurrentAccount();
            game.logout();
            game.showCurrentAccount();
        } finally {
            server.stop();
        }
    }

    /**
     * The login page's part, which the WebView does not load here: the form goes to the stand-in's
     * callback page, and the page's script hands its body to the SDK's LoginNativeInterface.
     */
    private static void signIn(Activity game, String username, String password) throws Exception {
        // Takes the intent from the game's queue of started activities. So each signIn must follow
        // the call that opened the login page.
        Intent intent = shadowOf(game).getNextStartedActivity();
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Posts the form as the login page would.
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiUrls.oauthCallbackUrl).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + username + "&password=" + password).getBytes("UTF-8"));
        }
        String body;
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // "\A" matches only at the start of input, so the whole body comes back as one token.
            // An empty body makes next() throw.
            body = in.useDelimiter("\\A").next();
        }
        // The login page's first fragment holds the web view.
        WebView view = (WebView) page.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(ResourceUtils.getId("web_view"));
        // The page counts as loaded before its script hands over the body.
        shadowOf(view).getWebViewClient().onPageFinished(view, ApiUrls.oauthCallbackUrl);
        ((LoginUrlHandler) shadowOf(view).getJavascriptInterface("LoginNativeInterface")).parseLoginResponse(body);
        // Runs what the SDK posted to the main thread, so the listener's line is shown before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
