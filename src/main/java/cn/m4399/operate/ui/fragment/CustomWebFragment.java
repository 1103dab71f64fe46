/*
 * Shows one web page under a title bar. Callers set the title, address, buttons, JavaScript
 * objects and callbacks, then call prepare, then add the fragment. onCreate reads the title and
 * address back from the arguments. onCreateView builds the bar and a WebView with JavaScript and
 * DOM storage on, applies the stored JavaScript objects, sends every page event to callbacks and
 * loads the address. One static flag, set in onCreate and cleared in close, tells whether a page
 * is open. close runs from onDestroy, and the host removes the fragment itself.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * A web page with a title bar. Everything is set before the fragment is added; the page's
 * events go to its WebViewCallbacks. Only one such page is open at a time (isShowing).
 */
public class CustomWebFragment extends Fragment {
    /**
     * A single flag for all instances, not one per fragment.
     */
    private static boolean showing = false;

    private String title;
    private String url;
    private int containerId;
    private boolean closeOnBack = false;
    private String rightButton;
    /**
     * The insertion order is kept, so the objects are added to the WebView in the order they were
     * given. Giving a name again replaces its object.
     */
    private final Map<String, Object> jsInterfaces = new LinkedHashMap<String, Object>();
    /**
     * A default instance, so events have a receiver even if setWebViewCallbacks is never called.
     */
    private WebViewCallbacks callbacks = new WebViewCallbacks();
    private WebView webView;

    public static boolean isShowing() {
        return showing;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Before the page exists this only stores the address, which the page then opens.
     */
    public void loadUrl(String url) {
        // Also stored in the field, so a view made later opens this address.
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void addJavascriptInterface(Object object, String name) {
        // Stored even when the view exists, so a view rebuilt by onCreateView gets the same
        // objects again.
        jsInterfaces.put(name, object);
        if (webView != null) {
            webView.addJavascriptInterface(object, name);
        }
    }

    public void setWebViewCallbacks(WebViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Keeps title and address as arguments, so a re-created fragment shows the same page.
     */
    public void prepare() {
        // Must run before the fragment is added, because Fragment.setArguments throws once the
        // fragment is added and its state saved.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        setArguments(args);
    }

    /**
     * With closeOnBack the back key closes the page instead of going back in its history.
     */
    public void setCloseOnBack(boolean closeOnBack) {
        this.closeOnBack = closeOnBack;
    }

    public void setRightButton(String text) {
        this.rightButton = text;
    }

    /**
     * Shows a close button on the right of the title bar.
     */
    public void enableCloseMessage() {
        // The right button's click goes to onCloseWebView, the same path as a back press with no
        // history.
        this.rightButton = ResourceUtils.getString("m4399_ope_close");
    }

    public void handleBack() {
        // The page goes back only if closeOnBack is off and there is history. Otherwise the
        // callbacks decide how to close, for example on the first page or when closeOnBack is set.
        if (!closeOnBack && webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            callbacks.onCloseWebView(this);
        }
    }

    /**
     * Releases the page. The host pops or finishes itself.
     */
    public void close() {
        showing = false;
        if (webView != null) {
            // Loading stops before the view is destroyed, so no more events reach callbacks.
            webView.stopLoading();
            webView.destroy();
            // From now on, loadUrl and addJavascriptInterface only store their values.
            webView = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set when the fragment is created, before any view exists.
        showing = true;
        if (getArguments() != null) {
            // A missing or null argument keeps the value given through the setter.
            title = getArguments().getString("title", title);
            url = getArguments().getString("url", url);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_fragment_custom_web"), container, false);
        ((TextView) root.findViewById(ResourceUtils.getId("web_nav_title"))).setText(title);
        root.findViewById(ResourceUtils.getId("web_nav_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        Button right = (Button) root.findViewById(ResourceUtils.getId("web_nav_right"));
        // With no text set, this code leaves the button as the layout has it and gives it no click
        // handler.
        if (rightButton != null) {
            right.setVisibility(View.VISIBLE);
            right.setText(rightButton);
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onCloseWebView(CustomWebFragment.this);
                }
            });
        }

        webView = (WebView) root.findViewById(ResourceUtils.getId("web_view"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Applies the objects given before the view existed.
        for (Map.Entry<String, Object> entry : jsInterfaces.entrySet()) {
            webView.addJavascriptInterface(entry.getValue(), entry.getKey());
        }
        // Each event is passed on with this fragment, so one callbacks object can tell its pages
        // apart.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return callbacks.shouldOverrideUrlLoading(CustomWebFragment.this, view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                callbacks.onPageStarted(CustomWebFragment.this, view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                callbacks.onPageFinished(CustomWebFragment.this, view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                callbacks.onLoadResource(CustomWebFragment.this, view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                callbacks.onReceivedError(CustomWebFragment.this, view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                callbacks.onReceivedSslError(CustomWebFragment.this, view, handler, error);
            }
        });
        // With no address, the view stays blank until loadUrl is called.
        if (url != null) {
            webView.loadUrl(url);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        // Releases the WebView and clears showing, even if the host never called close.
        close();
        super.onDestroy();
    }
}
