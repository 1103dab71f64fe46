/*
 * Robolectric tests that drive the SDK's account screens from sign-in to saved result through a
 * LoginSteps fixture and its server. Each test sets flags on alice's server record, signs in, and
 * builds the screen under test from the intent the SDK started last. It types into and clicks
 * views it finds by resource name, then checks both the UI and the server record. Work that
 * finishes later is awaited with LoginSteps.waitFor, and every test gets a new LoginSteps whose
 * server tearDown stops.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.UserValidator;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.GetActivationCodeActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.CommonEditView;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.stub.server.UserApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Created anew for each test; the helpers and tests share its server, its game activity and
     * its gameEvents log.
     */
    private LoginSteps steps;
    /**
     * Alice's account as the server holds it. Tests set idChecked, activated or vipState before
     * login to choose the screen that follows sign-in, and read them afterwards to see what the
     * client sent back.
     */
    private UserApi.Account alice;

    @Before
    public void setUp() throws Exception {
        steps = new LoginSteps();
        alice = steps.server.users.addUser("alice", "alice-pw");
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so no server outlives its test.
        steps.server.stop();
    }

    /** The user centre the ball opens, with the settings its header's avatar leads to. */
    private UserCenterActivity openSettings() throws Exception {
        // setup() takes the activity through create, start and resume. Its header and settings
        // views appear only later, so each step waits for its view before going on. The logout
        // row's presence marks the settings page as shown.
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class,
                new Intent(steps.game, UserCenterActivity.class)).setup().get();
        LoginSteps.waitFor(() -> centre.findViewById(ResourceUtils.getId("index_head_avater_view")) != null);
        click(centre, "index_head_avater_view");
        LoginSteps.waitFor(() -> centre.findViewById(ResourceUtils.getId("personal_logout")) != null);
        return centre;
    }

    /** The screen the SDK opened last from this activity, in CommonActivity. */
    private static FragmentActivity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next one
        // not yet taken. The intent is always built into a CommonActivity, whatever class it
        // names.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
    }

    /**
     * Throws ClassCastException if the id names a view that is not an EditText, and
     * NullPointerException if the page has no such view.
     */
    private static void type(Activity page, String id, String text) {
        ((EditText) page.findViewById(ResourceUtils.getId(id))).setText(text);
    }

    private static void click(Activity page, String id) {
        page.findViewById(ResourceUtils.getId(id)).performClick();
    }

    private static long timerThreads() {
        // Counts live threads named with the "Timer-" prefix that java.util.Timer gives its
        // threads; the activation test compares this count before and after the page's life.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static void waitForToast(String text) throws Exception {
        // Polls until the latest toast has exactly this text. An earlier toast with the same text
        // satisfies it at once.
        LoginSteps.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void realNameBindingFromSettingsIsRefusedThenAccepted() throws Exception {
        // With the check unset, the login is followed by a real-name prompt, and the bind screen
        // opened from settings has work to do.
        alice.idChecked = false;
        steps.login("alice", "alice-pw");
        shadowOf(steps.game).getNextStartedActivity();  // the login's own real-name prompt
        UserCenterActivity centre = openSettings();
        click(centre, "personal_bind_id");
        // The bind screen is started for a result, so it comes from the result queue. Its request
        // is kept so a result can be delivered back to the centre later.
        Intent request = shadowOf(centre).getNextStartedActivityForResult().intent;
        Activity bind = Robolectric.buildActivity(CommonActivity.class, request).setup().get();

        // The letter is stripped and the limit toast shown, so of "12a" only "12" remains.
        type(bind, "id_bind_identify", "12a");
        assertEquals(ResourceUtils.getString("m4399_ope_bind_id_card_limit"), ShadowToast.getTextOfLatestToast());
        assertEquals("12", ((TextView) bind.findViewById(ResourceUtils.getId("id_bind_identify"))).getText().toString());
        // From the keyboard: typing over the selected number, or composing digits, counts each once.
        EditText id = bind.findViewById(ResourceUtils.getId("id_bind_identify"));
        InputConnection keyboard = id.onCreateInputConnection(new EditorInfo());
        // With all 18 digits selected, committing "1" replaces them all and leaves one character.
        id.setText("110101199003071234");
        id.selectAll();
        keyboard.commitText("1", 1);
        assertEquals("1", id.getText().toString());
        // Sixteen digits with the cursor at the end. Composing "3" and then "34" replaces the
        // first composition, so the field gains two digits, not three.
        id.setText("1101011990030712");
        id.setSelection(16);
        keyboard.setComposingText("3", 1);
        keyboard.setComposingText("34", 1);
        assertEquals("110101199003071234", id.getText().toString());
        // A long paste with digits in it keeps its name characters.
        type(bind, "id_bind_realname", "1234567890123456789012345678901234567890张");
        // Forty digits and one name character become that one character: the digits are filtered
        // out rather than the paste being cut at a length limit.
        assertEquals("张", ((TextView) bind.findViewById(ResourceUtils.getId("id_bind_realname"))).getText().toString());

        type(bind, "id_bind_realname", "张三");
        // Seventeen digits fail the format check on submit, so the screen stays open with an error
        // toast.
        type(bind, "id_bind_identify", "12345678901234567");
        click(bind, "id_bind_submit");
        waitForToast("身份证号码格式不正确");
        assertFalse(bind.isFinishing());

        // Eighteen characters ending in a lower-case x pass. The screen finishes, and both the
        // session and the server record show the check.
        type(bind, "id_bind_identify", "11010119900307123x");
        click(bind, "id_bind_submit");
        LoginSteps.waitFor(bind::isFinishing);
        assertTrue(SdkSession.getInstance().getUserInfo().isIdChecked());
        assertTrue(alice.idChecked);

        // Even with a cancelled result, the row's label must read as checked.
        shadowOf(centre).receiveResult(request, Activity.RESULT_CANCELED, null);
        TextView state = centre.findViewById(ResourceUtils.getId("personal_bind_id"))
                .findViewById(ResourceUtils.getId("usercenter_action_item_right_content"));
        assertEquals(ResourceUtils.getString("m4399_ope_setting_has_checked"), state.getText().toString());

        // Validated again, the user keeps the check: settings opened anew still show it.
        boolean[] validated = {false};
        // The one-element array lets the anonymous callback set a flag that the test thread polls.
        new UserValidator().validate(centre, true, new UserValidator.Callback() {
            public void onSuccess(User user) {
                validated[0] = true;
            }

            public void onFailure(int code, String message, String render) {
            }
        });
        LoginSteps.waitFor(() -> validated[0]);
        TextView again = openSettings().findViewById(ResourceUtils.getId("personal_bind_id"))
                .findViewById(ResourceUtils.getId("usercenter_action_item_right_content"));
        assertEquals(ResourceUtils.getString("m4399_ope_setting_has_checked"), again.getText().toString());
    }

    @Test
    public void aSwitchStartedOnTheRealNamePromptEndsAfterThePromptHasClosed() throws Exception {
        alice.idChecked = false;
        steps.server.users.addUser("bob", "bob-pw");
        steps.login("alice", "alice-pw");
        ActivityController<CommonActivity> prompt = Robolectric.buildActivity(CommonActivity.class,
                shadowOf(steps.game).getNextStartedActivity()).setup();
        // The switch is clicked on the prompt, and the prompt is then destroyed before bob signs
        // in. The switch must therefore outlive the screen it began on.
        click(prompt.get(), "id_bind_switch_account");
        prompt.pause().stop().destroy();

        steps.signIn(LoginSteps.loginPage(steps.game), "bob", "bob-pw");
        // gameEvents is printed as the failure message, so a missing switch event shows what the
        // game did hear.
        assertTrue(steps.gameEvents.toString(), steps.gameEvents.contains("switch true bob"));
        assertEquals("bob", OperateCenter.getInstance().getCurrentAccount().getName());
    }

    @Test
    public void activationCodeFromItsPageIsAcceptedUnknownOrEmptyRefused() throws Exception {
        // With activation unset, the next activity the game starts after login is the activation
        // screen.
        alice.activated = false;
        steps.login("alice", "alice-pw");
        FragmentActivity screen = next(steps.game);

        // An empty code is refused with a toast. An unknown code is refused too, and the screen
        // stays open.
        click(screen, "activation_sure");
        waitForToast(ResourceUtils.getString("m4399_ope_activation_no_null"));
        type(screen, "activation_code_edit", "NOPE1234");
        click(screen, "activation_sure");
        waitForToast("激活码无效");
        assertFalse(screen.isFinishing());

        click(screen, "activation_go_code_wap");
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The controller is kept so the page can be paused, stopped and destroyed, letting the
        // test see its timers end.
        ActivityController<GetActivationCodeActivity> pageShown = Robolectric.buildActivity(GetActivationCodeActivity.class, request).setup();
        GetActivationCodeActivity page = pageShown.get();
        WebView view = LoginSteps.webView(page);
        // The page starts twice (a redirect); each start times its load until the page closes.
        long timers = timerThreads();
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        // The page's part: it shows a code from the platform and hands it to its interface.
        String body = LoginSteps.post(shadowOf(view).getLastLoadedUrl(), "");
        // The body is read as JSON with the code under result.activation_code.
        String code = new JSONObject(body).getJSONObject("result").getString("activation_code");
        ((GetActivationCodeActivity) shadowOf(view)
                .getJavascriptInterface("native_activation_code_callback")).onRequestFinished(code);
        // Handing the code to the interface finishes the page by itself.
        assertTrue(page.isFinishing());
        pageShown.pause().stop().destroy();
        // After destroy, the timer-thread count must fall back to the snapshot or lower, so
        // neither start leaves a timer running.
        LoginSteps.waitFor(() -> timerThreads() <= timers);
        // Passes the page's own result code and intent to the activation screen, which puts the
        // code into its field.
        shadowOf(screen).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(code, ((TextView) screen.findViewById(ResourceUtils.getId("activation_code_edit"))).getText().toString());

        click(screen, "activation_sure");
        LoginSteps.waitFor(screen::isFinishing);
        assertTrue(alice.activated);
        assertTrue(OperateCenter.getInstance().getCurrentAccount().isActivated());
        // Prefix check, so the loaded URL may carry parameters after the activation-info address.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(ApiUrls.activationInfoUrl));
    }

    @Test
    public void vipNoticeDontPromptTellsTheServer() throws Exception {
        // vipState 2 makes the VIP notice follow login. The don't-prompt click must change the
        // state to 1 both on the server and in the session.
        alice.vipState = 2;
        alice.vipQq = "800012345";
        steps.login("alice", "alice-pw");
        FragmentActivity notice = next(steps.game);
        assertEquals("QQ：800012345", ((TextView) notice.findViewById(ResourceUtils.getId("vip_qq"))).getText().toString());
        // A back listener takes back, and leaves the volume keys alone.
        int[] backs = {0};
        ((CommonActivity) notice).setBackListener(() -> backs[0]++);
        // Volume up must not reach the back listener; back must reach it exactly once.
        notice.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, backs[0]);
        notice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, backs[0]);

        click(notice, "vip_no_prompt");
        LoginSteps.waitFor(notice::isFinishing);
        assertEquals(1, alice.vipState);
        assertEquals(1, SdkSession.getInstance().getUserInfo().getVipState());
    }

    @Test
    public void personalInfoFromTheVipNoticeLoadsTrimsALongNameAndSaves() throws Exception {
        alice.vipState = 2;
        steps.login("alice", "alice-pw");
        // The session's state value is sent with the direct posts below.
        String state = "state=" + SdkSession.getInstance().getUserInfo().getState();
        // A QQ number is stored on the server beforehand, and the wait below checks that the info
        // page loads it into its field.
        LoginSteps.post(steps.server.baseUrl() + "/user/personal/save", state + "&personal_qq=10001");
        FragmentActivity notice = next(steps.game);
        click(notice, "vip_perfect_info");
        FragmentActivity info = next(notice);
        CommonEditView qq = info.findViewById(ResourceUtils.getId("perfect_qq"));
        LoginSteps.waitFor(() -> "10001".equals(qq.getContent()));

        CommonEditView name = info.findViewById(ResourceUtils.getId("perfect_realname"));
        // A pasted name is filtered first; only what is left counts against the length.
        name.setTextContent("abcdefghijklmnopqrstuvwxyz123456");
        // Thirty-two characters: the six digits are filtered out first, and the 26 letters left
        // are all kept.
        assertEquals("abcdefghijklmnopqrstuvwxyz", name.getContent());
        // Sixteen Chinese characters plus a digit: the digit is removed, and the limit then keeps
        // the first fifteen. The same sixteen with no digit give the same fifteen.
        name.setTextContent("张三李四王五赵六孙七周八吴九郑十1");
        assertEquals("张三李四王五赵六孙七周八吴九郑", name.getContent());
        name.setTextContent("张三李四王五赵六孙七周八吴九郑十");
        assertEquals("张三李四王五赵六孙七周八吴九郑", name.getContent());
        qq.setTextContent("12345");
        click(info, "perfect_submit");
        LoginSteps.waitFor(info::isFinishing);
        // Reads the profile back from the server to check that both edited fields were stored.
        JSONObject saved = new JSONObject(LoginSteps.post(steps.server.baseUrl() + "/user/personal", state))
                .getJSONObject("result");
        assertEquals("12345", saved.getString("personal_qq"));
        assertEquals("张三李四王五赵六孙七周八吴九郑", saved.getString("personal_realname"));
    }

    @Test
    public void logoutFromSettingsTellsTheGame() throws Exception {
        steps.login("alice", "alice-pw");
        UserCenterActivity centre = openSettings();

        click(centre, "personal_logout");
        // Logout asks for confirmation first, and the dialog's right-hand button confirms it.
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("btn_dialog_right")).performClick();

        // Checked with no wait, so confirming must finish the centre and tell the game at once.
        assertTrue(centre.isFinishing());
        assertTrue(steps.gameEvents.contains("logout true"));
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void aCommonDialogWithNoButtonsShowsNone() throws Exception {
        DialogCommon dialog = new DialogCommon(steps.game);
        DialogCommon.DialogParams params = new DialogCommon.DialogParams();
        // An empty button array must hide both the left and the right button, not just leave them
        // blank.
        params.buttons = new String[0];
        dialog.bindAll(params, () -> { }, () -> { });
        assertEquals(View.GONE, dialog.findViewById(ResourceUtils.getId("btn_dialog_left")).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(ResourceUtils.getId("btn_dialog_right")).getVisibility());
    }
}
