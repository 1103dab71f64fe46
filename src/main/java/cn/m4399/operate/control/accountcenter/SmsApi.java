/*
 * Drives phone binding. bindPhone opens CommonActivity on the bind page and keeps the game's
 * listener, and the page then uses fetchPicCode, requestSmsCode and submit. Each of these posts
 * the device JSON and state to its own URL. requestSmsCode sends back the picture-code id stored
 * by fetchPicCode, so one instance must serve both calls. A successful submit marks the user bound
 * and reports BIND_SUCCESS. release cancels every request and reports BIND_CANCELLED only if the
 * listener is still held. checkBindPhoneState stands apart and reports the bound state with the
 * number.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.activity.CommonActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 手机绑定：图形验证码、短信验证码、提交绑定，以及查询绑定状态
 */
public class SmsApi {
    /** onPhoneBindResult: the phone is bound now; the user left the screen without binding. */
    public static final int BIND_SUCCESS = 1;
    public static final int BIND_CANCELLED = -1;
    /** onCheckPhoneBindState when the request itself failed. */
    public static final int NETWORK_ERROR = -2;

    // Shared by every instance: the screen builds its own SmsApi, while the game's listener comes
    // through the one AccountCenter holds.
    private static HttpClient httpClient = new HttpClient();
    /**
     * Cleared each time it is told, so the game hears one result per bindPhone call.
     */
    private static OperateCenter.OnPhoneBindResultListener bindListener;

    // The id of the picture code on show, sent along with the code the user read from it.
    private String picCodeId = "";

