/*
 * Builds parameter maps from the session's user, game and device, signs them with RequestSigner
 * and posts them with HttpClient. The JSON handler turns every ending into one ActionResult for
 * the callback: a body code of 200 gives code 0 with the body's "result", any other body code
 * gives 1 with the platform's message, and a failed request goes through onError to 5 or 2.
 * Callers pick buildBaseParams or buildFullParams, add their own fields, then call post.
 */
package cn.m4399.operate.api;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import cn.m4399.common.ActionResult;
import cn.m4399.common.http.HttpClient;
import cn.m4399.recharge.utils.common.Logger;

/**
 * A signed request for the user centre's pages. The callback gets code 0 with the response's
 * result as data, 5 on a timeout, 2 when the request could not be made, 1 when the platform
 * refused it.
 */
public class ApiRequest {

    public interface ResultCallback {
        void onResult(ActionResult result);
    }

    private final Context context;
    private final ResultCallback callback;

    public ApiRequest(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The user and the game.
     */
    public Map<String, String> buildBaseParams() {
        Map<String, String> params = new HashMap<String, String>();
        // uid and state come from the session's current user, so these parameters only name a user
        // once one is signed in.
        params.put("uid", SdkSession.getInstance().getUserInfo().getUid());
        params.put("state", SdkSession.getInstance().getUserInfo().getState());
        params.put("game_key", SdkSession.getInstance().getGameInfo().getGameKey());
        return params;
    }

    /**
     * The user, the game and the device.
     */
    public Map<String, String> buildFullParams() {
        // Starts from the base map, so the two builders differ only by the "device" entry.
        Map<String, String> params = buildBaseParams();
        params.put("device", SdkSession.getInstance().getDeviceJson());
        return params;
    }

    public void post(String url, Map<String, String> params) {
        Logger.debug("ApiRequest: %s", url);
        // The params and the URL both go to RequestSigner.buildParams, and its output is what is
        // posted.
        new HttpClient().post(context, url, RequestSigner.buildParams(params, url),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // A reply without a code reads as 0 and fails; a missing "result" gives
                        // success with null data.
                        if (response.optInt("code") == 200) {
                            callback.onResult(new ActionResult(0, true,
                                    response.optString("message"), response.optJSONObject("result")));
                        } else {
                            callback.onResult(new ActionResult(1, false, response.optString("message")));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        // Both failure forms, text body or JSON body, end in onError, so the
                        // callback never sees the body.
                        onError(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        onError(throwable);
                    }
                });
    }

    private void onError(Throwable throwable) {
        Logger.debug("ApiRequest failed: %s", throwable);
        // Example: a connect timeout gives code 5, a refused connection code 2; both carry an
        // empty message.
        boolean timeout = throwable instanceof SocketTimeoutException
                || throwable instanceof ConnectTimeoutException;
        callback.onResult(new ActionResult(timeout ? 5 : 2, false, ""));
    }
}
