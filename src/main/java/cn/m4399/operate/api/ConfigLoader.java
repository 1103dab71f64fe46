/*
 * Posts the game key, channel and device to the SDK config address and reports through
 * ConfigCallback. A good reply (code 200 with a "result" object) is saved in the session under
 * SDK_CONFIG, its "game" part loads the session's game info, and the callback gets the whole
 * object. Any failure, whether network or a bad reply, goes to onLoadFailed, which can fall back
 * to the saved copy when the caller allows it.
 */
package cn.m4399.operate.api;

import android.content.Context;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.Logger;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the game's SDK config from the platform: the game info goes into the session's
 * SdkConfig, and the whole config ("game", "operate_config", "pay_config") to the callback.
 */
public class ConfigLoader {
    /**
     * Session property holding the text of the last good config, read back by onLoadFailed.
     */
    private static final String KEY_CACHE = "SDK_CONFIG";

    private final Context context;

    public ConfigLoader(Context context) {
        this.context = context;
    }

    /**
     * @param useCache when the request fails, use the config saved by the last successful load
     */
    public void load(final boolean useCache, final ConfigCallback callback) {
        RequestParams params = new RequestParams();
        // Read from OperateCenter's config, so setConfig must come before load.
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("channel", SdkSession.getInstance().getGameInfo().getChannelId());
        params.put("device", SdkSession.getInstance().getDeviceJson());
        new HttpClient().post(ApiUrls.sdkConfigUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject reply) {
                super.onSuccess(statusCode, headers, reply);
                JSONObject config = reply.optJSONObject("result");
                // A refused reply and a missing result count as failure, like a network error.
                if (reply.optInt("code") != 200 || config == null) {
                    Logger.error("Load sdk config failed: %s", reply);
                    onLoadFailed(useCache, callback);
                    return;
                }
                // Saved before apply, so the cache holds this config even if the callback throws.
                SdkSession.getInstance().setProperty(KEY_CACHE, config.toString());
                apply(config, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onLoadFailed(useCache, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable error) {
                super.onFailure(statusCode, headers, responseString, error);
                onLoadFailed(useCache, callback);
            }
        });
    }

    private void onLoadFailed(boolean useCache, ConfigCallback callback) {
        String cached = SdkSession.getInstance().get(KEY_CACHE, "");
        // Example: useCache false, or nothing saved yet, goes straight to onFailed.
        if (useCache && cached.length() > 0) {
            try {
                apply(new JSONObject(cached), callback);
                return;
            } catch (JSONException e) {
                Logger.error("Cached sdk config unreadable: %s", e.getMessage());
            }
        }
        callback.onFailed();
    }

    private void apply(JSONObject config, ConfigCallback callback) {
        JSONObject game = config.optJSONObject("game");
        // Without a "game" object the game info keeps its old values, but the callback still gets
        // the config.
        if (game != null) {
            SdkSession.getInstance().getGameInfo().fromJson(game);
        }
        callback.onLoaded(config);
    }

    /**
     * Each path above calls exactly one of these two methods.
     */
    public interface ConfigCallback {
        void onLoaded(JSONObject config);

        void onFailed();
    }
}
