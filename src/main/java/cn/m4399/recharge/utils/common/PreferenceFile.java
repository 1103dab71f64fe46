package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads a text property from a preferences file, e.g. the "device" file that keeps the SDK's
 * settings across a restart of its process.
 */
public class PreferenceFile {
    private final SharedPreferences prefs;

    public PreferenceFile(Context context, String file) {
        // MODE_PRIVATE keeps the file readable only by the host app.
        this.prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * @return The value, or null if none is stored.
     */
    public String getProperty(String key) {
        // Returns null when no value is stored under the key.
        return prefs.getString(key, null);
    }
}
