/*
 * Lets a web page hand its response text to checkResponse. When that text parses as JSON with both
 * error and error_description, the description goes to the listener set through setListener.
 */
package cn.m4399.operate.control.accountcenter;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户中心js回调的方法
 * 
 */
public class AccountJsHandler {
	private AccountErrorListener listener;
	
	/**
	 * 检查网页返回内容中的错误信息
	 */
	@JavascriptInterface
	@SuppressLint("DefaultLocale")
	public void checkResponse(String response) {

		if (response != null) {

			JSONObject json = null;
			// The text is lowercased before parsing, so key names match in any case, and the
			// description passed on is lowercase too.
			response = response.toLowerCase();

			try {
				// Text that is not JSON leaves json null, and nothing is reported.
				json = new JSONObject(response);
			} catch (JSONException e) {
			}

			try {
				if (json != null) {
					if (json.has("error") && json.has("error_description")) {
						listener.onLoginMessage(json
								.getString("error_description"));
						String errorDescription = json.getString("error_description");
						listener.onLoginFailed(errorDescription);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setListener(AccountErrorListener listener) {
		this.listener = listener;
	}
}
