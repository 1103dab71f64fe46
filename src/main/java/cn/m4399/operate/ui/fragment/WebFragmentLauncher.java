/*
 * Decides how to open a requested page and then opens it. It can start an outside activity chosen
 * by an action string, add a CustomWebFragment to the host FragmentActivity, or first ask in a
 * download dialog. Callers fill a BuildParams through Builder, and build() creates the launcher
 * and runs launch() at once, so there is no separate start call. launch() tries the action first,
 * then the web URL, then the download dialog, and last shows a toast. openBox() falls back to
 * openWebPage() when starting the activity throws, and a statistics event is reported after the
 * choice whenever statId is not negative.
 */
package cn.m4399.operate.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.operate.api.EventReporter;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.control.accountcenter.ComplaintsCallback;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.ui.widget.PictureDialog;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 使用 Activity 的 FragmentManager 创建和启动一个 WebFragment
 */
public class WebFragmentLauncher {

    private final String httpPrefix = "http:";
    private final String httpsPrefix = "https:";

    protected BuildParams buildParams;

    public WebFragmentLauncher(BuildParams params) {
        buildParams = params;
    }

    private void launch() {
        if (!TextUtils.isEmpty(buildParams.intentUrl)) {
            buildParams.boxAction = parseBoxAction(buildParams.intentUrl);
        }

        // 对应的 Activity 存在时使用 StartActivity() 方法，否则使用 WebFragment 展示
        if (!TextUtils.isEmpty(buildParams.boxAction) && AccountNavigator.isActionAvailable(buildParams
                .boxAction)) {
            Logger.debug("mBuildParams.boxAction:" + buildParams.boxAction);
            openBox();
        } else if (!TextUtils.isEmpty(buildParams.webUrl)) {
            openWebPage();
        } else if (buildParams.downloadImageId > 0) {
            PictureDialog.showDownloadDialog(buildParams.context, buildParams.downloadImageId,
                    buildParams.downloadMessage, new PictureDialog.ConfirmCallback() {
                        @Override public void onResult(boolean isConfirm) {
                            if (isConfirm) {
                                // On confirm the fields are overwritten, so openWebPage() shows
                                // the URL from SdkSession under a resource title. Declining does
                                // nothing more.
                                buildParams.title = ResourceUtils.getString("m4399_ope_game_store");
                                buildParams.webUrl = SdkSession.getInstance().getGameBoxUrl();
                                openWebPage();
                            }
                        }
                    });
        } else {
            // Reached when no action is usable, webUrl is empty and no image id was given.
            ToastUtil.showToast(buildParams.context, ResourceUtils.getString
                    ("m4399_ope_install_gamebox_worn"));
        }

        // 上报用户行为日志
        if (buildParams.statId > -1) {
            EventReporter.reportEvent(buildParams.statId);
        }
    }

    private String parseBoxAction(String urlIntent) {
        Uri uri = Uri.parse(urlIntent);
        return uri.getQueryParameter("action");
    }

    private Intent buildBoxIntent() {
        // Builds an intent for boxAction bound to a fixed package, carrying game, user and device
        // ids from SdkSession. The forum and game ids are converted with 0 passed to
        // StringUtils.toInt as its default. CLEAR_TOP removes activities above an existing
        // instance of the target in its task.
        Intent intent = new Intent(buildParams.boxAction);
        intent.setPackage("com.m4399.gamecenter");

        SdkSession sdk = SdkSession.getInstance();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("forums_id", StringUtils.toInt(sdk.getGameInfo().getForumsId(), 0));
        intent.putExtra("game_id", StringUtils.toInt(sdk.getGameInfo().getGameId(), 0));
        intent.putExtra("client_id", sdk.getGameInfo().getClientId());
        intent.putExtra("uid", sdk.getUserInfo().getUid());
        intent.putExtra("access_token", sdk.getUserInfo().getAccessToken());
        intent.putExtra("device_id", SdkSession.getInstance().getDeviceInfo().getId());
        Logger.debug(intent.toString());

        return intent;
    }

    private void openBox() {
        try {
            // For a result, the host activity starts the intent, so the reply reaches its
            // onActivityResult with request code 6666. This cast needs a FragmentActivity. Any
            // exception falls back to the web page when webUrl is set; otherwise nothing is shown.
            if (buildParams.startForResult) {
                getHostActivity().startActivityForResult(buildBoxIntent(), 6666);
            } else {
                buildParams.context.startActivity(buildBoxIntent());
            }
        } catch (Exception e) {
            if (!TextUtils.isEmpty(buildParams.webUrl)) {
                openWebPage();
            }
        }
    }

