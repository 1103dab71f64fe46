/*
 * Robolectric tests for the security check that a login can be made to require. check(type) has
 * the server demand that check type for carol, signs her in, and builds the CaptchaActivity the
 * SDK started instead of telling the game. The slide, tap and SMS tests answer wrongly once,
 * expecting no game callback and an open screen, then correctly, expecting a successful callback
 * with carol's user, a logged-in SDK and a finished screen. Types 2 and 3 are the slide and tap
 * captchas; type 1 goes through a picture code and then an SMS code.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.ui.activity.CaptchaActivity;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.widget.captcha.EasyBlockCaptchaLayout;
import cn.m4399.operate.ui.widget.captcha.EasyClickCaptchaLayout;
import cn.m4399.operate.ui.widget.captcha.TextSeekBar;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.stub.server.UserApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A login the stand-in answers with code 101 goes through CaptchaActivity before the game hears of it. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {
    private LoginSteps steps;
    private UserApi.Account carol;
    /**
     * Set by check. got stays null until the game hears of the login, then holds a success flag,
     * an int the tests expect to be 16, and the User.
     */
    private LoginSteps.Result result;

    @Before
    public void setUp() throws Exception {
        steps = new LoginSteps();
        carol = steps.server.users.addUser("carol", "carol-pw");
    }

    @After
    public void tearDown() {
        steps.server.stop();
    }

    /** carol signs in and lands on the security check of this type; its captcha has loaded. */
    private CaptchaActivity check(int type) throws Exception {
        // Must be set before the login so that this sign-in is answered with the check.
        steps.server.login.requireCheck(carol, type);
        result = steps.login("carol", "carol-pw");
        assertNull(result.got);
        Intent intent = shadowOf(steps.game).getNextStartedActivity();
        assertEquals(CaptchaActivity.class.getName(), intent.getComponent().getClassName());
        CaptchaActivity check = Robolectric.buildActivity(CaptchaActivity.class, intent).setup().get();
        // For the slide and tap types, the page counts as loaded only once the server has issued
        // an answer, which the tests then read.
        if (type == 2 || type == 3) {
            LoginSteps.waitFor(() -> steps.server.captcha.lastAnswer != null);
        }
        return check;
    }

    private static Fragment page(CaptchaActivity check) {
        // The check hosts its page as the first fragment, which the tests cast to the listener its
        // captcha layout calls.
        return check.getSupportFragmentManager().getFragments().get(0);
    }

    private void assertPassed(CaptchaActivity check) throws Exception {
        LoginSteps.waitFor(() -> result.got != null);
        assertEquals(true, result.got[0]);
        assertEquals(16, result.got[1]);
        assertEquals(carol.uid, ((User) result.got[2]).getUid());
        assertTrue(OperateCenter.getInstance().isLogin());
        assertTrue(check.isFinishing());
    }

    /** A wrong answer fails and brings a new captcha; the game has heard nothing yet. */
    private void assertFailedAndReloaded(CaptchaActivity check, int[] before) throws Exception {
        // Compares by reference: a reload puts a new array in lastAnswer, so any new array counts,
        // even one with equal numbers.
        LoginSteps.waitFor(() -> steps.server.captcha.lastAnswer != before);
        assertNull(result.got);
        assertFalse(check.isFinishing());
    }

    @Test
    public void slideCaptcha() throws Exception {
        CaptchaActivity check = check(2);
        EasyBlockCaptchaLayout.CaptchaListener slider = (EasyBlockCaptchaLayout.CaptchaListener) page(check);

        int[] first = steps.server.captcha.lastAnswer;
        // A slide 60 beyond the answer's first value is wrong.
        slider.onSlide(first[0] + 60);
        assertFailedAndReloaded(check, first);

        // Exactly the answer's first value passes.
        slider.onSlide(steps.server.captcha.lastAnswer[0]);
        assertPassed(check);
    }

    /** Dragged to the far end of its travel, the bar reports its max. */
    @Test
    public void slideBarReachesItsMaxAtTheFarEnd() throws Exception {
        TextSeekBar bar = check(2).findViewById(ResourceUtils.getId("seek_captcha_bar"));
        List<Integer> heard = new ArrayList<Integer>();
        bar.setListener(new TextSeekBar.OnSeekListener() {
            public void onTouchStart() {
            }

            public void onProgressChanged(int progress) {
                heard.add(progress);
            }

            public void onTouchEnd() {
            }
        });
        bar.setMax(100);
        bar.setProgress(0);
        // Down at (half, half), then a move to (width − half, half). Only the move reports
        // progress, and that single value must be 99 or 100.
        int half = bar.getHeight() / 2;
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, half, half, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getWidth() - half, half, 0));
        assertEquals(1, heard.size());
        assertTrue(String.valueOf(heard), heard.get(0) >= 99 && heard.get(0) <= 100);
    }

    @Test
    public void tapCaptcha() throws Exception {
        CaptchaActivity check = check(3);
        EasyClickCaptchaLayout.ClickCaptchaListener taps = (EasyClickCaptchaLayout.ClickCaptchaListener) page(check);

        int[] first = steps.server.captcha.lastAnswer;
        // Shift 1 sends the same four points rotated, which counts as wrong.
        taps.onPoints(points(first, 1));
        assertFailedAndReloaded(check, first);

        taps.onPoints(points(steps.server.captcha.lastAnswer, 0));
        assertPassed(check);
    }

    /** The answer's points, each taken from `shift` places further on (0: the answer itself). */
    private static List<Pair<Integer, Integer>> points(int[] answer, int shift) {
        List<Pair<Integer, Integer>> points = new ArrayList<Pair<Integer, Integer>>();
        for (int i = 0; i < 4; i++) {
            // The answer holds four x,y pairs flattened as x0,y0,x1,y1,…; shift 1, for example,
            // takes the points in the order 1, 2, 3, 0.
            int j = (i + shift) % 4;
            points.add(new Pair<Integer, Integer>(answer[2 * j], answer[2 * j + 1]));
        }
        return points;
    }

    @Test
    public void smsCaptcha() throws Exception {
        CaptchaActivity check = check(1);
        String phone = "13800000000";
        android.view.View root = page(check).getView();
        ((EditText) root.findViewById(ResourceUtils.getId("m4399_sms_verify_phone_number"))).setText(phone);
        // Asking for an SMS first opens a picture-code dialog, and the wait covers its picture
        // loading.
        root.findViewById(ResourceUtils.getId("m4399_sms_verify_code_btn")).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        LoginSteps.waitFor(() -> dialog.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_pic_view"))
                .getVisibility() == android.view.View.VISIBLE);
        ((EditText) dialog.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_dialog_editor")))
                .setText(steps.server.captcha.lastPictureCode);
        // Confirming the right picture code gets an SMS sent, which the server records under the
        // phone number.
        dialog.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_dialog_confirm_btn")).performClick();
        LoginSteps.waitFor(() -> steps.server.captcha.smsSent.containsKey(phone));

        String sent = steps.server.captcha.smsSent.get(phone);
        EditText code = (EditText) root.findViewById(ResourceUtils.getId("m4399_sms_verify_sms_code"));
        // Whichever of the two six-digit codes differs from the one sent, so the first submit is
        // always wrong.
        code.setText(sent.equals("111111") ? "222222" : "111111");
        root.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_confirm_btn")).performClick();
        LoginSteps.waitFor(() -> ResourceUtils.getString("m4399_ope_verify_phone_and_sms_error_text")
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertNull(result.got);

        code.setText(sent);
        root.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_confirm_btn")).performClick();
        assertPassed(check);
    }

    @Test
    public void logoutFromTheCheckGoesBackToTheLoginPage() throws Exception {
        CaptchaActivity check = check(2);
        String state = OperateCenter.getInstance().getCurrentAccount().getState();
        // The nav bar's right button logs out from the check.
        check.findViewById(ResourceUtils.getId("nav_right")).performClick();

        LoginSteps.waitFor(check::isFinishing);
        Intent login = shadowOf(check).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(ApiUrls.oauthLoginUrl, login.getStringExtra("login_url"));
        assertEquals(ApiUrls.oauthLoginBackupUrl, login.getStringExtra("backup_url"));
        // Logout clears the state on the client and also on the server, where validating the old
        // state now gets code 401.
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getState());
        assertEquals(401, new org.json.JSONObject(LoginSteps.post(ApiUrls.userValidateUrl,
                "state=" + state + "&uid=" + carol.uid)).getInt("code"));
        // The game is never told of a login that was abandoned at the check.
        assertNull(result.got);
    }
}
