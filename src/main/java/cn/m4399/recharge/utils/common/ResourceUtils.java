package cn.m4399.recharge.utils.common;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the host app's package, so the SDK needs no R class.
 * init(Context) must run before any lookup.
 */
public class ResourceUtils {
    /**
     * Only the application context is held, so this static field keeps no activity alive.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * @return The id of the named resource of the given type ("id", "layout", "string", ...), or 0
     * if there is none.
     */
    public static int getResId(String name, String type) {
        // Throws NullPointerException if init has not run. A missing resource gives 0 rather than
        // an exception.
        return appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
    }

    public static int getResId(String name) {
        return getResId(name, "id");
    }

    public static int getId(String name) {
        return getResId(name, "id");
    }

    public static int getViewId(String name) {
        return getResId(name, "id");
    }

    public static int getLayoutId(String name) {
        return getResId(name, "layout");
    }

    public static int getLayout(String name) {
        return getLayoutId(name);
    }

    public static int getDrawableId(String name) {
        return getResId(name, "drawable");
    }

    public static int getDrawable(String name) {
        return getDrawableId(name);
    }

    public static int getColorId(String name) {
        return getResId(name, "color");
    }

    /**
     * @return The colour value itself, not its id.
     */
    public static int getColor(String name) {
        // A name with no colour resource looks up id 0, which throws Resources.NotFoundException.
        return appContext.getResources().getColor(getColorId(name));
    }

    public static int getStyleId(String name) {
        return getResId(name, "style");
    }

    public static int getStyle(String name) {
        return getStyleId(name);
    }

    public static int getAnimId(String name) {
        return getResId(name, "anim");
    }

    public static int getDimenId(String name, String type) {
        return getResId(name, type);
    }

    public static int getStringId(String name) {
        return getResId(name, "string");
    }

    /**
     * @throws android.content.res.Resources.NotFoundException if no string has that name (or the
     * name is null); PayResult.getResultMessage relies on this to fall back.
     */
    public static String getString(String name) {
        return appContext.getResources().getString(getStringId(name));
    }

    public static String findString(String name) {
        return getString(name);
    }

    public static String getTipString(String name) {
        return getString(name);
    }

    /**
     * The int is widened to float; the rounding is the same as dpToPx.
     */
    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel. For example, 3
        // dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * appContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
