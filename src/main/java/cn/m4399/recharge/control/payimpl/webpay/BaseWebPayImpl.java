/*
 * Runs a web payment from order creation to result. startPay defers to PayImpl.startPay first,
 * then sends a PayRequest built from the pay id and payExtra, takes the order id out of the
 * returned data and hands that data to the subclass's showPayPage. payCallback turns page events
 * into PayResult values for onPayResult. A URL event triggers requestPayUrl, which fetches JSON
 * with AsyncHttpClient and passes it to the subclass's onUrlResponse. Leaving the page reports
 * WAP_LEAVE. Subclasses supply showPayPage and onUrlResponse, and the steps share the mId and
 * orderId fields.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.config.RequestTask;
import cn.m4399.recharge.control.request.PayRequest;
import cn.m4399.recharge.control.state.pay.PayState;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class BaseWebPayImpl extends PayImpl {
    /**
     * Results built here use whatever orderId holds when the event fires, so the order request
     * must have set it first; their hint is the empty string. A subclass declaring its own
     * payCallback field hides this one rather than replacing it, so each class uses its own.
     */
    protected PayCallback payCallback = new PayCallback() {
        @Override
        public void onUrl(String url) {
            requestPayUrl(url);
        }

        @Override
        public void onResult(int code, String message) {
            PayResult callbackResult = new PayResult(mId, code, message, orderId,"");
            onPayResult(callbackResult);
        }

        @Override
        public void onLeave() {
            // PayResult.isProcessing counts WAP_LEAVE as in progress, so leaving the page is not
            // reported as a failure.
            PayResult wapResult = new PayResult(mId, PayResult.WAP_LEAVE, ResourceUtils.getString("m4399_rec_result_leave_wap"), orderId,"");
            onPayResult(wapResult);
        }
    };

    public BaseWebPayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);
        payState = new PayState();
    }

    @Override
    public boolean startPay() {
        // A true result from PayImpl.startPay ends the call here without sending an order request.
        if (super.startPay()) {
            return true;
        }

        RequestParams params = buildParams(String.valueOf(mId), payExtra);

        new RequestTask<>(activity,
                new PayRequest(params),
                new RequestTask.Callback<String>() {
                    @Override
                    public void onResult(boolean ok, int code, String message, String data) {
                        if (ok) {
                            // The order id is taken from data between the "order=" and "&"
                            // markers, so data is expected to be a query-style URL; the same whole
                            // string then goes to showPayPage as the page address.
                            orderId = StringUtils.extractValue(data, "order=", "&");
                            // Runs before the page opens, so orderId is already set for any result
                            // the page reports.
                            onOrderCreated();
                            showPayPage(mId, data);
                        } else {
                            // A repeat submission reports the shared REPEAT_SUBMIT result, which
                            // carries no order id; every other failure only shows the server
                            // message.
                            if (code == PayResult.REPEAT_SUBMIT_ERROR_CODE) {
                                onPayResult(PayResult.REPEAT_SUBMIT);
                            } else {
                                showRequestError(message);
                            }
                        }
                    }
                }).execute(ResourceUtils.getString("m4399_rec_on_processing"));
        // Returns true as soon as the request is queued; the outcome arrives later through the
        // callback.
        return true;
    }

    /**
     * Receives mId and the raw data string returned by the order request.
     */
    public abstract void showPayPage(int payId, String url);

    protected void requestPayUrl(final String url) {
        Logger.debug("WebPayImpl, onCaptureAcDisplayUrl: " + url);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            private FtnnProgressDialog dialog;

            @Override
            public void onStart() {
                super.onStart();
                // Each request keeps the dialog it showed, so its onFinish closes that one even
                // when a second request starts before the first finishes.
                dialog = FtnnProgressDialog.show(activity, getString("m4399_rec_on_parsing_result"));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("onCaptureAcDisplayUrl, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                // The subclass gets the requested url together with the parsed JSON body; the
                // loading dialog is closed afterwards in onFinish.
                onUrlResponse(url, response);
            }

            // The library calls this overload when the error body parsed as JSON and the next one
            // when it was plain text or unparseable; both end in the same FAILED_FETCH_ONLINE_DATA
            // result.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug("onCaptureAcDisplayUrl, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                notifyFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug("onCaptureAcDisplayUrl, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                notifyFailure();
            }

            private void notifyFailure() {
                // The hint here is null, unlike the empty hint in payCallback results.
                PayResult result = new PayResult(mId, PayResult.FAILED_FETCH_ONLINE_DATA, PayResult.getResultMessage(PayResult.FAILED_FETCH_ONLINE_DATA), orderId, null);
                onPayResult(result);
            }
        });
    }

    /**
     * Called only after a successful JSON response from requestPayUrl.
     */
    protected abstract void onUrlResponse(String url, JSONObject response);
}
