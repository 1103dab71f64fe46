/*
 * Opens the activation-code web page for the current game and user, and returns the code the page
 * reports through a JavaScript bridge. onCreate builds the web fragment and loads its URL, then
 * shows it or, without a network, shows a NetworkFragment that keeps the web fragment to restore.
 * Each page start arms a 15-second Timer whose task checks the WebView's progress on the UI
 * thread. If loading is unfinished, the task sends TIMEOUT_ERROR to mHandler, which swaps in the
 * error screen. removeTast cancels the timer, the task and pending messages on each page start, on
 * a finished load and in onDestroy.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.NetworkFragment;
import cn.m4399.operate.ui.fragment.WebViewCallbacks;
import cn.m4399.operate.util.ExpiryChecker;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class GetActivationCodeActivity extends FragmentActivity {

    private String mUrl = "";
    private CustomWebFragment customWebFragment;
    /**
     * The what code for the timeout message, and the only code mHandler acts on.
     */
    private final int TIMEOUT_ERROR = 1000;
    private Timer mTimer;
    private TimerTask mTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ExpiryChecker.finishIfExpired(this)) {
            return;
        }
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        setContentView(ResourceUtils.getLayout("m4399_ope_activity_get_activation_code"));
        initWebView();
    }

    /**
     * 返回键交给网页处理，不直接关闭页面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (customWebFragment != null) {
                    customWebFragment.handleBack();
                }
                break;
            default:
                break;
        }

        return false;
    }

    // 初始化激活码获取页面
    private void initWebView() {
        initWebViewFragment();
        if (!DeviceUtils.isNetworkAvailable(this)) {
            //网络错误布局：显示无网络全屏页面
            goNetWorkErrorFragment(1);
        } else {
            goWebViewFragment();
        }
    }

    /**
     * init web fragment
     */
    private void initWebViewFragment() {
        customWebFragment = new CustomWebFragment();
        customWebFragment.setTitle(ResourceUtils.getString("m4399_ope_activation_get"));
        customWebFragment.setContainerId(ResourceUtils.getId("framelayout"));
        // Values are appended without URL encoding: gamekey "g1" and state "s1" give
        // activationInfoUrl + "?gamekey=g1&state=s1". Both come from the session, so game and user
        // info must exist before this activity starts.
        mUrl = ApiUrls.activationInfoUrl + "?gamekey=" + SdkSession.getInstance().getGameInfo().getGameKey()
                + "&state=" + SdkSession.getInstance().getUserInfo().getState();

        // Exposes this activity to the page as "native_activation_code_callback", making
        // onRequestFinished callable from script.
        customWebFragment.addJavascriptInterface(this, "native_activation_code_callback");
        customWebFragment.setWebViewCallbacks(customWebClient);
        // The URL is handed over before the fragment is attached, in both the online and offline
        // branches.
        customWebFragment.loadUrl(mUrl);
    }

    /**
     * 进入webView界面
     */
    private void goWebViewFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(ResourceUtils.getId("framelayout"), customWebFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 进入网络错误界面
     */
    private void goNetWorkErrorFragment(int errorType) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        NetworkFragment netWorkFragment = new NetworkFragment();
        // The web fragment is passed as the one to restore. errorType is 1 when no network is
        // found, 2 after the load timeout and 3 after a proxy connection failure.
        netWorkFragment.setRestoreFragment(customWebFragment);
        Bundle bundle = new Bundle();
        bundle.putInt("error_type", errorType);
        bundle.putString("nav_title", ResourceUtils.getString("m4399_ope_activation_get"));
        bundle.putInt("container_id", ResourceUtils.getId("framelayout"));
        netWorkFragment.setArguments(bundle);
        // replace is used, so the error screen takes over the container whether or not the web
        // fragment was added.
        transaction.replace(ResourceUtils.getId("framelayout"), netWorkFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 网页回传激活码
     */
    @JavascriptInterface
    public void onRequestFinished(String qrCode) {
        // The page's code goes back to the caller as the "qrCode" extra with RESULT_OK, and then
        // the activity closes.
        Intent i = new Intent();
        i.putExtra("qrCode", qrCode);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer and clears handler messages first, so a pending timeout cannot swap
        // fragments after destruction.
        removeTast();
        super.onDestroy();
    }

    /**
     * 关闭时间任务
     */
    private void removeTast() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        // A null token removes every pending message and callback on this handler, including a
        // queued TIMEOUT_ERROR.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 网页加载回调
     */
    private WebViewCallbacks customWebClient = new WebViewCallbacks() {
        @Override
        public void onPageStarted(CustomWebFragment cwf, WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(cwf, webView, url, favicon);
            //页面开始加载，判断网络是否正常
            if (!DeviceUtils.isNetworkAvailable(getBaseContext())) {
                goNetWorkErrorFragment(1);
                return;
            }
            // A page started before (a redirect) stops timing its own load.
            removeTast();
            mTimer = new Timer();
            mTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the Timer's own thread, so the progress read and any
                    // follow-up are posted to the WebView's thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Progress below 100 after 15 seconds counts as a timeout; at 100 the
                            // timer is simply cleared.
                            if (webView.getProgress() < 100) {
                                //if web not load success, show netWork error layout
                                Message msg = new Message();
                                msg.what = TIMEOUT_ERROR;
                                mHandler.sendMessage(msg);
                            } else {
                                //if web load success,remove timerTask
                                removeTast();
                            }
                        }
                    });
                }
            };
            // 15 * 1000 ms schedules a single run 15 seconds after the page starts, not a
            // repeating check.
            mTimer.schedule(mTask, 15 * 1000);
        }

        @Override
        public void onPageFinished(CustomWebFragment cwf, WebView view, String url) {
            super.onPageFinished(cwf, view, url);
        }

        @Override
        public void onReceivedError(CustomWebFragment cwf, WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(cwf, view, errorCode, description, failingUrl);

            // Only a proxy connection failure, matched by its exact description text, switches
            // screens; other errors reach only the default callback.
            if (description.equals("net::ERR_PROXY_CONNECTION_FAILED")) {
                goNetWorkErrorFragment(3);
            }
        }

        @Override
        public void onCloseWebView(CustomWebFragment cwf) {
            finish();
        }
    };

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TIMEOUT_ERROR) {
                // Clears the timer state before showing error type 2.
                removeTast();
                goNetWorkErrorFragment(2);
            }
        }
    };
}
