package cn.m4399.operate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The game's and the user's part of a login in tests: the SDK started against the stand-in
 * server, a game activity, and the login page filled in (the WebView loads nothing here, so the
 * page's script is played: the stand-in's callback page body goes to LoginNativeInterface).
 */
public class LoginSteps {
    final StubServer server;
    final Activity game;
    /** What the game's OnInitGloabListener heard, one line per call. */
    final List<String> gameEvents = new ArrayList<String>();

    LoginSteps() throws Exception {
        // A new server for each instance; the owning test's tearDown stops it.
        server = new StubServer();
        server.config.addGame("game-1", "测试游戏");
        // From here on all SDK URLs point at this server, so this must come before setConfig and
        // init.
        ApiUrls.setBaseUrl(server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume, so init gets a running game
        // activity.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(app).setGameKey("game-1").build());
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean isSuc, User user) {
                gameEvents.add("init " + isSuc);
            }

            public void onSwitchUserAccountFinished(boolean isSuc, User user) {
                gameEvents.add("switch " + isSuc + " " + user.getName());
            }

            public void onUserAccountLogout(boolean isSuc, int stateCode) {
                gameEvents.add("logout " + isSuc);
            }
        });
        // Returns once init has reported, whatever the result, or fails after 10 s.
        waitFor(() -> !gameEvents.isEmpty());
    }

    /** Receives one login result: {isSuc, code, user}. */
    static class Result implements OperateCenter.OnLoginFinishedListener {
        Object[] got;

        public void onLoginFinished(boolean isSuc, int code, User user) {
            // Each call replaces the last; got stays null until the first result.
            got = new Object[]{isSuc, code, user};
        }
    }

    /** The login screen the SDK started last from this activity. */
    static LoginActivity loginPage(Activity from) {
        // Takes the intent off the started list, so each login start is read once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    static WebView webView(FragmentActivity page) {
        // The web view lives in the page's first fragment.
        return (WebView) page.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(ResourceUtils.getId("web_view"));
    }

    /** The user signs in on the page: the form goes to the callback page, whose body the page's script hands over. */
    void signIn(LoginActivity page, String username, String password) throws Exception {
        // The form is posted over HTTP to the callback URL; the reply body is what the page's
        // script would hand to the native side.
        String body = post(ApiUrls.oauthCallbackUrl, "username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        WebView view = webView(page);
        // onPageFinished comes first, as for a loaded page, before the body reaches the
        // LoginNativeInterface handler.
        shadowOf(view).getWebViewClient().onPageFinished(view, ApiUrls.oauthCallbackUrl);
        ((LoginUrlHandler) shadowOf(view).getJavascriptInterface("LoginNativeInterface")).parseLoginResponse(body);
        // Runs the posted main-thread work, so the listener has fired on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A whole login through OperateCenter.login. */
    Result login(String username, String password) throws Exception {
        Result result = new Result();
        OperateCenter.getInstance().login(game, result);
        signIn(loginPage(game), username, password);
        return result;
    }

    /** The game-centre app, as installed on the device: its activity answers the given action. */
    static void installGameCentre(String action, String activity) {
        ResolveInfo gameCentre = new ResolveInfo();
        gameCentre.activityInfo = new ActivityInfo();
        // Package and class name let the intent resolve to this app; only the given action is
        // answered.
        gameCentre.activityInfo.packageName = "com.m4399.gamecenter";
        gameCentre.activityInfo.name = "com.m4399.gamecenter." + activity;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(action), gameCentre);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 10 s of wall time. Each round advances the looper 100 ms but sleeps only 10 ms, so
        // background threads get real time too.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // One last check after the deadline, so a condition met on the final round still passes.
        assertTrue("timed out", condition.call());
    }

    static String post(String url, String form) throws Exception {
        // No method is set; setDoOutput(true) makes HttpURLConnection send a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            // Reads to end of stream and decodes as UTF-8 only once complete, so multi-byte
            // characters are never split.
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
        }
        return body.toString("UTF-8");
    }
}
