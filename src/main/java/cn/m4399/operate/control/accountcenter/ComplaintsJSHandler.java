/*
 * Forwards the page's onCommitSuccess call to the callback given to setListener, which must be set
 * before the page calls in, since it is used without a check.
 */
package cn.m4399.operate.control.accountcenter;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

/**
 * 工单提交结果回调
 * 
 */
public class ComplaintsJSHandler {
	private ComplaintsCallback listener;
	
	/**
	 * 工单提交成功时由网页调用
	 */
	@JavascriptInterface
	@SuppressLint("DefaultLocale")
	public void onCommitSuccess() {
		listener.onCommitSuccess();
	}
	
	public void setListener(ComplaintsCallback listener) {
		this.listener = listener;
	}
}
