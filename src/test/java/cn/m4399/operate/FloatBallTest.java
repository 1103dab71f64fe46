/*
 * Drives the SDK's floating ball under Robolectric. Each test logs a user in with LoginSteps,
 * finds the ball's AssistView among the views the shadowed window manager holds, and taps it once
 * so it starts in ActiveState. The tests then feed raw MotionEvents to the view or advance the
 * main looper's clock, and read the result from FloatBallController.getCurrentState(), toasts,
 * preferences or started activities. tearDown destroys the ball and stops the server, so every
 * test starts from a fresh login.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.BallPopLayout;
import cn.m4399.operate.ui.widget.ball.FloatBallController;
import cn.m4399.operate.ui.widget.ball.state.ActiveState;
import cn.m4399.operate.ui.widget.ball.state.HideState;
import cn.m4399.operate.ui.widget.ball.state.LockedState;
import cn.m4399.operate.ui.widget.ball.state.LongPressState;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {
    private LoginSteps steps;
    /**
     * Read from SdkSession after the login that makes the ball appear, so tests can query its
     * state and destroy it.
     */
    private FloatBallController ball;
    /**
     * The ball's view as first found in setUp; the balls rebuilt in rebuiltBallStopsTheOldPingLoop
     * do not replace it.
     */
    private AssistView view;

    /** The ball shows on the game's activity after a login; once laid out, a touch wakes it. */
    static AssistView loginAndFindBall(LoginSteps steps) throws Exception {
        steps.server.users.addUser("player", "pw");
        steps.login("player", "pw");
        // The ball may be added only after login returns, so waitFor polls for up to ten seconds,
        // idling the looper between checks.
        LoginSteps.waitFor(() -> findBall(steps) != null);
        AssistView view = findBall(steps);
        // Queued main-thread work runs before the tap, so the tap does not reach a view that has
        // not been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        tap(view);
        return view;
    }

    static AssistView findBall(LoginSteps steps) {
        // Scans every view added through the game activity's window manager and returns the first
        // AssistView. It returns null when none is attached, which is how the tests detect that
        // the ball was removed.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(steps.game.getWindowManager())).getViews()) {
            if (v instanceof AssistView) {
                return (AssistView) v;
            }
        }
        return null;
    }

    /** A tap on the ball, as its window receives it. */
    static void tap(AssistView view) {
        // Down and up land on the same point (10, 10) with no move between them, so the view sees
        // a click rather than a drag.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    private static void touch(View view, int action, int x, int y) {
        // Down time, event time and metaState are all 0, and the coordinates pass through
        // unchanged.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Drags the ball from its own corner to the screen point (x, y) and lets go there. */
    private void dragTo(int x, int y) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // A 50 px move from the down point comes before the jump to (x, y), so the gesture is
        // already moving when the ACTION_UP lands as a drop at the target.
        touch(view, MotionEvent.ACTION_MOVE, 60, 10);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Before
    public void setUp() throws Exception {
        steps = new LoginSteps();
        view = loginAndFindBall(steps);
        // The controller comes from the session rather than from the view, and tearDown destroys
        // this same instance.
        ball = SdkSession.getInstance().getBallView();
    }

    @After
    public void tearDown() {
        ball.destroy();
        steps.server.stop();
    }

    @Test
    public void idleHidesThenLocksAndLongPressLocksAndUnlocks() {
        // Right after the tap the ball is active; 3 s of looper time hides it, and a further 60 s
        // locks it.
        assertTrue(ball.getCurrentState() instanceof ActiveState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ball.getCurrentState() instanceof HideState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(ball.getCurrentState() instanceof LockedState);

        // The lock toggles through long clicks on the logo image. The first long click on a locked
        // ball returns it to ActiveState and shows the unlock toast; the next one enters
        // LongPressState, which settles into LockedState after 3 s.
        View logo = view.findViewById(ResourceUtils.getId("pop_window_logo"));
        logo.performLongClick();
        assertTrue(ball.getCurrentState() instanceof ActiveState);
        assertEquals(ResourceUtils.getString("m4399_ope_pop_unlock_prompt"), ShadowToast.getTextOfLatestToast());
        logo.performLongClick();
        assertTrue(ball.getCurrentState() instanceof LongPressState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ball.getCurrentState() instanceof LockedState);
    }

    @Test
    public void longPressWhileHiddenShowsTheLockIcon() {
        // 3 s of idle time moves the freshly tapped ball into HideState, the starting point for
        // this case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ball.getCurrentState() instanceof HideState);
        ImageView logo = view.findViewById(ResourceUtils.getId("pop_window_logo"));
        logo.performLongClick();
        assertTrue(ball.getCurrentState() instanceof LongPressState);
        // Compares the resource id the logo's drawable was created from, so the check depends on
        // which drawable resource was set, not on its pixels.
        assertEquals(ResourceUtils.getDrawableId("m4399_ope_pop_logo_lock"),
                shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dropSnapsToTheNearEdgeAndTheCloseAreaRemovesTheBall() {
        BallPopLayout layout = view.getPosition();
        // The target is 20 px inside the right edge at mid-height, so the right edge is the nearer
        // one and the ball should snap to POS_RIGHT.
        dragTo(layout.getScreenWidth() - 20, layout.getScreenHeight() / 2);

        assertTrue(ball.getCurrentState() instanceof ActiveState);
        assertEquals(OperateCenterConfig.PopWinPosition.POS_RIGHT, layout.getPopPosition());
        // Snapping sets the window's x to screen width minus ball size. For example, a 480 px
        // screen and a 50 px ball give x = 430, so the ball sits flush with the right edge.
        assertEquals(layout.getScreenWidth() - view.getSize(),
                ((WindowManager.LayoutParams) view.getLayoutParams()).x);
        // The chosen side is stored as its enum name under "direction" in the "setting"
        // preferences.
        assertEquals("POS_RIGHT", steps.game.getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getString("direction", ""));

        // A drop at the bottom centre, 10 px above the screen edge, falls in the close area and
        // removes the ball's view from the window.
        dragTo(layout.getScreenWidth() / 2, layout.getScreenHeight() - 10);

        assertNull(findBall(steps));
        assertEquals(ResourceUtils.getString("m4399_ope_pop_close_warning"), ShadowToast.getTextOfLatestToast());
        // After a close, show() must not bring the ball back, so findBall stays null.
        ball.show();
        assertNull(findBall(steps));
    }

    /** A drag the system cancels ends like a drop, so the next tap is a click again. */
    @Test
    public void cancelledDragDropsTheBallAndTheNextTapOpensTheUserCentre() {
        int x = view.getPosition().getScreenWidth() - 20;
        int y = view.getPosition().getScreenHeight() / 2;
        // Follows the same path as dragTo, but the gesture ends with ACTION_CANCEL instead of
        // ACTION_UP.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 60, 10);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_CANCEL, x, y);
        assertTrue(ball.getCurrentState() instanceof ActiveState);

        // Clearing earlier starts makes getNextStartedActivity return only what this tap started.
        shadowOf(steps.game).clearNextStartedActivities();
        tap(view);
        assertEquals(UserCenterActivity.class.getName(),
                shadowOf(steps.game).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The first drop shows the clock prompt, which a finishing game activity cannot take; the
     * pop is then neither moved when the ball hides (3 s) nor removed when it times out (5 s).
     */
    @Test
    public void popNotAddedToAFinishingActivityIsLeftAlone() {
        // finish() is called before the drag, so the first-drop prompt is raised against a
        // finishing activity.
        steps.game.finish();
        BallPopLayout layout = view.getPosition();
        dragTo(layout.getScreenWidth() - 20, layout.getScreenHeight() / 2);
        // 6 s covers both the 3 s hide and the 5 s prompt timeout. The test passes only if neither
        // step throws and the ball ends hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ball.getCurrentState() instanceof HideState);
    }

    /** A ball built again, while the old ball's ping loop sleeps, stops that loop. */
    @Test
    public void rebuiltBallStopsTheOldPingLoop() throws Exception {
        // addGame returns the game's config JSON. Turning ping_enabled on and loading that JSON
        // into the session makes the next created ball run its ping loop.
        JSONObject game = steps.server.config.addGame("game-1", "测试游戏").getJSONObject("game");
        SdkSession.getInstance().getGameInfo().fromJson(game.put("ping_enabled", true));
        // destroy followed by create rebuilds the ball with the new game info; the view found next
        // is the one kept as old.
        ball.destroy();
        ball.create();
        AssistView old = findBall(steps);
        // 1.5 s of both looper time and wall time lets the old ball's ping loop start and sleep
        // before the ball is rebuilt.
        idleAndWait(15);
        ball.destroy();
        ball.create();
        idleAndWait(25);
        // The old logo is set to GONE by hand and checked again after 2.5 s. The assertion holds
        // only if nothing from the old ball's loop touches the logo in that time.
        View oldLogo = old.findViewById(ResourceUtils.getId("pop_window_logo"));
        oldLogo.setVisibility(View.GONE);
        idleAndWait(25);
        assertEquals(View.GONE, oldLogo.getVisibility());
    }

    /** Lets the main looper and real time both run on, 100 ms a step. */
    private static void idleAndWait(int steps) throws InterruptedException {
        // Both clocks must advance. idleFor moves the looper's virtual time for posted work, while
        // Thread.sleep gives real time to code on other threads; 25 steps give 2.5 s of each.
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
