/*
 * Covers update checking, APK download, md5 verification and install, with the installed app
 * reporting versionName 1.2.0. The server publishes versions for game-1. init configures the SDK,
 * sets auto_update_adapted on the game, and waits for init. check and download turn the doCheck
 * and doDownload callbacks into return values by polling with LoginSteps.waitFor. Each test calls
 * check before download, and download before doInstall. The last test shows how auto update takes
 * over both the dialog flow and manual checks.
 */
package cn.m4399.operate.control.update;

import static cn.m4399.operate.LoginSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.User;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.util.ApkUtil;
import cn.m4399.operate.ui.widget.DialogErrorMsg;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest {
    /**
     * The bytes served as the APK; the installed file's size is checked against their length.
     */
    private static final byte[] APK = "the game's next version".getBytes();

    private StubServer server;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        ApiUrls.setBaseUrl(server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Sets the running version that published versions are compared with.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2.0";
        activity = Robolectric.setupActivity(Activity.class);
        // FileProvider keeps the roots it found per authority; each test has its own files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so access is forced and the map is read with a null
        // instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the SDK for a game running version 1.2.0 and waits until init has finished. */
    private void init(boolean autoUpdate) throws Exception {
        // With auto_update_adapted true, init checks for an update itself and shows the dialog, as
        // the last test relies on.
        server.config.addGame("game-1", "测试游戏").getJSONObject("game").put("auto_update_adapted", autoUpdate);
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(activity).setGameKey("game-1").build());
        final boolean[] done = {false};
        OperateCenter.getInstance().init(activity, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean isSuc, User user) {
                done[0] = true;
            }

            public void onSwitchUserAccountFinished(boolean isSuc, User user) {
            }

            public void onUserAccountLogout(boolean isSuc, int stateCode) {
            }
        });
        waitFor(() -> done[0]);
    }

    private UpgradeInfo check() throws Exception {
        final UpgradeInfo[] result = {null};
        OperateCenter.getInstance().doCheck(activity, info -> result[0] = info);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Returns the failure code, or -1 for success. */
    private int download() throws Exception {
        // null means no answer has arrived yet.
        final Integer[] result = {null};
        OperateCenter.getInstance().doDownload(activity, new OperateCenter.OnDownloadListener() {
            public void onDownloadStart() {
            }

            public void onDownloadProgress(long current, long total) {
            }

            public void onDownloadSuccess() {
                result[0] = -1;
            }

            public void onDownloadFail(int code, String msg) {
                result[0] = code;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void checkAnswersTheNewerVersionOrNone() throws Exception {
        init(false);
        // Publishing the installed version gives no update.
        server.updates.publish("game-1", "1.2.0", APK);
        assertEquals(UpgradeInfo.APK_CHECK_NO_UPDATE, check().getResultCode());

        // 3 × 1024 × 1024 bytes is 3 MiB, which the check reports as the size string "3.00".
        server.updates.publish("game-1", "1.10.0", new byte[3 * 1024 * 1024]);
        UpgradeInfo info = check();
        assertEquals(UpgradeInfo.APK_CHECK_NEED_UPDATE, info.getResultCode());
        assertEquals("1.10.0", info.getVersionName());
        assertEquals("3.00", info.getNewApkSize());
        assertFalse(info.haveLocalSrc());
    }

    @Test
    public void downloadKeepsTheApkOnlyWhenItsMd5Matches() throws Exception {
        init(false);
        // The published md5 is replaced by a value that does not match APK, so the download fails
        // with APK_CHECK_APK_MD5 and no local file is kept.
        server.updates.publish("game-1", "1.3.0", APK).md5 = "0123456789abcdef0123456789abcdef";
        check();
        assertEquals(UpgradeInfo.APK_CHECK_APK_MD5, download());
        assertFalse(check().haveLocalSrc());

        // Publishing again keeps the server's own md5. This time the download matches, and the
        // file is found by the next check.
        server.updates.publish("game-1", "1.3.0", APK);
        check();
        assertEquals(-1, download());
        assertTrue(check().haveLocalSrc());

        // A file that exists but no one may read has no md5.
        assertNull(ApkUtil.md5File(new File("/proc/sys/vm/drop_caches")));
    }

    @Test
    public void installOpensThePackageInstallerOnTheDownload() throws Exception {
        init(false);
        server.updates.publish("game-1", "1.3.0", APK);
        check();
        download();

        // The installer intent carries a content uri with read permission granted, not a file
        // path.
        OperateCenter.getInstance().doInstall(activity);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying that uri through the content resolver reports the stored file's size, which
        // must equal the published bytes.
        try (Cursor cursor = app.getContentResolver().query(intent.getData(), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(APK.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void autoCheckLeadsAForcedUpdateToTheInstallerAndRefusesManualChecks() throws Exception {
        // Large enough that its download is still running when it is cancelled below.
        server.updates.publish("game-1", "2.0.0", new byte[8 * 1024 * 1024]).compel = true;
        // With auto update on, init runs the check itself and shows the update dialog.
        init(true);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogUpdate);
        DialogUpdate dialog = (DialogUpdate) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With compel set, the left button is gone and only the right one is offered.
        assertEquals(View.GONE, dialog.findViewById(ResourceUtils.getId("btn_dialog_left")).getVisibility());
        assertTrue(((TextView) dialog.findViewById(ResourceUtils.getId("tv_dialog_title"))).getText().toString().contains("2.0.0"));

        // "取消" on the loading dialog at once stops the download: no installer, the update offered again.
        dialog.findViewById(ResourceUtils.getId("btn_dialog_right")).performClick();
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("btn_dialog_left")).performClick();
        // Waits one second of wall time, then runs the main looper, so the cancelled download has
        // time to end before the asserts.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
        // After the cancel the update dialog is offered again.
        dialog = (DialogUpdate) ShadowDialog.getLatestDialog();

        // This time the download runs to the end and the installer is started with the file's uri.
        dialog.findViewById(ResourceUtils.getId("btn_dialog_right")).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertNotNull(shadowOf(app).getNextStartedActivity().getData());

        // With auto update on, a manual doCheck answers APK_CHECK_INVALID_CHECK.
        assertEquals(UpgradeInfo.APK_CHECK_INVALID_CHECK, check().getResultCode());

        // A check the platform cannot answer shows the error dialog with its icon.
        ApiUrls.setBaseUrl(server.baseUrl() + "/gone");
        // A base url under /gone makes the check's request fail.
        UpdateController.getInstance().checkUpdate();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogErrorMsg);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("iv_dialog_title_logo")).getVisibility());
    }
}
