/*
 * Wraps a WebView in a dialog that appears only after the page has loaded. The constructor starts
 * loading and prepares the builder, showDialog sizes and creates the dialog, and onPageFinished
 * attaches the WebView and shows the dialog. Because the dialog is shown only if it already exists
 * when loading finishes, showDialog has to run before the page is done. Any navigation inside the
 * page is sent to an outside viewer.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 加载网页内容的对话框，页面加载完成后显示
 */
public class WebPageDialog {

	/**
	 * 在初始化进行具体赋值
	 */
	private Context mContext = null;
	
	private BaseDialog.Builder dialogBuilder = null;
	private BaseDialog dialog = null;
	
	/**
	 * 生成这个类时在构造初始化赋值
	 */
	private WebView webView = null;
	private LinearLayout container = null;

	public WebPageDialog(Context context, String title, String address, boolean isCancelable) {

		this.mContext = context;

		container = (LinearLayout) LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_contain_web_page"), null);
		webView = new WebView(mContext);

		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		WebSettings webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// A cached copy of a resource is used whenever one exists, even if it has expired; the
		// network is used only when nothing is cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		webView.loadUrl("http://" + address);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The WebView is added only once the page has finished, so an empty dialog never
				// shows. onPageFinished can run more than once; the view is added the first time
				// only, since adding it again would throw.
				if (null != container) {
					if (null != webView && webView.getParent() == null) {
						container.addView(webView);
					}
				}

				if (null != dialog) {
					dialog.show();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is handed to an ACTION_VIEW intent, and returning true keeps
				// the WebView on the current page.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mContext.startActivity(intent);
				return true;
			}

		});
		
		dialogBuilder = new BaseDialog.Builder(context);
		dialogBuilder.setTitle(title, isCancelable)
					 .setCancelable(isCancelable).setContentView(container);
	}

	/**
	 * 显示对话框
	 */
	public void showDialog() {
		//宽度取页面宽度， 高度不指定
		int pageWidth = OperateCenter.getInstance().getConfig().getAppContext().getResources().getDimensionPixelSize(ResourceUtils.getDimenId("m4399_rec_page_width", "dimen"));
		// The height is WRAP_CONTENT, so it follows the content.
		dialogBuilder.setDialogSize(new Pair<Integer, Integer>(pageWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// This only creates the dialog; showing it happens in onPageFinished.
		dialog= dialogBuilder.create();
	}
}
