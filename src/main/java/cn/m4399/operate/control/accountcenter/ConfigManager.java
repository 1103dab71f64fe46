package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.operate.api.ApiUrls;

/**
 * Applies the settings kept on the device for this start: the platform environment chosen in the
 * user centre (DeviceUtils.setTestEnvironment).
 */
public class ConfigManager {
    private final Context context;

    public ConfigManager(Context context) {
        this.context = context;
    }

    public void init() {
        // Only "true", in any case, selects the test environment. A missing key or any other text
        // means false.
        ApiUrls.debug = Boolean.parseBoolean(context.getSharedPreferences("device", Context.MODE_PRIVATE)
                .getString("test_environment", "false"));
    }
}
