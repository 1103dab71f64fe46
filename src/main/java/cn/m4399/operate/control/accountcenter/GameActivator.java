/*
 * Posts an activation code to the activation endpoint, with the device JSON and the user's state
 * when there is one. A reply whose code is 200 marks the session user as activated. Every outcome,
 * including the local check on the code, ends in one onActivationResult call.
 */
package cn.m4399.operate.control.accountcenter;

import android.text.TextUtils;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.model.UserInfo;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 游戏激活
 * 
 */
public class GameActivator {

	/**
	 * 激活
	 * 
	 * @param actionCode
	 * @param listener
	 * @return void
	 */
	public void activateGame(String actionCode,
			final ActivationListener listener) {

		// A null or empty code is rejected without any request.
		if (TextUtils.isEmpty(actionCode)) {
			listener.onActivationResult(false,
					ResourceUtils.getString("m4399_ope_activation_no_null"));
			return;
		}

		HttpClient httpClient = new HttpClient();
		RequestParams params = new RequestParams();
		params.put("device", SdkSession.getInstance().getDeviceJson());
		params.put("action_code", actionCode);

		UserInfo userInfo = SdkSession.getInstance().getUserInfo();
		if (!TextUtils.isEmpty(userInfo.getState())) {
			params.put("state", userInfo.getState());
		}

		Logger.d("activateGame params: " + params);

		httpClient.post(ApiUrls.activationUseUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						// optInt returns 0 when code is absent, so a body without it counts as a
						// failure.
						if (response != null
								&& response.optInt("code") == 200) {

							// 成功
							SdkSession.getInstance().getUserInfo()
									.setActivated(true);
							listener.onActivationResult(true,
									ResourceUtils.getString("m4399_ope_activation_activate_success"));

						} else {
							// The server's message is passed on as it is; a null body gives an
							// empty message.
							String message = response != null ? response.optString("message") : "";
							listener.onActivationResult(false, message);
						}
					}

					// Both failure overloads, for a JSON or a plain-text error body, report the
					// same localized failure text.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						listener.onActivationResult(false,
								ResourceUtils.getString("m4399_ope_activation_activate_failure"));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						listener.onActivationResult(false,
								ResourceUtils.getString("m4399_ope_activation_activate_failure"));
					}
				});
	}

	/**
	 * success is true only after a code-200 reply, when message is a localized success text;
	 * otherwise message is a localized or server text that may be empty.
	 */
	public static interface ActivationListener {
		public void onActivationResult(boolean success, String message);
	}
}
