/*
 * Keeps one process-wide state object, reached through getInstance, holding the contexts, the info
 * models built by init, a small key/value property store and lazily built helpers. init fills the
 * application context, opens the "device" SharedPreferences, builds game, device and user info,
 * and starts the guest-account request; most getters return null until it has run. Properties
 * written before init wait in memory and are flushed into the store when init opens it. After
 * that, get, setProperty and removeProperty go straight to the store. Each helper getter builds
 * its object on first call and returns the same one afterwards.
 */
package cn.m4399.operate.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;

import cn.m4399.common.ActionResult;
import cn.m4399.common.BaseInitListener;
import cn.m4399.common.permission.PermissionHelper;
import cn.m4399.operate.AliEnvelopeManager;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.control.coupon.DelayCouponManager;
import cn.m4399.operate.model.DeviceReport;
import cn.m4399.operate.model.SdkConfig;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.screenshot.ScreenshotDetector;
import cn.m4399.operate.ui.widget.ball.FloatBallController;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's session: the game's activity and context, the game, device and user info, the
 * persisted properties, and the parts handed out to the rest of the SDK.
 */
public class SdkSession {
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static SdkSession instance;

    /**
     * Set only through setActivity when it is given an Activity. quitGame and the floating ball
     * use it.
     */
    private Activity activity;
    private Context appContext;
    private SdkConfig gameInfo;
    private DeviceReport deviceInfo;
    private UserInfo userInfo;
    private boolean vipGuideShown;

    // Properties set before init (e.g. by the config builder) wait here until the store opens.
    private final HashMap<String, String> properties = new HashMap<String, String>();
    /**
     * Null until openStore runs. The property methods switch between the pending map and this
     * store on that null.
     */
    private SharedPreferences store;

    private PermissionHelper permissionHelper;
    private FloatBallController ballView;
    private DelayCouponManager couponManager;
    private AliEnvelopeManager envelopeManager;
    private ScreenshotDetector screenshotDetector;

    private SdkSession() {
    }

    /**
     * synchronized, so two threads calling at the same moment still get the same object.
     */
    public static synchronized SdkSession getInstance() {
        if (instance == null) {
            instance = new SdkSession();
        }
        return instance;
    }

    /**
     * Builds the game, device and user info, then asks for the guest account; the listener gets
     * the result. A missing game config fails at once.
     */
    public void init(Context context, BaseInitListener listener) {
        // Keeps the application context rather than an activity that may be destroyed.
        appContext = context.getApplicationContext();
        ResourceUtils.init(appContext);
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        // Without a config nothing below runs: the store stays closed, the info models are not
        // rebuilt, and the listener gets -153.
        if (config == null) {
            listener.onResult(new ActionResult(-153, false, "OperateCenterConfig is not set"));
            return;
        }
        // The store opens before any info is built, so values queued by setProperty reach the file
        // first.
        openStore();
        gameInfo = new SdkConfig(config.getGameKey(), appContext.getPackageName(), getVersionName());
        deviceInfo = buildDeviceInfo(config.getGameKey());
        userInfo = new UserInfo();
        // A repeated init unregisters the old detector before creating a new one, so only one
        // stays registered.
        if (screenshotDetector != null) {
            screenshotDetector.unregister();
        }
        screenshotDetector = new ScreenshotDetector(appContext);
        // The listener hears the outcome from requestSuid, not from init itself.
        userInfo.requestSuid(listener);
    }

    // The "device" file, which LoginActivity reads (screen_orientation) when the SDK process restarts.
    private void openStore() {
        // apply() writes to disk asynchronously. The pending map is then cleared, so later reads
        // come from the store.
        store = appContext.getSharedPreferences("device", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
        properties.clear();
    }

    private String getVersionName() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package lookup failure gives an empty version name instead of failing init.
            return "";
        }
    }

    private DeviceReport buildDeviceInfo(String gameKey) {
        DeviceReport report = new DeviceReport();
        report.setGameKey(gameKey);
        report.setAndroidId(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        report.setModel(Build.MODEL);
        report.setSystemVersion(Build.VERSION.RELEASE);
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        // Width and height are in pixels for the orientation current at init time.
        report.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        return report;
    }

    /**
     * A non-Activity context is ignored, and the previous activity is kept.
     */
    public void setActivity(Context context) {
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getAppContext() {
        return appContext;
    }

    public SdkConfig getGameInfo() {
        return gameInfo;
    }

    public DeviceReport getDeviceInfo() {
        return deviceInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** Clears the signed-in user, keeping a backup of it. */
    public void logoutUser() {
        userInfo.logout();
    }

    public boolean isVipGuideShown() {
        return vipGuideShown;
    }

    public void setVipGuideShown(boolean vipGuideShown) {
        this.vipGuideShown = vipGuideShown;
    }

    /** The device JSON sent with requests, for the current user. */
    public String getDeviceJson() {
        // Needs init, because userInfo and deviceInfo are null before it.
        return buildJsonWithUid(userInfo.getUid());
    }

    public String buildJsonWithUid(String uid) {
        // Writes the uid into the one shared DeviceReport before serialising it, so the last uid
        // passed stays in the report for later calls.
        deviceInfo.setUid(uid);
        return deviceInfo.toString();
    }

    /** The download page of the game-centre app. */
    public String getGameBoxUrl() {
        return gameInfo.getGameBoxUrl();
    }

    /** Ends the game: closes its activity and its process. */
    public void quitGame() {
        // Finishes the activity first, then kills this process at once.
        if (activity != null) {
            activity.finish();
        }
        Process.killProcess(Process.myPid());
    }

    public String get(String key, String defValue) {
        // Before init, reads come from the pending map. For example, setProperty("a","1") then
        // get("a","x") gives "1" both before and after init.
        if (store == null) {
            String value = properties.get(key);
            return value == null ? defValue : value;
        }
        return store.getString(key, defValue);
    }

    public void setProperty(String key, String value) {
        if (store == null) {
            properties.put(key, value);
        } else {
            store.edit().putString(key, value).apply();
        }
    }

    public void removeProperty(String key) {
        // Also removes the key from the pending map, so a key deleted before init is not flushed
        // into the store later.
        properties.remove(key);
        if (store != null) {
            store.edit().remove(key).apply();
        }
    }

    /**
     * Each entry goes through setProperty, so entries given before init stay pending.
     */
    public void putAllProperties(HashMap<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            setProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Each helper getter builds its object once and keeps it for the rest of the process.
     */
    public PermissionHelper getPermissionHelper() {
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper();
        }
        return permissionHelper;
    }

    public FloatBallController getBallView() {
        if (ballView == null) {
            // Built with the activity set at the first call. Later setActivity calls do not make
            // the getter build a new controller.
            ballView = new FloatBallController(activity);
        }
        return ballView;
    }

    public DelayCouponManager getCouponManager() {
        if (couponManager == null) {
            couponManager = new DelayCouponManager();
        }
        return couponManager;
    }

    public AliEnvelopeManager getEnvelopeManager() {
        if (envelopeManager == null) {
            envelopeManager = new AliEnvelopeManager();
        }
        return envelopeManager;
    }
}
