/*
 * Shared setup for the recharge tests. Each test gets a fresh StubServer that ApiUrls points at,
 * plus a player with a 120.00 balance. The helpers walk the SDK's steps in order: init must run
 * before recharge, because it writes the game's pay config to the server, stores a saved login and
 * waits for OperateCenter.init to finish. recharge then either opens the pay page into page or
 * records the listener's result in finished. The choose, view and text helpers all act on page, so
 * a test holding several pages switches that field before using them.
 */
package cn.m4399.recharge;

import static cn.m4399.operate.LoginSteps.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.stub.server.PayApi;
import cn.m4399.stub.server.StubServer;
import cn.m4399.stub.server.UserApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


/**
 * A signed-in player of "game-1" on the stand-in server, and the steps of a recharge through
 * OperateCenter.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RechargeTestBase {
    protected StubServer server;
    protected UserApi.Account player;
    protected Activity game;
    /**
     * The RechargeActivity the helpers act on; recharge() sets it only when a page opened and
     * otherwise leaves the earlier value.
     */
    protected RechargeActivity page;
    /** What onRechargeFinished received: {isSuc, code, msg}. */
    protected Object[] finished;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // Points the SDK's API calls at this test's server; this must come before init.
        ApiUrls.setBaseUrl(server.baseUrl());
        player = server.users.addUser("player1", "pw");
        // The balance the channel chooser later shows for youbi.
        server.pay.setBalance(player.uid, "120.00");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Channels 67 youbi, 54 WeChat (any amount) and the game cards 73 and 74 (10, 30 or 50) under
     * one icon, rate 10.
     */
    protected static JSONObject payConfig() throws Exception {
        return PayApi.payConfig("元宝", 10, new JSONObject()
                .put("67", PayApi.channel("游币", 1, "1-5000"))
                .put("54", PayApi.channel("微信支付", 2, "1-5000"))
                .put("73", PayApi.channel("移动充值卡", 3, "10,30,50"))
                .put("74", PayApi.channel("联通充值卡", 3, "10,30,50")));
    }

    /** Inits the SDK with a saved login of the player, the game's config carrying payConfig. */
    protected void init(JSONObject payConfig) throws Exception {
        // The game's server config carries the given pay config, and later recharges read their
        // channels from it.
        server.config.addGame("game-1", "测试游戏").put("pay_config", payConfig);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The saved state and UID in the "device" preferences stand for an earlier login of the
        // player, so init can finish signed in.
        app.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                .putString("state", server.users.issueState(player)).putString("UID", player.uid).commit();
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(app).setGameKey("game-1").build());
        // init reports its end through a callback, so a one-element array gives the anonymous
        // listener a flag that the wait below polls.
        final boolean[] done = {false};
        OperateCenter.getInstance().init(app, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean isSuc, User user) {
                done[0] = true;
            }

            public void onSwitchUserAccountFinished(boolean isSuc, User user) {
            }

            public void onUserAccountLogout(boolean isSuc, int stateCode) {
            }
        });
        waitFor(() -> done[0]);
        // A plain Activity plays the game: it calls recharge and receives the intent started for
        // the page.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The game's recharge call; returns when the pay page opened or the listener was called. */
    protected void recharge(int yuan, String mark) throws Exception {
        // The listener stores its three arguments in finished, read by the tests as {isSuc, code,
        // msg}.
        OperateCenter.getInstance().recharge(game, yuan, mark, "",
                (isSuc, code, msg) -> finished = new Object[]{isSuc, code, msg});
        // Either outcome ends the wait: an error reported to the listener, or an intent started
        // from the game activity.
        waitFor(() -> finished != null || shadowOf(game).peekNextStartedActivity() != null);
        if (finished == null) {
            // The page is built from the very intent the game started, so it gets the recharge's
            // extras.
            page = Robolectric.buildActivity(RechargeActivity.class, shadowOf(game).getNextStartedActivity())
                    .setup().get();
        }
    }

    /** Picks the channel at the position in the chooser the channel row opens; returns its row label. */
    protected String chooseChannel(int position) throws Exception {
        view("choose_channel_view").performClick();
        // The chooser is started for a result; the test builds it from that intent itself.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        CommonActivity chooser = Robolectric.buildActivity(CommonActivity.class, request.intent).setup().get();
        waitFor(() -> chooser.getWindow().getDecorView().findViewById(id("channel_lv")) != null);
        ListView list = chooser.findViewById(id("channel_lv"));
        View row = list.getAdapter().getView(position, null, list);
        // Clicking the row runs the chooser's own item handler.
        list.performItemClick(row, position, 0);
        // Delivers RESULT_CANCELED with no data whatever was picked, then idles so the page's
        // result handling runs before the caller reads the views.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        // A finished chooser means the channel was taken; otherwise the row's item_label text is
        // returned, such as the reason a card cannot take the amount.
        return chooser.isFinishing() ? "chosen" : text(row, "item_label");
    }

    /** Picks the coupon at the position in the coupon chooser the coupon row opens. */
    protected void chooseCoupon(int position) throws Exception {
        view("ll_coupon_container").performClick();
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        CommonActivity chooser = Robolectric.buildActivity(CommonActivity.class, request.intent).setup().get();
        ListView list = chooser.findViewById(id("coupon_lv"));
        // Coupons load asynchronously, so the wait lasts until the list has a row at the position.
        waitFor(() -> list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Unlike chooseChannel, this passes on the chooser's own result code.
        shadowOf(page).receiveResult(request.intent, shadowOf(chooser).getResultCode(), null);
        idle();
    }

    /**
     * Taps the nav bar's second child when right is true, otherwise the first, then idles.
     */
    protected void tapNav(View nav, boolean right) {
        ((RechargeNavBarView) nav).getChildAt(right ? 1 : 0).performClick();
        idle();
    }

    protected static int id(String name) {
        return ResourceUtils.getViewId(name);
    }

    protected View view(String name) {
        return page.findViewById(id(name));
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if page
     * has no view of that name.
     */
    protected String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    protected static String text(View root, String name) {
        return ((TextView) root.findViewById(id(name))).getText().toString();
    }

    /**
     * Runs every main-looper task that is due now; delayed tasks stay queued, which is why
     * PayFlowTest advances the clock instead.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
