package cn.m4399.operate.control.update;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.Logger;

/**
 * The game's update: check, download and install. Only its start is joined here yet.
 */
public class UpdateController {
    private static UpdateController instance;

    private Context context;

    public static synchronized UpdateController getInstance() {
        if (instance == null) {
            instance = new UpdateController();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void autoCheck() {
        Logger.debug("update check is not available yet");
    }

    public void checkUpdate() {
        Logger.debug("update check is not available yet");
    }

    public void check(OperateCenter.OnCheckFinishedListener listener) {
        Logger.error("update check is not available yet");
    }

    public void download(OperateCenter.OnDownloadListener listener) {
        Logger.error("update download is not available yet");
    }

    public void install() {
        Logger.error("update install is not available yet");
    }

    public void destroy() {
        context = null;
    }
}
