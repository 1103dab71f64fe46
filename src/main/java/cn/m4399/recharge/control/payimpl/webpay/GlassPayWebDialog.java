/*
 * A dialog holding one WebView that loads the address given to newInstance, with JavaScript on and
 * a PageBridge exposed to the page. Navigation to http and https stays inside the WebView; any
 * other scheme goes to the system as an ACTION_VIEW intent. Each bridge call closes the dialog and
 * then forwards to the PayCallback, and cancelling forwards onLeave, so setCallback must be called
 * before the dialog can be cancelled or the page can call in.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.utils.common.Logger;

/**
 * Shows a pay page. The page reports through the "m4399Pay" bridge, which passes its calls to the
 * PayCallback; addresses of other schemes (such as weixin://) open the app that handles them, and
 * closing the dialog counts as leaving the page.
 */
public class GlassPayWebDialog extends DialogFragment {
    private PayCallback callback;
    /**
     * Created with the fragment, so one main-looper handler serves every bridge call of this
     * dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static GlassPayWebDialog newInstance(String url) {
        GlassPayWebDialog dialog = new GlassPayWebDialog();
        Bundle args = new Bundle();
        // The address travels in the arguments bundle, so it survives the fragment being
        // recreated.
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; a theme of 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PageBridge(), "m4399Pay");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Returning false lets the WebView load web addresses itself.
                    return false;
                }
                try {
                    // Any other scheme opens in an outside app; with no app to handle it, the
                    // address is only logged, and returning true still stops the WebView from
                    // loading it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Logger.warn("No app for %s", url);
                }
                return true;
            }
        });
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back presses and touches outside cancel the dialog; dismissing it does not call
        // onCancel, so bridge calls that dismiss do not also report leaving.
        callback.onLeave();
    }

    /**
     * Called by the page, off the main thread; each call is passed on in the main thread.
     */
    public class PageBridge {
        @JavascriptInterface
        public void onUrl(final String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The dialog closes before the callback runs; state loss is allowed because
                    // the call can arrive while the activity is saving its state.
                    dismissAllowingStateLoss();
                    callback.onUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void onResult(final int code, final String message) {
            // The code and message reach the callback exactly as the page passed them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissAllowingStateLoss();
                    callback.onResult(code, message);
                }
            });
        }

        @JavascriptInterface
        public void onLeave() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissAllowingStateLoss();
                    callback.onLeave();
                }
            });
        }
    }
}
