package cn.m4399.recharge.control.request;

import cn.m4399.operate.api.ApiUrls;
import cn.m4399.recharge.config.RequestTask;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Creates an order; the result holds the pay page "url", which carries "order=<id>&".
 */
public class PayRequest extends RequestTask.Request<String> {

    public PayRequest(RequestParams params) {
        super(params);
    }

    @Override
    protected String getUrl() {
        return ApiUrls.payOrderUrl;
    }

    @Override
    protected String parse(JSONObject result) {
        // An absent "url" yields "" rather than null, so callers must check for an empty address.
        return result.optString("url");
    }
}
