/*
 * Receives the login page's reply through parseLoginResponse and turns it into a login result.
 * Codes 100 and 101 with a result object fill the session's UserInfo and report success with
 * result 16 through LoginResultHandler. Any other parsed reply reports failure with 17, after
 * forwarding an error description when the reply has one. setListener supplies the context and the
 * error listener, and setUrl supplies the URLs copied into the user for code 101, so both should
 * be called before the page responds.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.text.Html;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录成功回调
 * 
 */
public class LoginUrlHandler {
	
	private Context mContext;
	private LoginErrorListener listener = null;
	private String loginUrl;
	private String backupUrl;

	public void setListener(LoginErrorListener listener, Context context) {
		this.listener = listener;
		mContext = context;
	}
	
	public void setUrl(String loginUrl, String backupUrl) {
		this.loginUrl = loginUrl;
		this.backupUrl = backupUrl;
	}

	/**
	 * 登录成功执行的回调，该方法被webview载入完成后回调执行
	 * 
	 * @param json
	 *            -响应内容
	 */
	@JavascriptInterface
	public void parseLoginResponse(String json) {

		Logger.d("parseLoginResponse: " + json);

		if (json != null) {

			JSONObject reply = null;
			try {
				reply = new JSONObject(json);
				if (reply != null) {
					
					// optString yields an empty string for a missing code, which matches neither
					// 100 nor 101.
					String code = reply.optString("code");
					JSONObject result = reply.optJSONObject("result");

					// 登录返回
					if (code.equals("100") || code.equals("101")) {
						if (result != null) {

							UserInfo userInfo = null;
							if (SdkSession.getInstance().getUserInfo() == null) {
								userInfo = new UserInfo();
							} else {
								userInfo = SdkSession.getInstance().getUserInfo(); 
							}
							// Stored back even when it is already the session's object, so a new
							// UserInfo becomes the session user before it is filled.
							SdkSession.getInstance().setUserInfo(userInfo);
							
							// 传入安全登录信息
							if (code.equals("101")) {
								if (result.optJSONObject("user") != null) {
									userInfo
											.fromJson(result
													.getJSONObject("user"));
									int type = result.optInt("type",
											-1);
									// Html.fromHtml undoes HTML escaping in the URL, so &amp; in
									// the reply becomes &.
									String url = Html.fromHtml(
											result.optString("url", ""))
											.toString();
									userInfo.setLoginValidateType(type);
									userInfo.setLoginValidateUrl(url);
									// The login and backup URLs are kept so that the validation step
									// can reopen the login page.
									userInfo.setLoginUrl(loginUrl);
									userInfo.setLoginBackupUrl(backupUrl);
								}
							} else {
								// Code 100 reads the whole result object, while 101 reads only its
								// user object plus the validation fields.
								userInfo.saveFromJson(result);
							}

							notifyLoginResult(true, 16, userInfo);
							return;
						}
					}
					
					// 某些情况下会返回登录失败信息
					if (reply.has("error") && reply.has("error_description"))
                    try {
                          String errorDescription = reply.getString("error_description");
                          listener.onLoginFailed(errorDescription);
                    } catch (JSONException e) {
                          e.printStackTrace();
                    }
				}
			} catch (JSONException e) {
				// Malformed JSON returns here without any result notification.
				return;
			}

			notifyLoginResult(false, 17, null);
		}
	}

	/**
	 * 登录结果统一处理
	 * 
	 * @param success
	 *            - 登录成功或取消登录标识
	 * @param result
	 *            - 登录结果
	 * @param userInfo
	 *            - 用户信息
	 */
	private void notifyLoginResult(boolean success, int result, UserInfo userInfo) {
		
		LoginResultHandler.notifyLoginResult(success, result, userInfo, mContext);
	}
}
