/*
 * Drives the phone-binding screen end to end under Robolectric, with alice signed in through
 * LoginSteps. Each test calls bindPhone, which asks the game activity to start CommonActivity, and
 * replays that intent into a set-up activity. The test then fills the phone and picture-code
 * fields, asks for an SMS code, and either confirms or cancels. It checks what reaches the game's
 * callback and what checkBindPhoneState reports. Server answers arrive asynchronously, so every
 * step that depends on them polls through LoginSteps.waitFor. The bindResult array is shared
 * between openScreenAndSendSms and the tests, and screen is kept so tearDown can destroy it.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneBindTest {
    /**
     * The checks below expect this number masked as 138****8000: the first three and last four of
     * its eleven digits are kept, and the middle four are replaced.
     */
    private static final String PHONE = "13800138000";
    private LoginSteps steps;
    private ActivityController<CommonActivity> screen;
    /**
     * Slot 0 holds the code and slot 1 the message that bindPhone's callback last delivered. Slot
     * 0 stays null until a callback arrives, and the tests wait and assert on that.
     */
    private final Object[] bindResult = new Object[2];

    @Before
    public void setUp() throws Exception {
        steps = new LoginSteps();
        steps.server.users.addUser("alice", "alice-pw");
        steps.login("alice", "alice-pw");
    }

    @After
    public void tearDown() {
        // screen stays null when a test fails before the binding screen is built.
        if (screen != null) {
            screen.destroy();
        }
        steps.server.stop();
    }

    /**
     * Asks checkBindPhoneState and blocks until the callback sets a code, then returns {code,
     * message}. In these tests 0 means unbound, and 1 means bound with the masked number as the
     * message.
     */
    private Object[] bindState() throws Exception {
        final Object[] got = new Object[2];
        OperateCenter.getInstance().checkBindPhoneState((code, msg) -> {
            got[0] = code;
            got[1] = msg;
        });
        LoginSteps.waitFor(() -> got[0] != null);
        return got;
    }

    /** OperateCenter.bindPhone opens the screen; the user reads the picture and asks for an SMS. */
    private Activity openScreenAndSendSms() throws Exception {
        OperateCenter.getInstance().bindPhone(steps.game, (code, msg) -> {
            bindResult[0] = code;
            bindResult[1] = msg;
        });
        // Robolectric only records the start request made on the game activity, so the recorded
        // intent is replayed into a fully set-up CommonActivity.
        screen = Robolectric.buildActivity(CommonActivity.class, shadowOf(steps.game).getNextStartedActivity()).setup();
        Activity page = screen.get();
        View picture = page.findViewById(ResourceUtils.getId("phone_bind_pic_code_img"));
        // The picture code loads asynchronously, and lastCaptchaAnswer only holds the answer once
        // the server has issued one, so typing waits for the picture.
        LoginSteps.waitFor(() -> picture.getVisibility() == View.VISIBLE);
        type(page, "phone_bind_phone", PHONE);
        type(page, "phone_bind_code", steps.server.phone.lastCaptchaAnswer());
        click(page, "phone_bind_send_msg_code");
        // Waits until the server has issued an SMS code for this number, so callers can read it
        // back with smsCodeFor.
        LoginSteps.waitFor(() -> steps.server.phone.smsCodeFor(PHONE) != null);
        return page;
    }

    private static void type(Activity page, String id, String text) {
        ((EditText) page.findViewById(ResourceUtils.getId(id))).setText(text);
    }

    private static void click(Activity page, String id) {
        page.findViewById(ResourceUtils.getId(id)).performClick();
    }

    @Test
    public void bindingWithTheRightCodesBindsThePhone() throws Exception {
        // Before binding, the state check reports 0.
        assertEquals(0, bindState()[0]);

        Activity page = openScreenAndSendSms();
        type(page, "phone_bind_msg_code", steps.server.phone.smsCodeFor(PHONE));
        click(page, "phone_bind_sure");
        LoginSteps.waitFor(() -> bindResult[0] != null);

        // Success reaches the game as code 1, and the screen finishes itself.
        assertEquals(1, bindResult[0]);
        assertTrue(page.isFinishing());
        assertEquals(1, OperateCenter.getInstance().getCurrentAccount().getPhoneBound());
        Object[] after = bindState();
        assertEquals(1, after[0]);
        assertEquals("138****8000", after[1]);

        // The user centre validates the user again; its settings then show the bound phone.
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class,
                new Intent(steps.game, UserCenterActivity.class)).setup().get();
        // The centre validates the user asynchronously. The avatar is tapped only once the
        // session's user info carries the bound phone, so the settings row is built from the
        // refreshed info.
        LoginSteps.waitFor(() -> !SdkSession.getInstance().getUserInfo().getBindedPhone().isEmpty());
        click(centre, "index_head_avater_view");
        // The settings page is a fragment, so its row exists only after the fragment has been
        // added.
        LoginSteps.waitFor(() -> centre.findViewById(ResourceUtils.getId("personal_bind_phone")) != null);
        TextView row = centre.findViewById(ResourceUtils.getId("personal_bind_phone"))
                .findViewById(ResourceUtils.getId("usercenter_action_item_right_content"));
        assertEquals("138****8000", row.getText().toString());
    }

    @Test
    public void aPictureThatFailedToLoadIsAskedForAgainByATap() throws Exception {
        // The picture route answers 500 with an error message, so the first load fails and that
        // message is toasted.
        steps.server.route("/phone/bind/captcha", params -> StubServer.error(500, "服务繁忙"));
        OperateCenter.getInstance().bindPhone(steps.game, (code, msg) -> { });
        screen = Robolectric.buildActivity(CommonActivity.class, shadowOf(steps.game).getNextStartedActivity()).setup();
        Activity page = screen.get();
        LoginSteps.waitFor(() -> "服务繁忙".equals(ShadowToast.getTextOfLatestToast()));
        View box = page.findViewById(ResourceUtils.getId("phone_bind_pic_code"));
        // After the failed load the picture box stays enabled and the spinner is hidden, which
        // leaves the box tappable for a retry.
        assertTrue(box.isEnabled());
        assertEquals(View.GONE, page.findViewById(ResourceUtils.getId("phone_bind_loading")).getVisibility());

        // Registers the phone API on the server again, so the retry tapped next can load a
        // picture.
        steps.server.phone.register(steps.server);
        click(page, "phone_bind_pic_code");
        View picture = page.findViewById(ResourceUtils.getId("phone_bind_pic_code_img"));
        LoginSteps.waitFor(() -> picture.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aWrongSmsCodeIsRefusedAndCancelTellsTheGame() throws Exception {
        Activity page = openScreenAndSendSms();
        // Picks a six-digit code that always differs from the issued one: if the issued code is
        // 000000, 111111 is typed instead.
        String wrong = "000000".equals(steps.server.phone.smsCodeFor(PHONE)) ? "111111" : "000000";
        type(page, "phone_bind_msg_code", wrong);
        click(page, "phone_bind_sure");
        LoginSteps.waitFor(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code leaves the callback untouched and the screen open for another try.
        assertNull(bindResult[0]);
        assertFalse(page.isFinishing());

        click(page, "phone_bind_cancel");
        // No wait comes before this assert, so cancel must report -1 to the game synchronously
        // within the click.
        assertEquals(-1, bindResult[0]);
        assertTrue(page.isFinishing());
        // Cancelling leaves the phone unbound.
        assertEquals(0, bindState()[0]);
    }
}
