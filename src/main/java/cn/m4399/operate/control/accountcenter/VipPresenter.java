/*
 * Backs the VIP prompt page with two actions: one opens the contact-service dialog, the other
 * posts device and state to the VIP confirm address so the prompt is not shown again. A code-200
 * reply marks the session user as told before the callback runs, so the caller already sees the
 * new state. Every other outcome reports false with a message.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.widget.ContactServiceDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * VIP 提示页面的操作：联系专属客服，下次不再提示
 */
public class VipPresenter {

    public void openContactClient(Activity activity) {
        new ContactServiceDialog(activity).show();
    }

    /**
     * Tells the server not to prompt again; from then on the user counts as a VIP already told.
     */
    public void confirm(final Callback callback) {
        RequestParams params = new RequestParams();
        params.put("device", SdkSession.getInstance().getDeviceJson());
        params.put("state", SdkSession.getInstance().getUserInfo().getState());
        new HttpClient().post(ApiUrls.vipConfirmUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only code 200 changes local state; other codes leave the VIP state as it was and
                // pass on the server's message.
                if (response.optInt("code") == 200) {
                    SdkSession.getInstance().getUserInfo().setVipState(1);
                    callback.onResult(true, response.optString("message"));
                } else {
                    callback.onResult(false, response.optString("message"));
                }
            }

            // Both failure overloads ignore any error body and give the same local failure
            // message.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onResult(false, ResourceUtils.getString("m4399_ope_vip_confirm_failure"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onResult(false, ResourceUtils.getString("m4399_ope_vip_confirm_failure"));
            }
        });
    }

    public interface Callback {
        void onResult(boolean success, String message);
    }
}
