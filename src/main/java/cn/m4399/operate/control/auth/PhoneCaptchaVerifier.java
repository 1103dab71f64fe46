/*
 * Drives the image-captcha step that comes before an SMS is sent. loadCaptcha fetches a captcha,
 * keeps its captcha_id and decodes the Base64 image into a Bitmap. requestSmsCode then sends the
 * typed code with that id and the phone number, so it depends on an earlier successful load. One
 * HttpClient serves both calls until release cancels its requests and shuts down its connection
 * manager. Every outcome reaches the PhoneCaptchaListener given to the constructor, whose error
 * methods receive text to show.
 */
package cn.m4399.operate.control.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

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
 * 图形验证码，请求和验证
 */
public class PhoneCaptchaVerifier {
	private HttpClient httpClient;
	private PhoneCaptchaListener listener;
	/**
	 * Set only by a successful loadCaptcha and overwritten by each later load, so an SMS request
	 * always pairs with the most recent image; it stays null until the first load succeeds.
	 */
	private String captchaId;
	
	public PhoneCaptchaVerifier(PhoneCaptchaListener listener) {
		this.httpClient = new HttpClient();
		this.listener = listener;
	}
	
	/**
	 * 请求短信验证码
	 * 
	 * @param imageCode
	 *            图形验证码
	 * @param smsPhone
	 *            手机号码
	 */
	public void requestSmsCode(String imageCode, String smsPhone) {

		// An empty code yields onError with an empty tip, and no request is sent.
		if (imageCode == null || imageCode.isEmpty()) {
			listener.onError("");
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("device", SdkSession.getInstance().getDeviceJson());
		// 设置基本参数
		params.put("captcha_id", captchaId);
		params.put("captcha_code", imageCode);
		params.put("phone", smsPhone);

		Logger.d(" params: " + params);
		httpClient.post(ApiUrls.smPhoneSmsUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						Logger.d(" response: " + response);

						// Code 200 means the SMS request was accepted, and 10211 that the phone
						// number was rejected; any other code, including 0 when code is missing,
						// gives onError with an empty tip.
						int retCode = response.optInt("code");
						if (retCode == 200) {
							// 成功
							listener.onVerified();
							
						} else if (retCode == 10211){
							// 电话号码错误
							listener.onPhoneError(ResourceUtils.getString("m4399_ope_verify_sms_phone_number_err_text"));
						} else {
							// 失败
							listener.onError("");
						}
					}

					// Both network failure overloads give the same localized network error tip.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);

						Logger.d(" onFailure: " + responseString
								+ " , headers");
						listener.onError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);

						listener.onError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
					}
				});
	}

	
	/**
	 * 获取 图形验证码
	 */
	public void loadCaptcha() {

		RequestParams params = new RequestParams();
		
		// 设置基本参数
		params.put("device", SdkSession.getInstance()
				.getDeviceJson());
		
		UserInfo userInfo = SdkSession.getInstance().getUserInfo();
		// state is sent only when the user has a non-empty one.
		if (!TextUtils.isEmpty(userInfo.getState())) {
			params.put("state", userInfo.getState());
		}
		
		Logger.d(" params: " + params);
		httpClient.post(ApiUrls.oauthCaptchaUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						
						Logger.d(" response: " + response);
						
						int retCode = response.optInt("code");
						if (retCode == 200) {
							
							JSONObject result = response
									.optJSONObject("result");
							
							// 记录
							captchaId = result
									.optString("captcha_id");
							String imageBase64 = result
									.optString("image");
							Logger.e(imageBase64);
							// BitmapFactory.decodeByteArray returns null when the decoded bytes
							// are not an image, and that null is passed on to onCaptchaLoaded.
							byte[] imageBuffer = Base64.decode(
									imageBase64, Base64.DEFAULT);
							Bitmap bm = BitmapFactory.decodeByteArray(
									imageBuffer, 0, imageBuffer.length);
							
							// 成功
							listener.onCaptchaLoaded(bm);
							
						} else {
							
							// 图片获取失败
							String message = response.optString("message");
							// The server's message becomes the tip shown for a failed load.
							listener.onCaptchaError(message);
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);

						Logger.d(" responseString: " + responseString);
						
						// 显示验证码加载失败
						listener.onCaptchaError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// 显示验证码加载失败
						listener.onCaptchaError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
					}
				});
	}
	
	/**
	 * 取消请求并释放网络资源
	 */
	public void release() {
		// Passing true interrupts requests that are already running; after the shutdown, further
		// calls on this instance have no working connection manager.
		httpClient.cancelAllRequests(true);
		httpClient.getHttpClient().getConnectionManager().shutdown();
	}
	
	/**
	 * 图形验证码与短信请求的结果回调，<br>
	 * 错误回调方法中的字符串为提示信息
	 *
	 */
	public static interface PhoneCaptchaListener {
		/**
		 * Called only for a code-200 reply to requestSmsCode.
		 */
		void onVerified();
		void onError(String tip);
		void onCaptchaLoaded(Bitmap img);
		void onCaptchaError(String tip);
		/**
		 * Called only for reply code 10211 from requestSmsCode.
		 */
		void onPhoneError(String tip);
	}
}
