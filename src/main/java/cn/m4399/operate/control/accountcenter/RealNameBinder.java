/*
 * Binds a real name and an ID number to the logged-in user. The name is checked locally, then
 * posted with the trimmed ID number, the device JSON, the user's state and a top_bar flag. A
 * code-200 reply copies the returned ID check flag and card state into the session user when the
 * reply has them, and reports success with an empty message. All other outcomes report false with
 * a message.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 绑定身份证号码的控制类
 * 
 */
public class RealNameBinder {

	/**
	 * 绑定身份证
	 * 
	 * @param realName
	 * @param idSerial
	 * @param listener
	 * @return void
	 */
	public void bindIdCard(String realName, String idSerial, 
			final RealNameListener listener) {
		
		// The whole untrimmed name must be one or more characters from the range U+4E00 to U+9FA5,
		// so a leading space, a digit or a Latin letter fails before any request is made.
		if(!StringUtils.matches("[\u4e00-\u9fa5]+", realName)){
			listener.onBindResult(false, ResourceUtils.getString("m4399_ope_bind_id_real_name_limit_chinese"));
			return;
		}
		
		HttpClient httpClient = new HttpClient();
		RequestParams params = new RequestParams();
		params.put("device", SdkSession.getInstance().getDeviceJson());
		params.put("state", SdkSession.getInstance().getUserInfo()
				.getState());
		// Both values are trimmed before sending, so idSerial must not be null.
		params.put("real_name", realName.trim());
		params.put("id_serial", idSerial.trim());
		params.put("top_bar", true);

		Logger.d("bindId params: " + params);

		httpClient.post(ApiUrls.realnameUrl, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						if (response != null
								&& response.optInt("code") == 200) {

							// A reply without result.id_info still counts as success and leaves
							// the session values unchanged.
							if (response.optJSONObject("result") != null
									&& response.optJSONObject("result")
											.optJSONObject("id_info") != null) {

								// Missing keys read as false and 0 through optBoolean and optInt.
								boolean idChecked = response
										.optJSONObject("result")
										.optJSONObject("id_info")
										.optBoolean("id_checked");
								int idState = response
										.optJSONObject("result")
										.optJSONObject("id_info")
										.optInt("idcard_state");

								// 记录新的值
								SdkSession.getInstance().getUserInfo()
										.setIdChecked(idChecked);
								SdkSession.getInstance().getUserInfo()
										.setIdCardState(idState);
							}

							listener.onBindResult(true, "");

						} else {
							String message = response != null ? response.optString("message") : "";
							listener.onBindResult(false, message);
						}
					}

					// Both failure overloads report the same localized failure text.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						listener.onBindResult(
								false,
								ResourceUtils.getString("m4399_ope_id_bind_failure"));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						listener.onBindResult(
								false,
								ResourceUtils.getString("m4399_ope_id_bind_failure"));
					}
				});
	}

	public interface RealNameListener {
		public void onBindResult(boolean success, String errorMsg);
	}
}
