/*
 * Tests OperateCenter.init against StubServer when a login saved by an earlier run sits in the
 * "device" preferences. setUp binds a fake game-centre channel service whose registerCallback
 * captures the SDK's udid callback, so a test can send the udid late by hand. initWithSavedLogin
 * writes the saved uid and state, configures game-1, runs init and polls until the init listener
 * has been called. The tests then check the result, the login state and the effect of clearing the
 * config; a separate test covers result messages and the orientation builder rule.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.model.AppEntry;
import cn.m4399.operate.util.ExpiryChecker;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.stub.server.StubServer;
import cn.m4399.stub.server.UserApi;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OperateCenterInitTest {
    private StubServer server;
    private Application app;
    /**
     * Counts onInitFinished calls across a test, so a second call after the late udid can be
     * detected.
     */
    private int initCalls;
    /** The SDK's udid callback, as the game centre's channel service holds it (it answers none itself). */
    private ISdkTaskCallback udidCallback;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.config.addGame("game-1", "测试游戏");
        ApiUrls.setBaseUrl(server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Binding to the channel-service intent for the game centre's package returns this binder.
        // requestUdid and unregisterCallback do nothing, so a udid arrives only when the test
        // calls the captured callback.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter"),
                new ComponentName("com.m4399.gamecenter", "ChannelService"), new ITaskBinder.Stub() {
                    public void registerCallback(ISdkTaskCallback callback) {
                        udidCallback = callback;
                    }

                    public void unregisterCallback(ISdkTaskCallback callback) {
                    }

                    public void requestUdid() {
                    }
                });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs init with a login saved by an earlier run; returns {isSuc, user}. */
    private Object[] initWithSavedLogin(String uid, String state) throws Exception {
        // commit() writes synchronously, so init sees the saved state and UID.
        app.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                .putString("state", state).putString("UID", uid).commit();
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(app).setGameKey("game-1").build());
        // The listener fills {isSuc, user}. The array is final so the anonymous class can write
        // into it.
        final Object[] result = new Object[2];
        OperateCenter.getInstance().init(app, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean isSuc, User user) {
                initCalls++;
                result[0] = isSuc;
                result[1] = user;
            }

            public void onSwitchUserAccountFinished(boolean isSuc, User user) {
            }

            public void onUserAccountLogout(boolean isSuc, int stateCode) {
            }
        });
        // waitForInitCalls returns on timeout without asserting, so an init that never reports
        // leaves null entries in the result.
        waitForInitCalls(1, 10000);
        return result;
    }

    /**
     * Polls in 100 ms steps of looper time with 10 ms real sleeps until initCalls reaches the
     * target or the wall-clock deadline passes; it never fails on its own.
     */
    private void waitForInitCalls(int calls, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (initCalls < calls && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void initSignsInTheSavedUserTheServerKnows() throws Exception {
        UserApi.Account player = server.users.addUser("player1", "pw");
        // issueState gives the server-side state token that init presents for the saved uid.
        Object[] result = initWithSavedLogin(player.uid, server.users.issueState(player));

        assertEquals(true, result[0]);
        assertEquals(player.uid, ((User) result[1]).getUid());
        assertEquals("player1", ((User) result[1]).getName());
        assertTrue(OperateCenter.getInstance().isLogin());
        // The config loads beside the login check, so it may come after the init result.
        LoginSteps.waitFor(() -> "测试游戏".equals(SdkSession.getInstance().getGameInfo().getGameName()));

        // The game centre's udid answers after the 1500 ms the bind is given: init does not run again.
        udidCallback.onGetUdid("20001");
        // Waits up to 2 s for a second init call. initCalls staying at 1 shows that the late udid
        // does not restart init.
        waitForInitCalls(2, 2000);
        assertEquals(1, initCalls);

        // Applications set on the device info appear in getDeviceJson as an "applications" array
        // with one appPkg per entry.
        SdkSession.getInstance().getDeviceInfo().setApplications(
                Collections.singletonList(new AppEntry("游戏中心", "com.m4399.gamecenter")));
        assertEquals("com.m4399.gamecenter", new JSONObject(SdkSession.getInstance().getDeviceJson())
                .getJSONArray("applications").getJSONObject(0).getString("appPkg"));

        // While a config is set the checker reports none missing, and setConfig(null) reverses
        // that.
        assertFalse(ExpiryChecker.isConfigMissing());
        OperateCenter.getInstance().setConfig(null);
        assertTrue(ExpiryChecker.isConfigMissing());
    }

    @Test
    public void initFailsWhenTheServerRefusesTheSavedLogin() throws Exception {
        UserApi.Account player = server.users.addUser("player2", "pw");
        String state = server.users.issueState(player);
        // Revoking the issued state makes the saved login one that the server refuses.
        server.users.revokeState(state);

        Object[] result = initWithSavedLogin(player.uid, state);

        assertEquals(false, result[0]);
        // A failed init still hands the game a User, with an empty uid.
        assertEquals("", ((User) result[1]).getUid());
        assertFalse(AccountCenter.isLogin());

        // Without a config the base environment fails at once: the game still hears the failure.
        OperateCenter.getInstance().setConfig(null);
        // Starting from a boxed null lets the assert tell "never called" apart from "called with
        // success".
        final Boolean[] failed = {null};
        OperateCenter.getInstance().init(app, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean isSuc, User user) {
                failed[0] = !isSuc;
            }

            public void onSwitchUserAccountFinished(boolean isSuc, User user) {
            }

            public void onUserAccountLogout(boolean isSuc, int stateCode) {
            }
        });
        // Checked right after init with no polling, so the failure must be reported synchronously.
        assertEquals(true, failed[0]);
    }

    @Test
    public void resultMessagesAndOrientationRule() {
        // ResourceUtils needs the app context before getResultMsg and getString can look up
        // strings.
        ResourceUtils.init(app);
        assertEquals("登录成功", OperateCenter.getResultMsg(16));
        // An unknown code such as 12345 falls back to the unknown-circumstance string.
        assertEquals(ResourceUtils.getString("m4399_ope_sdk_unknown_circumstance"), OperateCenter.getResultMsg(12345));

        // UNSPECIFIED set after PORTRAIT does not overwrite it. The builder keeps portrait, and
        // build() records it in the session as screen_orientation "1", the value of
        // SCREEN_ORIENTATION_PORTRAIT.
        OperateCenterConfig.Builder builder = new OperateCenterConfig.Builder(app)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, builder.build().getOrientation());
        assertEquals("1", SdkSession.getInstance().get("screen_orientation", ""));
    }
}
