/*
 * Exercises the user centre reached from the floating ball. setUp fills the assist page for game-1
 * with config actions, five videos, one game with a recommend reason and one post. It then signs
 * in, taps the ball, and builds UserCenterActivity from the intent the game was asked to start for
 * result. Tests tap the index's grids, lists and buttons and check which activity, fragment,
 * dialog or phone intent follows. Pages open as fragments in the centre's framelayout. webPageUrl
 * reads a CustomWebFragment's url argument and closes the page again, so the next tap starts from
 * the index. tearDown destroys the session's ball view and stops the server.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.PersonalSettingFragment;
import cn.m4399.operate.ui.widget.GameCircleView;
import cn.m4399.operate.ui.widget.ball.AssistPopView;
import cn.m4399.stub.server.AssistApi;
import cn.m4399.stub.server.UserApi;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private LoginSteps steps;
    private UserCenterActivity centre;

    @Before
    public void setUp() throws Exception {
        steps = new LoginSteps();
        // All assist data is put on the server before the ball tap that opens the centre.
        AssistApi.Page page = steps.server.assist.page("game-1");
        page.config.put("game_assist_game_circle_action", "com.m4399.gamecenter.action.ZONE")
                .put("game_assist_strategy_action", "com.m4399.gamecenter.action.STRATEGY");
        for (int i = 1; i <= 5; i++) {
            steps.server.assist.addVideo("game-1", "视频" + i, "http://video/" + i);
        }
        steps.server.assist.addGame("game-1", "游戏甲", "http://game/a", "http://game/a.apk");
        page.reason = "好玩的游戏";
        steps.server.assist.addPost("game-1", 7, "新版本攻略", false);

        FloatBallTest.tap(FloatBallTest.loginAndFindBall(steps));
        // The ball starts the centre for result, so its intent is taken from the for-result queue
        // rather than the plain started-activity queue.
        Intent intent = shadowOf(steps.game).getNextStartedActivityForResult().intent;
        assertEquals(UserCenterActivity.class.getName(), intent.getComponent().getClassName());
        centre = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
        // The index loads asynchronously, and every test assumes its grids are already filled.
        LoginSteps.waitFor(() -> grid("index_video_gv").getCount() > 0);
        // Finished screens (the login page here) are never destroyed under Robolectric, so their web
        // page would still count as the one open page; close it as Android would.
        new CustomWebFragment().close();
    }

    @After
    public void tearDown() {
        // The ball view lives on the session rather than on an activity, so it is destroyed
        // explicitly.
        SdkSession.getInstance().getBallView().destroy();
        steps.server.stop();
    }

    /** The address of the web page the centre shows, which the user then closes. */
    private String webPageUrl() throws Exception {
        // Opening a web page is asynchronous, so this waits until the framelayout holds a
        // CustomWebFragment before reading its url argument.
        LoginSteps.waitFor(() -> centre.getSupportFragmentManager()
                .findFragmentById(ResourceUtils.getId("framelayout")) instanceof CustomWebFragment);
        String url = centre.getSupportFragmentManager().findFragmentById(ResourceUtils.getId("framelayout"))
                .getArguments().getString("url");
        // web_nav_back closes the page. Idling the main looper lets that fragment transaction run,
        // so the next tap sees the index again.
        centre.findViewById(ResourceUtils.getId("web_nav_back")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }

    private GridView grid(String name) {
        return (GridView) centre.findViewById(ResourceUtils.getId(name));
    }

    @Test
    public void tapOpensTheIndexFilledFromTheStandIn() {
        // The game runs in landscape (the config's default), which shows at most 2 videos.
        assertEquals(2, grid("index_video_gv").getCount());
        assertEquals(1, grid("index_game_gv").getCount());
        assertEquals("好玩的游戏", ((TextView) centre.findViewById(ResourceUtils.getId("index_recommend_reason_tv"))).getText().toString());
        assertEquals(5, grid("index_gv").getCount());
        // The one post added in setUp is the only row of the dynamic list.
        assertEquals(1, ((ListView) centre.findViewById(ResourceUtils.getId("dynamic_lv"))).getCount());

        // A new message's pop is showing when the index's back leaves: the ball and the pop hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));  // the clock prompt closes
        // A true result raises the ball's pop for a new message.
        SdkSession.getInstance().getBallView().onResult(true, null);
        // The pop is not reachable from the centre, so the window manager's views are scanned. The
        // last AssistPopView that is not dismissed wins, and pop stays null when none is found.
        AssistPopView pop = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(steps.game.getWindowManager())).getViews()) {
            pop = v instanceof AssistPopView && !((AssistPopView) v).isDismissed() ? (AssistPopView) v : pop;
        }
        // nav_left is the index's back button.
        centre.findViewById(ResourceUtils.getId("nav_left")).performClick();
        assertEquals(View.GONE, FloatBallTest.findBall(steps).getVisibility());
        assertEquals(View.GONE, pop.getVisibility());
    }

    @Test
    public void aGameCircleCardEmptyAtFirstShowsWhatARefreshBrings() throws Exception {
        // The card is built directly, with no attribute set, so it starts with no data.
        GameCircleView circle = new GameCircleView(centre, null);
        // With an empty object the card is hidden.
        circle.showCircleData(new JSONObject());
        assertEquals(View.GONE, circle.getVisibility());
        JSONObject post = new JSONObject().put("id", 8).put("title", "新帖");
        // A refresh whose forums_list holds one post makes the card visible with a single row.
        circle.refreshData(new JSONObject().put("forums_list", new JSONArray().put(post)));
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(1, ((ListView) circle.findViewById(ResourceUtils.getId("dynamic_lv"))).getCount());
    }

    @Test
    public void videoPostFeedbackServicePhoneAndAvatarOpenWhatTheyName() throws Exception {
        GridView videos = grid("index_video_gv");
        // Position 1 is the second video, so the intent carries video 2's url and title.
        videos.performItemClick(null, 1, 0);
        Intent page = shadowOf(centre).getNextStartedActivity();
        assertEquals(CustomWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://video/2", page.getStringExtra("custom.web.url"));
        assertEquals("视频2", page.getStringExtra("custom.web.title"));

        // Without the game-centre app the post and the feedback entry open the stand-in's pages.
        ((ListView) centre.findViewById(ResourceUtils.getId("dynamic_lv"))).performItemClick(null, 0, 0);
        // Post 7 from setUp opens the forums post page with id=7.
        assertEquals(steps.server.baseUrl() + "/forums/post?id=7", webPageUrl());
        // Position 2 of the index grid opens the complaint page on its question tab.
        grid("index_gv").performItemClick(null, 2, 0);
        assertEquals(steps.server.baseUrl() + "/pages/complaint_add?tab=question", webPageUrl());

        JSONObject game = steps.server.config.addGame("game-1", "测试游戏").getJSONObject("game");
        // service_phone holds a name and a number joined by a comma. Only the part after the
        // comma, 4008001234, ends up in the tel: uri.
        SdkSession.getInstance().getGameInfo().fromJson(game.put("service_phone", "客服小王,4008001234"));
        centre.findViewById(ResourceUtils.getId("index_client_qq")).performClick();
        // contact_phone sits on the dialog that index_client_qq opens, not on the centre itself.
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("contact_phone")).performClick();
        assertEquals(Uri.parse("tel:4008001234"), shadowOf(centre).getNextStartedActivity().getData());

        centre.findViewById(ResourceUtils.getId("index_head_avater_view")).performClick();
        // The avatar opens personal settings as a fragment, and idling lets that transaction
        // commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = centre.getSupportFragmentManager().findFragmentById(ResourceUtils.getId("framelayout"));
        assertTrue(shown instanceof PersonalSettingFragment);
        assertTrue(shown.isVisible());
    }

    @Test
    public void theGameCentreAppSwitchesTheUserAndItsUidMayBeALong() throws Exception {
        // Makes the switch-user action resolve to an installed activity, so nav_right sends the
        // request to the game-centre package.
        LoginSteps.installGameCentre("com.m4399.gamecenter.action.SWITCH_USER", "SwitchUserActivity");
        centre.findViewById(ResourceUtils.getId("nav_right")).performClick();
        ShadowActivity.IntentForResult box = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter", box.intent.getPackage());

        UserApi.Account bob = steps.server.users.addUser("bob", "bob-pw");
        // uid goes in as a long parsed from bob's string uid, yet the session's uid must still end
        // up equal to that string.
        Intent reply = new Intent().putExtra("refresh_token", steps.server.login.issueRefreshToken(bob))
                .putExtra("account_type", "4399").putExtra("uid", Long.parseLong(bob.uid));
        // Delivers the reply as if the started activity had returned RESULT_OK with it.
        shadowOf(centre).receiveResult(box.intent, Activity.RESULT_OK, reply);
        // Waits until the game has been told of a successful switch to bob.
        LoginSteps.waitFor(() -> steps.gameEvents.contains("switch true bob"));
        assertEquals(bob.uid, SdkSession.getInstance().getUserInfo().getUid());
    }

    @Test
    public void pagesWithoutTheirDataCloseOrOpenNothing() throws Exception {
        // The message list with no address to show closes.
        UserCenterActivity messages = Robolectric.buildActivity(UserCenterActivity.class,
                new Intent(steps.game, UserCenterActivity.class).putExtra("FRG_TYPE", 2)).setup().get();
        // FRG_TYPE 2 with no url extra makes the centre finish at once.
        assertTrue(messages.isFinishing());

        // An index the platform refuses has no video or game list addresses to follow.
        steps.server.users.revokeState(SdkSession.getInstance().getUserInfo().getState());
        UserCenterActivity refused = Robolectric.buildActivity(UserCenterActivity.class,
                new Intent(steps.game, UserCenterActivity.class)).setup().get();
        // Both "more" buttons are tapped on the refused index. Even after the looper runs, neither
        // has opened a web page.
        refused.findViewById(ResourceUtils.getId("index_more_video")).performClick();
        refused.findViewById(ResourceUtils.getId("index_more_game")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CustomWebFragment.isShowing());
    }

    @Test
    public void aPageWithAnUntrustedCertificateIsCancelledEvenOnContinue() throws Exception {
        // Position 2 opens a web page in the centre, and that page then receives the SSL error
        // below.
        grid("index_gv").performItemClick(null, 2, 0);
        LoginSteps.waitFor(() -> centre.getSupportFragmentManager()
                .findFragmentById(ResourceUtils.getId("framelayout")) instanceof CustomWebFragment);
        WebView view = centre.getSupportFragmentManager().findFragmentById(ResourceUtils.getId("framelayout"))
                .getView().findViewById(ResourceUtils.getId("web_view"));
        // Slot 0 records a call to proceed, slot 1 a call to cancel.
        boolean[] proceededCancelled = {false, false};
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() {
                proceededCancelled[0] = true;
            }

            public void cancel() {
                proceededCancelled[1] = true;
            }
        };
        // A certificate issued by and to the same name.
        SslCertificate selfSigned = new SslCertificate("pages", "pages", new Date(), new Date());
        // The error is fed straight to the page's WebViewClient, as the WebView would report a
        // failed handshake, and a dialog is raised.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler,
                new SslError(SslError.SSL_UNTRUSTED, selfSigned, shadowOf(view).getLastLoadedUrl()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's effect runs on the main looper, so the looper is idled before the flags are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proceededCancelled[0]);
        assertTrue(proceededCancelled[1]);
    }
}
