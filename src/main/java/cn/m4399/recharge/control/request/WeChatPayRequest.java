package cn.m4399.recharge.control.request;

import cn.m4399.operate.api.ApiUrls;
import cn.m4399.recharge.config.RequestTask;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Creates a WeChat order; the result holds "order" and the WeChat pay page "url".
 */
public class WeChatPayRequest extends RequestTask.Request<JSONObject> {

    public WeChatPayRequest(RequestParams params) {
        super(params);
    }

    @Override
    protected String getUrl() {
        return ApiUrls.wechatOrderUrl;
    }

    @Override
    protected JSONObject parse(JSONObject result) {
        // Hands back the whole result; callers read "order" and "url" from it themselves.
        return result;
    }
}
