/*
 * Asks the platform whether the saved login still holds and gives the caller the user as a
 * snapshot. validate reads the session's user info and fails locally when it has no state.
 * Otherwise it posts state, uid, game key and device to the validate address. On the HTTP client's
 * callback, a code-200 reply with a result object counts as success. With refresh set, that same
 * session object is updated in place before the snapshot is taken.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Checks the saved login with the platform; the platform answers the user's current info.
 */
public class UserValidator {

    /**
     * @param refresh whether the platform's answer replaces the saved user info
     */
    public void validate(Context context, final boolean refresh, final Callback callback) {
        final UserInfo userInfo = SdkSession.getInstance().getUserInfo();
        // An empty state means no login is saved, so the caller gets code -1 and no request is
        // sent.
        if (StringUtils.isEmpty(userInfo.getState())) {
            callback.onFailure(-1, ResourceUtils.getString("m4399_ope_validate_no_login"), "");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("state", userInfo.getState());
        params.put("uid", userInfo.getUid());
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("device", SdkSession.getInstance().getDeviceJson());
        new HttpClient().post(ApiUrls.userValidateUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject reply) {
                super.onSuccess(statusCode, headers, reply);
                JSONObject user = reply.optJSONObject("result");
                // A reply without a code reads as 0 and also fails; the caller then receives that
                // 0 with the server's message and render text.
                if (reply.optInt("code") != 200 || user == null) {
                    Logger.debug("Validate user failed: %s", reply);
                    callback.onFailure(reply.optInt("code"), reply.optString("message"),
                            reply.optString("render"));
                    return;
                }
                // Without refresh the snapshot still comes from the saved info, so success only
                // confirms that the login is good.
                if (refresh) {
                    userInfo.refreshFromJson(user);
                }
                callback.onSuccess(userInfo.toUserSnapshot());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Transport failures carry the HTTP status and the error's text; String.valueOf
                // turns a null error into "null" rather than throwing.
                callback.onFailure(statusCode, String.valueOf(throwable), "");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable error) {
                super.onFailure(statusCode, headers, responseString, error);
                callback.onFailure(statusCode, String.valueOf(error), "");
            }
        });
    }

    public interface Callback {
        void onSuccess(User user);

        /**
         * @param render the platform's page text for the failure, if any
         */
        void onFailure(int code, String message, String render);
    }
}
