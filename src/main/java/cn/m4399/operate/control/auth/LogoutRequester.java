/*
 * Logs the user out on the server, then locally. logout tells the view to show its loading state
 * and posts device and state to the OAuth logout address. Every outcome hides the loading before
 * reporting. Only a code-200 reply clears the session user, so after any failure the user stays
 * signed in locally.
 */
package cn.m4399.operate.control.auth;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Logs the signed-in account out on the server (the login security check's "log out" button),
 * then clears it locally.
 */
public class LogoutRequester {
    private HttpClient httpClient = new HttpClient();
    private LogoutView view;

    public LogoutRequester(LogoutView view) {
        this.view = view;
    }

    public void logout() {
        // Shown before the request starts, so each reply path below hides it before its result.
        view.onShow();
        RequestParams params = new RequestParams();
        params.put("device", SdkSession.getInstance().getDeviceJson());
        params.put("state", SdkSession.getInstance().getUserInfo().getState());
        httpClient.post(ApiUrls.oauthLogoutUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.d(" response: " + response);
                view.onHide();
                if (response.optInt("code") == 200) {
                    // The local logout happens only after the server confirms, which keeps the two
                    // sides in step.
                    SdkSession.getInstance().getUserInfo().logout();
                    view.onLogoutSuccess();
                } else {
                    view.onLogoutError(response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                view.onHide();
                // A failed request reports a local network-error message, not a server one.
                view.onLogoutError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                view.onHide();
                view.onLogoutError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    public void release() {
        httpClient.cancelAllRequests(true);
    }

    public interface LogoutView {
        void onShow();

        void onHide();

        void onLogoutSuccess();

        void onLogoutError(String errStr);
    }
}
