/*
 * Sends two signed POSTs for the signed-in user, both carrying the uid and state held by
 * SdkSession. One asks whether there are new messages and a pop, and the other uploads the device
 * JSON. Each request's params pass through RequestSigner.buildParams with the same URL the request
 * is posted to, because the signature covers that URL's path. Replies arrive on async JSON
 * handlers, and every handled outcome, success or failure, ends in one call to the caller's
 * callback or listener.
 */
package cn.m4399.operate.api;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.common.ActionResult;
import cn.m4399.common.BaseInitListener;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.model.PopInfo;
import cn.m4399.recharge.utils.common.Logger;

/**
 * Asks the platform whether the signed-in user has new messages and a pop waiting, and reports the
 * user's device.
 */
public class LoginCheckHelper {

    /**
     * hasNew is false and popInfo is null whenever the check fails or the server refuses it.
     */
    public interface CheckCallback {
        void onResult(boolean hasNew, PopInfo popInfo);
    }

    /**
     * Any failure counts as no new message and no pop.
     */
    public void check(final CheckCallback callback) {
        // SdkSession.init must already have run, since getUserInfo() and getGameInfo() are null
        // before it.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", SdkSession.getInstance().getUserInfo().getUid());
        params.put("state", SdkSession.getInstance().getUserInfo().getState());
        params.put("game_key", SdkSession.getInstance().getGameInfo().getGameKey());
        new HttpClient().post(ApiUrls.messageCheckUrl,
                RequestSigner.buildParams(params, ApiUrls.messageCheckUrl),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Only code 200 with a result object counts. For example, {"code":200}
                        // with no result, or {"code":500}, both end in (false, null).
                        JSONObject result = response.optInt("code") == 200
                                ? response.optJSONObject("result") : null;
                        if (result == null) {
                            Logger.debug("message check refused: %s", response);
                            callback.onResult(false, null);
                            return;
                        }
                        // A missing has_new reads as false. A pop that is absent or is not an
                        // object gives a null PopInfo.
                        JSONObject pop = result.optJSONObject("pop");
                        callback.onResult(result.optBoolean("has_new"),
                                pop == null ? null : new PopInfo(pop));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        // A transport failure or a non-JSON reply is treated like "no news", so
                        // the caller never sees an error here.
                        Logger.debug("message check failed: %d", statusCode);
                        callback.onResult(false, null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        Logger.debug("message check failed: %d", statusCode);
                        callback.onResult(false, null);
                    }
                });
    }

    /**
     * Uploads the device JSON for the current user. The listener gets the server's code, success
     * only when that code is 200, and the server's message.
     */
    public void reportDevice(final BaseInitListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", SdkSession.getInstance().getUserInfo().getUid());
        params.put("state", SdkSession.getInstance().getUserInfo().getState());
        // getDeviceJson also writes the current uid into the session's shared DeviceReport.
        params.put("device", SdkSession.getInstance().getDeviceJson());
        new HttpClient().post(ApiUrls.deviceReportUrl,
                RequestSigner.buildParams(params, ApiUrls.deviceReportUrl),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        int code = response.optInt("code");
                        listener.onResult(new ActionResult(code, code == 200,
                                response.optString("message")));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        // Any failure reports code 2 with an empty message, whatever the HTTP
                        // status was.
                        listener.onResult(new ActionResult(2, false, ""));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        listener.onResult(new ActionResult(2, false, ""));
                    }
                });
    }
}
