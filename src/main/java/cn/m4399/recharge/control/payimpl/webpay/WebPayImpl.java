package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.PayResult;

import org.json.JSONObject;

/**
 * Web pay: the order's pay page opens in a GlassPayWebDialog, and the address the page reports
 * answers the order's result as {code, message}.
 */
public class WebPayImpl extends BaseWebPayImpl {

    public WebPayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);
    }

    @Override
    public void showPayPage(int payId, String url) {
        mCache.data.url = url;
        GlassPayWebDialog dialog = GlassPayWebDialog.newInstance(url);
        dialog.setCallback(payCallback);
        dialog.show(activity.getSupportFragmentManager(), "GlassPayWebDialog");
    }

    @Override
    protected void onUrlResponse(String url, JSONObject response) {
        // A response without "code" counts as an unknown failure. Without "message", the text is
        // the message for that code.
        int code = response.optInt("code", PayResult.FAILED_UNKNOWN);
        String message = response.optString("message", PayResult.getResultMessage(code));
        // The result carries this payment's id and the order id; its last field stays empty.
        onPayResult(new PayResult(mId, code, message, orderId, ""));
    }
}
