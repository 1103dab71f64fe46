/*
 * Guards for SDK screens. finishIfExpired returns true when the caller should stop: if the
 * activity is unusable it only logs, and if the SDK config is null it shows a toast and finishes
 * the activity. isConfigMissing reports whether the config or any of the session's game, device or
 * user info is null.
 */
package cn.m4399.operate.util;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.recharge.utils.common.Logger;

/**
 * 页面过期检查器
 */
public class ExpiryChecker {
    public static boolean finishIfExpired(Activity activity) {
        if (activity == null || activity.getApplicationContext() == null) {
            Logger.error("页面已过期~");
            return true;
        }

        if (OperateCenter.getInstance().getConfig() == null) {
            ToastUtil.showToast(activity, "页面已过期");
            activity.finish();
            return true;
        }

        return false;
    }

    public static boolean isConfigMissing() {
        if (OperateCenter.getInstance().getConfig() == null || SdkSession.getInstance().getGameInfo() == null
            || SdkSession.getInstance().getDeviceInfo() == null || SdkSession.getInstance().getUserInfo() == null) {
            return true;
        }

        return false;
    }
}
