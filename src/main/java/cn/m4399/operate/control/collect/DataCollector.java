package cn.m4399.operate.control.collect;

import android.content.Context;

import org.json.JSONObject;

/**
 * Holds the platform's data-collection settings ("operate_config" of the SDK config).
 */
public class DataCollector {
    private Context context;
    private JSONObject config;

    public DataCollector(Context context) {
        this.context = context;
    }

    /**
     * @param config may be null when the platform sent none
     */
    public void applyConfig(JSONObject config) {
        // A null config is kept as it is. Each call replaces the previous one.
        this.config = config;
    }

    public void destroy() {
        // Both references are dropped, so the collector no longer holds the Context.
        config = null;
        context = null;
    }
}
