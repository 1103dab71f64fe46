/*
 * Exposes methods that page script in a WebView can call through the JavaScript bridge: two checks
 * for whether a hard-coded package is installed, one that opens a download page in
 * CustomWebActivity, and one that sends an OAuth intent to the package that isGameBoxInstalled
 * checks. The install checks and the download page use the application context from SdkSession.
 * The OAuth call needs the Activity given to the constructor, because its result must come back to
 * that Activity.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.model.SdkConfig;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.recharge.utils.common.StringUtils;

public class WebJsBridge {
    private final Activity mActivity;

    public WebJsBridge(Activity activity) {
        this.mActivity = activity;
    }

    @JavascriptInterface
    public boolean isWechatInstalled() {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, so the
            // catch is the "not installed" answer. GET_UNINSTALLED_PACKAGES also matches an app
            // that was uninstalled but kept its data directory.
            return SdkSession.getInstance().getAppContext().getPackageManager()
                    .getApplicationInfo("com.tencent.mm", PackageManager.GET_UNINSTALLED_PACKAGES) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean isGameBoxInstalled() {
        Context context = SdkSession.getInstance().getAppContext();
        try {
            return context.getPackageManager().getApplicationInfo("com.m4399.gamecenter", PackageManager.GET_UNINSTALLED_PACKAGES) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void startDownloadGameBox() {
        Context context = SdkSession.getInstance().getAppContext();
        Intent intent = new Intent(context, CustomWebActivity.class);
        // NEW_TASK is needed because startActivity is called on the application context, not on an
        // Activity, and Android refuses that without this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getGameBoxUrl returns the game box download page, the page URL for CustomWebActivity.
        intent.putExtra("custom.web.url", SdkSession.getInstance().getGameBoxUrl());
        context.startActivity(intent);
    }


    @JavascriptInterface
    public void doOauthLogin() {
        SdkConfig sdkConfig = SdkSession.getInstance().getGameInfo();
        String gameKey = OperateCenter.getInstance().getConfig().getGameKey();
        String channel = SdkSession.getInstance().getGameInfo().getChannelId();

        Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", sdkConfig.getClientId());
        // The game id is sent as an int. A value that StringUtils.toInt cannot parse is sent as 0.
        intent.putExtra("game_id", StringUtils.toInt(sdkConfig.getGameId(), 0));
        intent.putExtra("device_id", SdkSession.getInstance().getDeviceInfo().getId());
        intent.putExtra("game_key", gameKey);
        intent.putExtra("channel", channel);
        // The result comes back to mActivity's onActivityResult with request code 0. setPackage
        // limits delivery to the one package named above.
        mActivity.startActivityForResult(intent, 0);
    }
}
