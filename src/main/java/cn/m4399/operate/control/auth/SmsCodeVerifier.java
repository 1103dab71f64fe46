/*
 * Checks an SMS code against a phone number on the server. verifySmsCode shows the listener's
 * loading state and posts the code, the phone number and the device JSON. Each response handler
 * then calls onSmsVerified or onSmsError, followed by hideLoading. release cancels pending
 * requests and shuts down the client's connection manager.
 */
package cn.m4399.operate.control.auth;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 短信验证码验证，依赖手机号
 * 
 */
public class SmsCodeVerifier {
	private HttpClient httpClient;
	private SmsVerifyListener listener;

	
	public SmsCodeVerifier(SmsVerifyListener listener) {
		this.httpClient = new HttpClient();
		this.listener = listener;
	}
	
	/**
	 * 短信验证
	 * 
	 * @param smsCode 短信验证码
	 * @param smsPhone 手机号码
	 */
	public void verifySmsCode(String smsCode, String smsPhone) {
		
		// Called before the request goes out, so each verifySmsCode call is paired with one
		// hideLoading from whichever handler answers.
		listener.showLoading();
		
		RequestParams params = new RequestParams();
		params.put("sms_code", smsCode);
		params.put("phone", smsPhone);
		params.put("device", SdkSession.getInstance().getDeviceJson());

		Logger.d(" params: " + params);

		httpClient.post(ApiUrls.doSmPhoneValidateUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						Logger.d(" response: " + response);

						// Any code other than 200, including 0 when code is missing, is reported
						// as a wrong phone number or code instead of passing on the server's
						// message.
						int retCode = response.optInt("code");
						if (retCode == 200) {
							// 成功
							listener.onSmsVerified();
						} else{
							listener.onSmsError(ResourceUtils.getString("m4399_ope_verify_phone_and_sms_error_text"));
						}
						// Runs after the result callback, so the listener learns the outcome
						// before the loading state is hidden.
						listener.hideLoading();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						
						Logger.d(" errorResponse: " + errorResponse);
						// Network failures get the network error text instead.
						listener.onSmsError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
						listener.hideLoading();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);

						Logger.d(" responseString: " + responseString);

						listener.onSmsError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
						listener.hideLoading();
					}
				});
	}

	
	/**
	 * 取消请求并释放网络资源
	 */
	public void release() {
		
		// Passing true interrupts requests that are already running, before the connection manager
		// is shut down.
		httpClient.cancelAllRequests(true);
		
		httpClient.getHttpClient().getConnectionManager().shutdown();
	}
	
	
	/**
	 * 短信手机验证结果
	 * 
	 */
	public static interface SmsVerifyListener {
		
		/**
		 * 验证成功
		 */
		public void onSmsVerified();
		
		/**
		 * 验证失败
		 * @param tip
		 */
		public void onSmsError(String tip);
		
		/**
		 * 显示加载动画
		 */
		public void showLoading();
		
		/**
		 * 隐藏加载动画
		 */
		public void hideLoading();
	}
}
