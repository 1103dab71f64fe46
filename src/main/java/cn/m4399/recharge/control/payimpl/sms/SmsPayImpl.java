package cn.m4399.recharge.control.payimpl.sms;

import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.recharge.control.payimpl.webpay.WebPayImpl;
import cn.m4399.recharge.model.PayResult;

import org.json.JSONObject;

/**
 * SMS pay (the SMS ids, the primary SMS code and Unicom Wo): the order's page names the message and
 * the number to send it to; the message goes out with SmsManager, then the order's status address
 * answers the result, as in web pay.
 */
public class SmsPayImpl extends WebPayImpl {

    public SmsPayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);
    }

    @Override
    public void showPayPage(int payId, String url) {
        // The url, even a cached one, is requested again rather than shown, because the reply
        // carries the message to send.
        requestPayUrl(url);
    }

    @Override
    protected void onUrlResponse(String url, JSONObject response) {
        JSONObject page = response.optJSONObject("result");
        // A reply without a result or without sms_to is handled as plain web pay.
        if (page == null || !page.has("sms_to")) {
            super.onUrlResponse(url, response);
            return;
        }
        try {
            // sendTextMessage throws at run time for an empty number or message, or without the
            // SMS permission. That reports FAILED_SEND_SMS, and the status address is not polled.
            SmsManager.getDefault().sendTextMessage(page.optString("sms_to"), null, page.optString("sms_content"), null, null);
        } catch (RuntimeException e) {
            onPayResult(new PayResult(mId, PayResult.FAILED_SEND_SMS,
                    PayResult.getResultMessage(PayResult.FAILED_SEND_SMS), orderId, ""));
            return;
        }
        // No sent intent is given, so delivery is never confirmed here; the status address reports
        // the outcome.
        requestPayUrl(page.optString("status_url"));
    }
}
