/*
 * Shows a single CustomWebFragment for the URL and title passed in the intent, inside a
 * LinearLayout built in code. The fragment is fully configured before it is added: title, a
 * complaint JavaScript bridge whose success callback finishes the activity, the URL, a close
 * callback that also finishes, and prepare(). Back presses go to the fragment rather than closing
 * the activity.
 */
package cn.m4399.operate.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.ComplaintsCallback;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.WebViewCallbacks;
import cn.m4399.operate.util.ExpiryChecker;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class CustomWebActivity extends FragmentActivity {
    CustomWebFragment webFragment = null;
    private String title = null;
    /**
     * A fixed id given to the code-built layout so the fragment can be placed in it; the same
     * value reaches the fragment through setContainerId.
     */
    private int containerId = 0x43990001;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the window pans instead of resizing when the soft keyboard
        // appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        title = getIntent().getStringExtra("custom.web.title");
        super.onCreate(savedInstanceState);

        if (ExpiryChecker.finishIfExpired(this)) {
            return;
        }

        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        LinearLayout layout = new LinearLayout(this);
        layout.setId(containerId);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.setContentView(layout);
        webFragment = new CustomWebFragment();
        webFragment.setContainerId(containerId);
        // A missing "custom.web.title" extra falls back to the game store string resource.
        if (title != null) {
            webFragment.setTitle(title);
        } else {
            webFragment.setTitle(ResourceUtils.getString("m4399_ope_game_store"));
        }
        ComplaintsJSHandler jsHandler = new ComplaintsJSHandler();
        // Exposed to the page under the name "CommitComplaintsSuccess"; the listener set next
        // finishes the activity when the handler reports success.
        webFragment.addJavascriptInterface(jsHandler, "CommitComplaintsSuccess");

        jsHandler.setListener(new ComplaintsCallback() {
            @Override
            public void onCommitSuccess() {
                CustomWebActivity.this.finish();
            }
        });

        url = getIntent().getStringExtra("custom.web.url");
        Logger.log("title: %s, url: %s", title, url);
        webFragment.setUrl(url);
        webFragment.setWebViewCallbacks(new WebViewCallbacks() {
            @Override
            public void onCloseWebView(CustomWebFragment cwf) {
                super.onCloseWebView(cwf);
                CustomWebActivity.this.finish();
            }
        });

        // Called last, after the title, URL and callbacks are set.
        webFragment.prepare();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // add is used rather than replace because the container is a freshly built, empty layout.
        transaction.add(containerId, webFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 返回键交给网页处理，不直接关闭页面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webFragment != null) {
                    webFragment.handleBack();
                }
                break;
            default:
                break;
        }

        // super.onKeyDown is never called and false is returned for every key, so the activity's
        // default back handling does not run; the page decides through handleBack.
        return false;
    }

    @Override
    public void finish() {
        super.finish();
    }
}
