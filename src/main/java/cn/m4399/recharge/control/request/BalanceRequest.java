/*
 * Supplies RequestTask with the youbi balance address and a parser that keeps only the reply's
 * "balance" text, which becomes the request's String result.
 */
package cn.m4399.recharge.control.request;

import cn.m4399.operate.api.ApiUrls;
import cn.m4399.recharge.config.RequestTask;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Youbi balance of a user; the result holds "balance", e.g. "120.00".
 */
public class BalanceRequest extends RequestTask.Request<String> {

    public BalanceRequest(RequestParams params) {
        super(params);
    }

    @Override
    protected String getUrl() {
        return ApiUrls.youbiBalanceUrl;
    }

    @Override
    protected String parse(JSONObject result) {
        // optString gives "" when the reply has no "balance" key, so a caller gets an empty string
        // rather than null.
        return result.optString("balance");
    }
}