    private void openWebPage() {
        // Returns at once while a CustomWebFragment is showing, so repeated launches don't add a
        // second page.
        if (CustomWebFragment.isShowing()) {
            return;
        }

        // Builder accepts any Activity, but this path needs a FragmentActivity for its fragment
        // manager, so a plain Activity throws here.
        if (!(buildParams.context instanceof FragmentActivity)) {
            throw new IllegalArgumentException("only a FragmentActivity can use " +
                    "getSupportFragmentManager() method");
        }

        if (TextUtils.isEmpty(buildParams.webUrl) || !(buildParams.webUrl.startsWith(httpPrefix)
                || buildParams.webUrl.startsWith(httpsPrefix))) {
            ToastUtil.showToast(buildParams.context, ResourceUtils.getString("m4399_ope_null_url"));
            return;
        }

        // The fragment is configured and prepared before AccountNavigator adds it into the
        // container with id "framelayout".
        CustomWebFragment webFragment = new CustomWebFragment();
        webFragment.setTitle(buildParams.title);
        webFragment.setUrl(buildParams.webUrl);
        webFragment.setContainerId(ResourceUtils.getId("framelayout"));
        webFragment.prepare();

        AccountNavigator.addFragment(getHostActivity(), webFragment);
        // Closing first runs the base behaviour, fragment.close(), and then has AccountNavigator
        // close the fragment on the host.
        webFragment.setWebViewCallbacks(new WebViewCallbacks() {
            @Override
            public void onCloseWebView(CustomWebFragment fragment) {
                super.onCloseWebView(fragment);
                AccountNavigator.closeFragment(getHostActivity());
            }
        });

        // The handler is exposed to page scripts as "CommitComplaintsSuccess". When it reports a
        // successful commit, the fragment is closed in the same way as onCloseWebView.
        ComplaintsJSHandler mComplaintsJSHandler = new ComplaintsJSHandler();
        webFragment.addJavascriptInterface(mComplaintsJSHandler, "CommitComplaintsSuccess");
        mComplaintsJSHandler.setListener(new ComplaintsCallback() {
            @Override
            public void onCommitSuccess() {
                AccountNavigator.closeFragment(getHostActivity());
            }
        });
    }

    /**
     * This cast is valid only when context is a FragmentActivity, which openWebPage() checks
     * before it calls here.
     */
    private FragmentActivity getHostActivity() {
        return (FragmentActivity) buildParams.context;
    }

    public static class Builder {

        private BuildParams params;

        public Builder(Context context) {
            // Non-Activity contexts, such as an Application context, are rejected with
            // IllegalArgumentException. The setters return the builder for chaining.
            if (context instanceof Activity) {
                params = new BuildParams();
                params.context = context;

            } else {
                throw new IllegalArgumentException("only a activity can create builder:" + context);
            }
        }

        // 设置统计ID
        public WebFragmentLauncher.Builder statId(int statId) {
            params.statId = statId;
            return this;
        }

        public WebFragmentLauncher.Builder setWebUrl(String webUrl) {
            params.webUrl = webUrl;
            return this;
        }

        public WebFragmentLauncher.Builder setTitle(String title) {
            params.title = title;
            return this;
        }

        public WebFragmentLauncher.Builder setDownloadImageId(int imageId) {
            params.downloadImageId = imageId;
            return this;
        }

        public WebFragmentLauncher.Builder setDownloadMessage(String message) {
            params.downloadMessage = message;
            return this;
        }

        public WebFragmentLauncher.Builder setBoxAction(String boxAction) {
            params.boxAction = boxAction;
            return this;
        }

        public WebFragmentLauncher.Builder setStartForResult(boolean result) {
            params.startForResult = result;
            return this;
        }

        public WebFragmentLauncher build() {
            WebFragmentLauncher launcher = new WebFragmentLauncher(params);

            // Launching happens here, so each build() call tries to open the page at once.
            launcher.launch();

            return launcher;
        }
    }

    /**
     * A value of -1 for statId and downloadImageId, and empty strings, mean "not set" to launch().
     */
    private static class BuildParams {

        public int statId = -1;

        public String intentUrl = "";

        public String webUrl = "";

        public String title = "";

        public int downloadImageId = -1;

        public String downloadMessage = "";

        public String boxAction = "";

        private Context context;

        private boolean startForResult = false;
    }
}
