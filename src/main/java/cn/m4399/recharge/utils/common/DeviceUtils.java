package cn.m4399.recharge.utils.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowInsets;

/**
 * Device helpers: clipboard, network, SIM, display, installed apps.
 */
public class DeviceUtils {
    /**
     * Null until first looked up. Later reads reuse it until refresh, so an install or uninstall
     * goes unseen until then.
     */
    private static Boolean weixinInstalled;

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever the clipboard held, under the label "text".
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that exists but is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * @return The active network's type name, e.g. "WIFI" or "MOBILE"; "" with no network.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? "" : info.getTypeName();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing, which the callers here treat as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * @return The SIM's subscriber id, or "" if it cannot be read (no SIM or no permission).
     */
    public static String getImsi(Context context) {
        try {
            String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @return The SIM's phone number, or "" if it cannot be read.
     */
    public static String getPhoneNumber(Context context) {
        try {
            String phone = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return phone == null ? "" : phone;
        } catch (Exception e) {
            return "";
        }
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * @return The host app's info with its manifest meta-data, or null.
     */
    public static ApplicationInfo getApplicationInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return Whether WeChat was installed when last looked up (see refresh).
     */
    public static boolean isWeixinInstalled(Context context) {
        if (weixinInstalled == null) {
            refresh(context);
        }
        // refresh always sets the value, so this unboxing never sees null.
        return weixinInstalled;
    }

    /**
     * Looks up again whether WeChat is installed.
     */
    public static void refresh(Context context) {
        try {
            // Only whether the package exists matters; the returned info is not used.
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            weixinInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            weixinInstalled = false;
        }
    }

    /**
     * Chooses the test (true) or production server for the next start of the SDK; kept in the
     * "device" preferences under "test_environment".
     */
    public static void setTestEnvironment(Context context, boolean test) {
        // Stored as the text "true" or "false", not as a boolean; apply writes in the background.
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                .putString("test_environment", String.valueOf(test)).apply();
    }

    /**
     * @return True if the activity's screen has a cutout (notch).
     */
    public static boolean isSpecialDevice(Context context) {
        // Cutouts are read only from API 28 on and only through an activity's window; otherwise
        // the answer is false.
        if (Build.VERSION.SDK_INT < 28 || !(context instanceof Activity)) {
            return false;
        }
        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        // Insets are null before the view is attached, so this reads false that early.
        return insets != null && insets.getDisplayCutout() != null;
    }

    /**
     * @return The height of the notch, taken as the status bar's height.
     */
    public static int getNotchHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If no status_bar_height resource is found, the height is 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
