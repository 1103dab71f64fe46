package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Text properties kept in a preferences file, each key under a section of that file.
 */
public class PropertyStore {
    private final SharedPreferences prefs;
    private final String section;

    public PropertyStore(Context context, String file, String section) {
        this.prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        this.section = section;
    }

    public String getProperty(String key, String def) {
        // Keys are stored as "section.key", so section "pay" and key "id" read "pay.id".
        return prefs.getString(section + "." + key, def);
    }

    public void setProperty(String key, String value) {
        // apply() writes to disk in the background. A read straight after already sees the new
        // value in memory.
        prefs.edit().putString(section + "." + key, value).apply();
    }
}
