/*
 * Tests the coupon list in the user centre and the delayed-coupon flow. setUp registers game-1 and
 * player1 on a StubServer and writes the player's issued state and uid into the device preferences
 * before init runs. It then waits for init to finish. Tests give coupons on the server, open
 * UserCenterActivity with FRG_TYPE 1, and read each row the adapter builds. Other tests watch for
 * the HintBannerView that appears in the window list when a delayed coupon comes due. The private
 * waitFor moves the main looper's clock by a chosen step while polling, which is how countdowns
 * are made to run.
 */
package cn.m4399.operate.control.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.common.ActionResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.widget.HintBannerView;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.stub.server.StubServer;
import cn.m4399.stub.server.UserApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    private StubServer server;
    private Application app;
    private Activity game;
    private UserApi.Account player;

    /** The game is running with player1 signed in. */
    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        // Points ApiUrls at this test's server before any SDK call.
        ApiUrls.setBaseUrl(server.baseUrl());
        server.config.addGame("game-1", "测试游戏");
        player = server.users.addUser("player1", "pw");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // commit writes synchronously, so the state and uid are stored before init runs.
        app.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                .putString("state", server.users.issueState(player)).putString("UID", player.uid).commit();
        game = Robolectric.setupActivity(Activity.class);
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(game).setGameKey("game-1").build());
        final boolean[] done = {false};
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean isSuc, User user) {
                done[0] = true;
            }

            public void onSwitchUserAccountFinished(boolean isSuc, User user) {
            }

            public void onUserAccountLogout(boolean isSuc, int stateCode) {
            }
        });
        // A 100 ms step lets timed work scheduled during init run on the paused looper.
        waitFor(() -> done[0], Duration.ofMillis(100));
        // Screens earlier tests finished are never destroyed under Robolectric, so their web page
        // would still count as the one open page; close it as Android would.
        new CustomWebFragment().close();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the stand-in's answers; the clock moves only when step is given. */
    private static void waitFor(Callable<Boolean> condition, Duration step) throws Exception {
        // Polls at most 1000 times. Each round idles the main looper by step and sleeps 10 ms, so
        // background replies can land, which is at least 10 s of wall time in all. On timeout it
        // returns quietly and leaves the caller's assert to fail.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Duration.ZERO runs only what is already due, without moving the clock.
        waitFor(condition, Duration.ZERO);
    }

    /** Opens the user centre's coupon page and waits for its list. */
    private ListView openCouponPage(int rows) throws Exception {
        // FRG_TYPE 1 selects the coupon page, the same extra the banner's tap sends later.
        Intent intent = new Intent(game, UserCenterActivity.class).putExtra("FRG_TYPE", 1);
        Activity page = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
        final ListView list = (ListView) page.findViewById(ResourceUtils.getId("coupon_lv"));
        // The adapter is set only after the coupons arrive, so the wait needs both a non-null
        // adapter and the exact row count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        assertEquals(rows, list.getAdapter().getCount());
        return list;
    }

    private static View row(ListView list, int position) {
        // Each call builds a fresh row view, so a row read after a state change shows the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, String id) {
        return ((TextView) row.findViewById(ResourceUtils.getId(id))).getText().toString();
    }

    private static HintBannerView banner() {
        // The banner is added to the window manager and not to an activity, so it is searched
        // among the window views. Returns null when none is showing.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof HintBannerView) {
                return (HintBannerView) view;
            }
        }
        return null;
    }

    @Test
    public void couponPageSortsTheCouponsIntoTheirStatesAndOpensHowToGetThem() throws Exception {
        server.coupons.give(player.uid, "game-1", "usable", 5, 10);
        server.coupons.give(player.uid, "game-2", "other", 5, 10);
        // coupon_expired is in Unix seconds: now divided by 1000, minus 60, places it one minute
        // in the past.
        server.coupons.give(player.uid, "game-1", "expired", 5, 10).put("coupon_expired", System.currentTimeMillis() / 1000 - 60);
        server.coupons.give(player.uid, "game-1", "locked", 5, 10).put("coupon_locked", true);
        // A 600 s delay shows as 10:00 and counts down, so within the first ten seconds the row
        // reads 10:00 or 09:5x.
        server.coupons.giveDelayed(player.uid, "game-1", "delayed", 8, 0, 600);

        ListView list = openCouponPage(5);

        // The delayed coupon comes first, counting down; then the held ones in the service's order.
        assertTrue(text(row(list, 0), "coupon_des").matches("(09:5\\d|10:00) 后可领取"));
        assertTrue(text(row(list, 1), "coupon_des").startsWith("有效期至"));
        assertEquals("仅限其他游戏使用", text(row(list, 2), "coupon_des"));
        assertEquals("已过期", text(row(list, 3), "coupon_des"));
        assertEquals("已锁定，订单支付中", text(row(list, 4), "coupon_des"));

        UserCenterActivity page = (UserCenterActivity) list.getContext();
        // coupon_more opens the help page as a web fragment in the centre's framelayout.
        page.findViewById(ResourceUtils.getId("coupon_more")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment howToGet = page.getSupportFragmentManager().findFragmentById(ResourceUtils.getId("framelayout"));
        assertEquals(server.baseUrl() + "/pages/coupon_help", howToGet.getArguments().getString("url"));
    }

    @Test
    public void delayedCouponCountsDownRaisesTheBannerAndIsClaimed() throws Exception {
        server.coupons.giveDelayed(player.uid, "game-1", "soon", 8, 0, 5);
        // The wall-clock moment, five seconds on, from which the server allows the claim.
        long claimable = System.currentTimeMillis() + 5000;
        ListView list = openCouponPage(1);
        String countdown = text(row(list, 0), "coupon_des");
        // Right after the page opens, between one and five seconds remain.
        assertTrue(countdown, countdown.matches("00:0[1-5] 后可领取"));
        assertEquals(View.GONE, row(list, 0).findViewById(ResourceUtils.getId("coupon_get_mask")).getVisibility());

        // Each round moves the test clock by 1 s, so the five-second countdown runs out within a
        // few rounds and the banner is added.
        waitFor(() -> banner() != null, Duration.ofSeconds(1));
        // The countdown is kept per user: this user's delay for the coupon has run out.
        assertEquals("{\"" + player.uid + "-soon\":0}",
                SdkSession.getInstance().get(player.uid + "-DELAY-COUPON", ""));
        // get_tv on the banner opens the coupon page through the application rather than the game
        // activity.
        banner().findViewById(ResourceUtils.getId("get_tv")).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("FRG_TYPE", 0));

        View masked = row(list, 0);
        // Once the countdown has ended, the row shows the claim mask.
        assertEquals(View.VISIBLE, masked.findViewById(ResourceUtils.getId("coupon_get_mask")).getVisibility());
        // The stand-in counts the delay on the wall clock, the SDK on the game's (test) clock.
        Thread.sleep(Math.max(0, claimable - System.currentTimeMillis()));
        // Tapping the masked row claims it. On success a toast appears and the row becomes a held
        // coupon with an expiry.
        list.performItemClick(masked, 0, 0);
        waitFor(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        assertTrue(text(row(list, 0), "coupon_des").startsWith("有效期至"));
    }

    @Test
    public void noBannerComesOverAGameClosedDuringItsDelay() throws Exception {
        // The banner is created while the game is still running, and the game is finished before
        // the looper runs.
        HintBannerView.create();
        game.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(banner());
    }

    @Test
    public void claimBeforeItsTimeIsRefused() throws Exception {
        // A 600 s delay leaves the coupon far from claimable when the claim is made.
        server.coupons.giveDelayed(player.uid, "game-1", "later", 8, 0, 600);
        final ActionResult[] result = {null};
        SdkSession.getInstance().getCouponManager().delayCoupon("later", r -> result[0] = r);
        waitFor(() -> result[0] != null);

        assertNotNull(result[0]);
        assertFalse(result[0].isSuccess());
        assertEquals(10708, result[0].getCode());
        // The refused coupon still lists as a single row.
        assertEquals(1, openCouponPage(1).getAdapter().getCount());
    }
}