    /**
     * Opens the phone-binding screen; the result reaches the listener when it binds or is
     * cancelled.
     */
    public void bindPhone(Context context, OperateCenter.OnPhoneBindResultListener listener) {
        // A second bindPhone replaces the earlier listener without telling it.
        bindListener = listener;
        Intent intent = new Intent(context, CommonActivity.class);
        // 3: PhoneBindFragment. Back is held so that only "cancel" or a bind closes the screen.
        intent.putExtra("fragment_type", 3);
        intent.putExtra("is_ban_close", true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Reports 1 (bound, with the number) or 0 (not bound); otherwise the server's code and message.
     */
    public void checkBindPhoneState(final OperateCenter.OnCheckPhoneBindStateListener listener) {
        // Posts baseParams as they are, with no time or sign field added.
        httpClient.post(ApiUrls.phoneBindStateUrl, baseParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.d("checkBindPhoneState response: " + response);
                if (response.optInt("code") == 200) {
                    JSONObject result = response.optJSONObject("result");
                    // A missing phone_bound reads as 0. The value is stored on the session user
                    // before the listener hears it; for example, phone_bound 1 reports (1,
                    // result's phone).
                    int bound = result.optInt("phone_bound", 0);
                    SdkSession.getInstance().getUserInfo().setPhoneBound(bound);
                    listener.onCheckPhoneBindState(bound, bound == 1 ? result.optString("phone")
                            : ResourceUtils.getString("m4399_ope_usercenter_no_bind"));
                } else {
                    // Any other server code is passed on with its message, so listeners can see
                    // codes other than 0, 1 and -2.
                    listener.onCheckPhoneBindState(response.optInt("code"), response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Both failure forms report NETWORK_ERROR with the same text.
                listener.onCheckPhoneBindState(NETWORK_ERROR, ResourceUtils.getString("m4399_ope_bind_phone_network_error"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                listener.onCheckPhoneBindState(NETWORK_ERROR, ResourceUtils.getString("m4399_ope_bind_phone_network_error"));
            }
        });
    }

    /**
     * 获取图形验证码
     */
    public void fetchPicCode(final PicCodeCallback callback) {
        httpClient.post(ApiUrls.phonePicCodeUrl, baseParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("code") == 200) {
                    JSONObject result = response.optJSONObject("result");
                    // Kept on this instance for requestSmsCode; each new picture replaces the id.
                    picCodeId = result.optString("captcha_id");
                    // The image field is Base64 text, decoded to bytes and then to a Bitmap.
                    byte[] image = Base64.decode(result.optString("image"), Base64.DEFAULT);
                    callback.onResult(true, BitmapFactory.decodeByteArray(image, 0, image.length), "");
                } else {
                    callback.onResult(false, null, response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onResult(false, null, ResourceUtils.getString("m4399_ope_bind_phone_network_error"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onResult(false, null, ResourceUtils.getString("m4399_ope_bind_phone_network_error"));
            }
        });
    }

    /**
     * Overrides the stored id. Before any picture arrives, the id is the empty string.
     */
    public void setPicCodeId(String picCodeId) {
        this.picCodeId = picCodeId;
    }

    /**
     * 请求短信验证码
     *
     * @param phone   手机号
     * @param captcha 用户输入的图形验证码
     */
    public void requestSmsCode(String phone, String captcha, final SmsCallback callback) {
        RequestParams params = baseParams();
        params.put("phone", phone);
        // Sends whichever id fetchPicCode or setPicCodeId stored last.
        params.put("captcha_id", picCodeId);
        params.put("captcha", captcha);
        httpClient.post(ApiUrls.phoneSmsCodeUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Success means code 200, and the server's message goes to the callback either
                // way.
                callback.onResult(response.optInt("code") == 200, response.optString("message"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onResult(false, ResourceUtils.getString("m4399_ope_bind_phone_network_error"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onResult(false, ResourceUtils.getString("m4399_ope_bind_phone_network_error"));
            }
        });
    }

    /**
     * 提交绑定；成功后通知游戏
     */
    public void submit(String phone, String smsCode, final Callback callback) {
        RequestParams params = baseParams();
        params.put("phone", phone);
        params.put("sms_code", smsCode);
        httpClient.post(ApiUrls.phoneBindUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("code") == 200) {
                    // Marks the session user bound before anyone is told, so code reading UserInfo
                    // sees the bind at once.
                    SdkSession.getInstance().getUserInfo().setPhoneBound(1);
                    String message = ResourceUtils.getString("m4399_ope_usercenter_action_bind_phone_success");
                    // The page hears first, then the game's listener, which is dropped so a later
                    // release does not also report a cancel.
                    callback.onSubmitted(true, message);
                    if (bindListener != null) {
                        bindListener.onPhoneBindResult(BIND_SUCCESS, message);
                        bindListener = null;
                    }
                } else {
                    // A refusal keeps bindListener, so the user can retry, and leaving still
                    // reports a cancel through release.
                    callback.onSubmitted(false, response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onSubmitted(false, ResourceUtils.getString("m4399_ope_bind_phone_network_error"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onSubmitted(false, ResourceUtils.getString("m4399_ope_bind_phone_network_error"));
            }
        });
    }

    /**
     * Cancels the requests under way; a bind still pending is reported to the game as cancelled.
     */
    public static void release() {
        // The client is static, so this cancels requests started by every instance; true lets
        // running requests be interrupted.
        httpClient.cancelAllRequests(true);
        // Only a listener still held is told; after a successful submit it is already null.
        if (bindListener != null) {
            bindListener.onPhoneBindResult(BIND_CANCELLED, ResourceUtils.getString("m4399_ope_bind_phone_cancelled"));
            bindListener = null;
        }
    }

    /**
     * Each call builds a fresh object holding the current user's device JSON and state, and
     * callers add their own fields to it.
     */
    private RequestParams baseParams() {
        RequestParams params = new RequestParams();
        params.put("device", SdkSession.getInstance().getDeviceJson());
        params.put("state", SdkSession.getInstance().getUserInfo().getState());
        return params;
    }

    public interface Callback {
        /**
         * On failure, message is either the server's text or the network-error string.
         */
        void onSubmitted(boolean success, String message);
    }

    public interface PicCodeCallback {
        /**
         * bitmap is null whenever result is false.
         */
        void onResult(boolean result, Bitmap bitmap, String msg);
    }

    public interface SmsCallback {
        void onResult(boolean success, String reason);
    }
}
