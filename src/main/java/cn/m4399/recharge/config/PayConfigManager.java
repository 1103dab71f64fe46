/*
 * Fetches the pay configuration from the server, caches it in a PropertyStore and copies its
 * fields into this singleton. init records the mode and callback, then starts requestConfig. A
 * response holding result.pay_config goes through saveAndApply, which saves it, runs applyConfig
 * and reports onConfigLoaded; a response without it, and either failure path, goes to
 * fallbackToLocal. applyConfig preloads channel icons through AppEnvironment's ImageLoader, and
 * PayChannelList reads getPrimarySms, so AppEnvironment.init must run before init, and configs
 * must be applied before channels are loaded.
 */
package cn.m4399.recharge.config;

import android.content.Context;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.recharge.model.PayCurrency;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PropertyStore;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayConfigManager {

    private static PayConfigManager instance;

    /**
     * Set to true only after a server response is saved and applied; the local fallback leaves it
     * unchanged.
     */
    private boolean configReady;
    private PayCurrency payCurrency;
    private String helpForumsUrl;
    /**
     * Id of the only SMS channel that PayChannelList keeps; -1 when the config has no primary_sms.
     */
    private int primarySms;
    private int payOrderLifetime;

    private int iabMinVersion;
    private String iabDownloadUrl;
    private boolean shouldOptimizeSms;
    // Local cache of the configs fetched from the server.
    private PropertyStore configStore;
    // The full pay configs json object.
    private JSONObject payConfigJson;
    // When preloading, no progress dialog is shown and a failed request
    // reports an error instead of reading the local cache.
    private boolean preloading;
    /**
     * A no-op default lets the code call the callback without null checks. init replaces it only
     * with a non-null argument, so an earlier callback stays in place when null is passed.
     */
    private PayConfigCallback callback = new PayConfigCallback() {

        @Override
        public void onConfigLoaded(JSONObject configs) {
        }

        @Override
        public void onConfigError(int code, String msg) {
        }
    };
    // Progress dialog shown while fetching configs.
    private FtnnProgressDialog progressDialog;

    private PayConfigManager() {
        configReady = false;
    }

    public static PayConfigManager getInstance() {
        if (instance == null) {
            instance = new PayConfigManager();
        }

        return instance;
    }

    public void applyConfig(JSONObject configs) {
        // Stored before anything else, because preloadImages reads pay_channels from this field.
        payConfigJson = configs;
        Logger.d("%d, %s", configs.length(), configs.toString());

        // Missing currency fields give an empty name and a rate of 0.
        this.payCurrency = new PayCurrency(
                configs.optString("currency_name", ""),
                configs.optInt("currency_rate", 0));
        this.helpForumsUrl = configs.optString("help_forums_url", null);
        this.payOrderLifetime = configs.optInt("pay_order_lifetime", 48);
        this.iabMinVersion = configs.optInt("iab_available_version", -1);
        this.iabDownloadUrl = configs.optString("iab_download_url", null);
        // Any value other than 1 turns this off, and a missing key counts as 1, so the default is
        // on. Example: 0 gives false.
        this.shouldOptimizeSms = configs.optInt("switch_optimize_sms", 1) == 1;
        this.primarySms = configs.optInt("primary_sms", -1);

        Logger.d(toString());

        // Needs AppEnvironment.init to have built the image loader and options.
        preloadImages();
    }

    @Override
    public String toString() {
        return "PayConfig{" + "mPayCurrency=" + payCurrency
                + ", mHelpForumsUrl='" + helpForumsUrl + '\''
                + ", mPrimarySms=" + primarySms + ", mPayOrderLifetime="
                + payOrderLifetime + ", mIabMinVersion=" + iabMinVersion
                + ", mIabDownloadUrl='" + iabDownloadUrl + '\''
                + ", mShouldOptimizeSms=" + shouldOptimizeSms + '}';
    }

    /**
     * 获取充值货币单位信息
     *
     * @return 充值货币单位信息
     */
    public final PayCurrency getPayCurrency() {
        return payCurrency;
    }

    /**
     * 主短信代码
     *
     * @return 主短信代码
     */
    public final int getPrimarySms() {
        return primarySms;
    }

    public final int getPayOrderLifetime() {
        return payOrderLifetime;
    }

    public final boolean shouldOptimizeSms() {
        return shouldOptimizeSms;
    }

    public interface PayConfigCallback {
        void onConfigLoaded(JSONObject configs);

        void onConfigError(int errorCode, String errorMsg);
    }

    /**
     * Initialize pay configs from the server. Then, fill the values to
     * this manager. If something error, use the cached configs from local store.
     * If it is preloading, no process dialog is shown.
     *
     * @param context   Context for the progress dialog, may be null.
     * @param preloaded Init before charging if it is true.
     */
    public void init(Context context, boolean preloaded,
                     PayConfigCallback callback) {
        // Read by the HTTP callbacks and by fallbackToLocal, so it governs the request started
        // below.
        preloading = preloaded;
        if (callback != null) {
            this.callback = callback;
        }

        if (context != null) {
            // A null context keeps whatever dialog an earlier init created.
            progressDialog = new FtnnProgressDialog(context);
        }

        // Fetch pay configs from the server, and cache them. If failed, read
        // latest cached configs from local store.
        requestConfig();
    }

    private void requestConfig() {
        // Recreated on each request, and needs AppEnvironment.init to have set the app context.
        configStore = new PropertyStore(AppEnvironment.getAppContext(),
                "rec_sdk", "pay_config");

        HttpClient http = new HttpClient();
        RequestParams params = new RequestParams();
        // getDeviceInfo refreshes NETWORK_TYPE here, and it returns null if no device info was
        // ever set.
        params.put("device", AppEnvironment.getInstance().getDeviceInfo());
        params.put("imsi",
                DeviceUtils.getImsi(AppEnvironment.getAppContext()));
        params.put("phone", AppEnvironment.getPhone());
        Logger.d("preload: " + preloading + ", load rec config params: "
                + params);

        // The post is asynchronous: init returns before any handler runs, and results reach the
        // caller only through the callback.
        http.post(ApiUrls.gameConfUrl, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();

                        // A preload runs silently; the dialog appears only for interactive loads
                        // that supplied a context.
                        if (!preloading && progressDialog != null) {
                            progressDialog
                                    .show(ResourceUtils.getString("m4399_rec_on_fetching_config"));
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                        if (!preloading && progressDialog != null) {
                            // onFinish follows both success and failure, so the dialog is closed
                            // in either case.
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.d("load rec config, onSuccess: [ statusCode="
                                + statusCode + ", response=" + response + "]");

                        // Only a body containing result.pay_config counts as success; a successful
                        // status without it takes the same fallback as a failure.
                        if (response != null) {
                            JSONObject result = response
                                    .optJSONObject("result");
                            if (result != null) {
                                JSONObject resultPayConfig = result
                                        .optJSONObject("pay_config");
                                if (resultPayConfig != null) {
                                    saveAndApply(resultPayConfig);
                                    return;
                                }
                            }
                        }

                        fallbackToLocal();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        Logger.d("load rec config, onFailure: [ statusCode="
                                + statusCode + ", errorResponse="
                                + errorResponse + "]");

                        // Both failure overloads, one for a JSON error body and one for a text
                        // error body, take the same fallback.
                        fallbackToLocal();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        Logger.d("load rec config, onFailure: [ statusCode="
                                + statusCode + ", responseString="
                                + responseString + "]");

                        fallbackToLocal();
                    }
                });
    }

    private void saveAndApply(JSONObject configs) {
        // The version is stored only when it is non-empty; otherwise any earlier saved version
        // remains.
        String version = configs.optString("version");
        if (!StringUtils.isEmpty(version)) {
            saveProperty("pay_config_version", version);
        }

        // Applied before caching, so the fields and icon preloading are done before the content is
        // written and onConfigLoaded fires.
        applyConfig(configs);
        if (payConfigJson != null) {
            // The whole object is cached under pay_config_content for fallbackToLocal to read.
            saveProperty("pay_config_content", configs.toString());
        }

        configReady = true;

        // Called last, after the fields and the cache are updated.
        callback.onConfigLoaded(configs);
    }

    /**
     *
     * 预加载图标
     */
    private void preloadImages() {
        // Icons are fetched with the shared options so they land in the memory and disk caches for
        // later display; the null listener ignores each result.
        ImageLoader imageLoader = AppEnvironment.getImageLoader();
        DisplayImageOptions displayImageOptions = AppEnvironment
                .getDisplayImageOptions();

        // isNull is true for a missing key, so configs without pay_channels preload nothing.
        if (!payConfigJson.isNull("pay_channels")) {
            JSONObject channelsMap = payConfigJson
                    .optJSONObject("pay_channels");
            Iterator<String> it = channelsMap.keys();
            while (it.hasNext()) {
                // 获取key
                String key = it.next();
                JSONObject channel = channelsMap.optJSONObject(key);
                // A non-object entry ends the whole loop, so icons for keys after it are not
                // preloaded.
                if (channel == null) {
                    Logger.e("preloadImageSrc() pay_channels is null");
                    return;
                }

                imageLoader.loadImage(channel.optString("ico_url"),
                        displayImageOptions, null);
            }
        }
    }

    private void fallbackToLocal() {
        // Only interactive loads read the cache; a preload reports error 3008 at once.
        if (!preloading) {
            try {
                JSONObject response = readLocalConfig("pay_config_content");
                if (response != null) {
                    // The cached object goes only to the callback. applyConfig is not run on it,
                    // so the getters keep their current values and configReady is not set.
                    callback.onConfigLoaded(response);
                } else {
                    callback.onConfigError(
                            3008,
                            ResourceUtils.getString(
                                    "m4399_rec_result_access_rec_config_error"));
                }
            } catch (Exception e) {
                // An exception here, including one thrown by the callback, is only printed, and no
                // error callback follows.
                e.printStackTrace();
            }
        } else {
            callback.onConfigError(3008,
                    ResourceUtils
                            .getString("m4399_rec_result_access_rec_config_error"));
        }
    }

    private void saveProperty(String key, String value) {
        configStore.setProperty(key, value);
    }

    private JSONObject readLocalConfig(String key) {
        // Reads the pay_config_content entry. Returns null when nothing is cached or the text is
        // not valid JSON.
        String config = configStore.getProperty("pay_config_content", null);
        Logger.d("read local rec config: " + config);
        if (config != null) {
            try {
                return new JSONObject(config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
