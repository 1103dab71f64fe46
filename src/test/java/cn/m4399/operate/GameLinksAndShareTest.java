/*
 * Checks SDK features that lead out of the game: the quit dialog, the forum shortcut, the
 * screenshot share banner and crash reports. setUp logs alice in, then loads into SdkSession a
 * game config with the forum, share and game-centre links switched on, so every test runs against
 * those settings. Device behaviour is faked through Robolectric: installed apps through the
 * package manager shadow, and the media store through the MediaStoreRows provider. Started
 * activities and shown dialogs are read back from shadows.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.DialogShareWarn;
import cn.m4399.operate.util.CrashReporter;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.stub.server.UserApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GameLinksAndShareTest {
    private LoginSteps steps;
    /**
     * Kept so tests can compare the uids in intents and crash reports with the signed-in account.
     */
    private UserApi.Account alice;
    private Application app;

    @Before
    public void setUp() throws Exception {
        steps = new LoginSteps();
        alice = steps.server.users.addUser("alice", "alice-pw");
        steps.login("alice", "alice-pw");
        app = RuntimeEnvironment.getApplication();
        // The game's settings as the platform's config gives them.
        JSONObject game = steps.server.config.addGame("game-1", "测试游戏").getJSONObject("game")
                .put("has_forum", true).put("forums_id", "77").put("share_enabled", true)
                .put("gamebox_url", steps.server.baseUrl() + "/gamebox")
                .put("gift_action", "com.m4399.gamecenter.action.GIFT");
        // fromJson loads the edited JSON straight into the session, so the forum id, share flag
        // and game-centre links take effect without another config request.
        SdkSession.getInstance().getGameInfo().fromJson(game);
    }

    @After
    public void tearDown() {
        steps.server.stop();
    }

    @Test
    public void quitDialogAnswersBothWays() {
        List<Boolean> answers = new ArrayList<Boolean>();
        // answers::add records each decision the game receives. shouldQuitGame is called twice, so
        // the list holds the two dialogs' answers in order.
        OperateCenter.getInstance().shouldQuitGame(steps.game, answers::add);
        // Without the game-centre app the gift shortcut asks to install it.
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("gift_view")).performClick();
        assertEquals(ResourceUtils.getString("m4399_ope_install_gamebox_worn"), ShadowToast.getTextOfLatestToast());
        // By the asserts below, alert_cancel on this dialog answers true, while alert_sure on the
        // next dialog answers false and also dismisses it.
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("alert_cancel")).performClick();
        OperateCenter.getInstance().shouldQuitGame(steps.game, answers::add);
        Dialog stay = ShadowDialog.getLatestDialog();
        stay.findViewById(ResourceUtils.getId("alert_sure")).performClick();

        assertEquals(2, answers.size());
        assertTrue(answers.get(0));
        assertFalse(answers.get(1));
        assertFalse(stay.isShowing());
    }

    @Test
    public void forumOpensTheGameCentreAppOrPromptsItsDownloadPage() {
        // With no game-centre app that resolves the action, showGameForum raises an AlertDialog
        // whose positive button opens gamebox_url in CustomWebActivity.
        OperateCenter.getInstance().showGameForum(steps.game);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so any posted start runs before the application's shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(steps.server.baseUrl() + "/gamebox", page.getStringExtra("custom.web.url"));

        // Once an activity answers the forum action, the SDK starts it directly from the game
        // activity, with forums_id parsed to the int 77 and alice's uid as a string.
        LoginSteps.installGameCentre("com.m4399.gamecenter.action.FORUMS_DETAILS", "ForumActivity");
        OperateCenter.getInstance().showGameForum(steps.game);
        Intent forum = shadowOf(steps.game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", forum.getAction());
        assertEquals("com.m4399.gamecenter", forum.getPackage());
        assertEquals(77, forum.getIntExtra("forums_id", 0));
        assertEquals(alice.uid, forum.getStringExtra("uid"));
    }

    /** The media store's answer: the newest image, which the test puts there. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Static so the test can set the path before Robolectric creates the provider instance.
         */
        static String newestImage;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Builds one row in the caller's projection: the image path first and the current time
            // second. MatrixCursor.addRow throws unless the projection has exactly two columns.
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{newestImage, System.currentTimeMillis()});
            return rows;
        }

        public String getType(Uri uri) {
            // Every uri reports image/png, and insert, delete and update change nothing.
            return "image/png";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aScreenSizedScreenshotRaisesTheShareBanner() throws Exception {
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        // The file sits in the app's cache dir under a Pictures/Screenshots path, and its pixel
        // size equals the display, which the test name ties to raising the banner.
        File shot = new File(app.getCacheDir(), "Pictures/Screenshots/Screenshot_1.png");
        shot.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(screen.widthPixels, screen.heightPixels, BufferedImage.TYPE_INT_RGB), "png", shot);
        MediaStoreRows.newestImage = shot.getPath();
        // Registering under the media store authority routes the SDK's queries on the images uri
        // to MediaStoreRows.
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);

        // A change notified on the external images uri is what starts the banner flow; 1 s of
        // looper time lets the SDK query the store and show the dialog.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Dialog banner = ShadowDialog.getLatestDialog();
        assertTrue(banner instanceof DialogShareWarn);
        assertTrue(banner.isShowing());
        // get_tv on the banner opens ShareDialog and sets the static ShareDialog.sSharing flag.
        banner.findViewById(ResourceUtils.getId("get_tv")).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShareDialog.sSharing);
    }

    @Test
    public void aCrashInSdkCodeWritesItsReport() throws Exception {
        // Old reports are deleted first so the count below covers only this crash. listFiles
        // returns null when the directory does not exist, and the loop guard handles that case.
        File[] old = new File(CrashReporter.logDir).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // The page's callback with no listener set fails inside the SDK on a thread of its own.
        Thread page = new Thread(new ComplaintsJSHandler()::onCommitSuccess);
        // The exception is thrown on a separate thread and join waits for that thread, so by the
        // time join returns the report is expected on disk.
        page.start();
        page.join();

        File[] reports = new File(CrashReporter.logDir).listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        // The report must carry the signed-in uid and the game key from setUp, alongside the
        // exception name.
        assertTrue(report.contains("user_id=" + alice.uid));
        assertTrue(report.contains("app_game_key=game-1"));
        assertTrue(report.contains("NullPointerException"));
    }
}
