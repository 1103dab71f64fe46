/*
 * Holds default handlers for the web view events of a CustomWebFragment. Each handler receives the
 * fragment, so one instance can serve any fragment. Most handlers only log at verbose level, so a
 * subclass overrides just the events it needs, as WebFragmentLauncher does for onCloseWebView.
 */
package cn.m4399.operate.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * WebView 各事件回调
 */
public class WebViewCallbacks {

    public boolean shouldOverrideUrlLoading(CustomWebFragment fragment, WebView view, String url) {
        // Returns false here, reporting that the URL was not handled by this callback.
        return false;
    }

    public void onPageStarted(CustomWebFragment fragment, WebView view, String url, Bitmap favicon) {
        Logger.verbose("onPageStarted:URL=" + url);
    }

    public void onPageFinished(CustomWebFragment fragment, WebView view, String url) {
        Logger.verbose("onPageFinished:URL=" + url);
    }

    public void onLoadResource(CustomWebFragment fragment, WebView view, String url) {
        Logger.verbose("onLoadResource:URL=" + url);
    }

    public void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode, String description, String failingUrl) {
        Logger.verbose("onReceivedError:errorCode=" + errorCode + ";description=" + description + ";failingUrl=" + failingUrl);
    }

    public void onReceivedSslError(CustomWebFragment fragment, WebView view, final SslErrorHandler handler, SslError error) {
        // The dialog uses the web view's context and is shown without blocking, so the log line
        // below runs as soon as it appears, before the user picks a button. Each button answers
        // the handler and then dismisses the dialog.
        new AlertDialog.Builder(view.getContext())
                .setTitle(ResourceUtils.getString("m4399_ope_ssl_error"))
                .setMessage(ResourceUtils.getString("m4399_ope_ssl_error_code"))
                .setPositiveButton(ResourceUtils.getString("m4399_ope_continue"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        dialog.dismiss();
                    }
                }).setNegativeButton(ResourceUtils.getString("m4399_ope_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
                dialog.dismiss();
            }
        }).create().show();
        Logger.verbose("onReceivedSslError:error=" + error.toString());
    }


    public void onCloseWebView(CustomWebFragment fragment) {
        // Null-safe: with a null fragment only the log line runs. WebFragmentLauncher's override
        // calls this first and then closes the fragment through AccountNavigator.
        if (fragment != null) {
            fragment.close();
        }
        Logger.info("onCloseWebView");
    }
}
