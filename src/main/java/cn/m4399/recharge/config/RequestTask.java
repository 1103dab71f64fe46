/*
 * Wraps one HTTP POST made with the async JSON client. The Request subclass supplies the URL, the
 * params and the parser for the result object, and the Callback gets the outcome. execute chooses
 * a progress dialog from the flags, shows it when the request starts and dismisses it when the
 * request finishes, whatever the outcome. Replies split three ways: code 200 with parsed data, any
 * other server code with null data, and a transport failure, which is mapped to
 * FAILED_FETCH_ONLINE_DATA.
 */
package cn.m4399.recharge.config;

import android.content.Context;

import cn.m4399.common.http.HttpClient;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Posts one request and reports its reply, {code, message, result}, once through the callback.
 * Code 200 is success, and the request turns the result into the callback's data.
 */
public class RequestTask<T> {
    /**
     * Shows a progress dialog with the message while the request runs.
     */
    public static final int LOADING_DIALOG = 1;
    /**
     * Quiet and background requests show no dialog.
     */
    public static final int FLAG_QUIET = 2;
    /**
     * The flags are bit values that combine with |; for example, FLAG_QUIET | LOADING_DIALOG is 3,
     * and 3 & LOADING_DIALOG is nonzero, so a dialog is shown.
     */
    public static final int FLAG_BACKGROUND = 4;

    private final Context context;
    private final Request<T> request;
    private final Callback<T> callback;

    public RequestTask(Context context, Request<T> request, Callback<T> callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    public void execute(String message) {
        // A shorthand that always shows the dialog with the given message.
        execute(LOADING_DIALOG, message);
    }

    public void execute(int flags, String message) {
        // The dialog is only built here; it is shown in onStart, and it is null when the bit is
        // clear, which is why every callback checks for null.
        final FtnnProgressDialog dialog = (flags & LOADING_DIALOG) != 0
                ? new FtnnProgressDialog(context, message) : null;
        Logger.d("Request: [%s, %s]", request.getUrl(), request.params.toString());
        new HttpClient().post(request.getUrl(), request.params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (dialog != null) {
                    dialog.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so this is the one place the
                // dialog is removed; the isShowing check skips a dialog that is not on screen.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.d("Request %s, onSuccess: %s", request.getUrl(), response);
                // A body without a code field is reported with PayResult.FAILED_JSON instead of 0.
                int code = response.optInt("code", PayResult.FAILED_JSON);
                String message = response.optString("message", "");
                if (code == 200) {
                    // parse receives null when the reply has no result object, so Request
                    // subclasses must handle that.
                    callback.onResult(true, code, message, request.parse(response.optJSONObject("result")));
                } else {
                    // A refusal from the server keeps the server's own code and message.
                    callback.onResult(false, code, message, null);
                }
            }

            // The client calls this overload when the error body is JSON and the next one when it
            // is plain text; both report the same fixed code, and the HTTP status appears only in
            // the log.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                notifyFailure(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                notifyFailure(statusCode);
            }

            private void notifyFailure(int statusCode) {
                Logger.d("Request %s, onFailure: %d", request.getUrl(), statusCode);
                callback.onResult(false, PayResult.FAILED_FETCH_ONLINE_DATA,
                        PayResult.getResultMessage(PayResult.FAILED_FETCH_ONLINE_DATA), null);
            }
        });
    }

    public interface Callback<T> {
        void onResult(boolean ok, int code, String message, T data);
    }

    /**
     * Where a request goes, what it sends, and how its result becomes the callback's data.
     */
    public static abstract class Request<T> {
        /**
         * Sent to the client as is and logged in execute; subclasses fill it through the
         * constructor.
         */
        protected final RequestParams params;

        public Request(RequestParams params) {
            this.params = params;
        }

        protected abstract String getUrl();

        /**
         * Turns the reply's result object, which may be null, into the callback's data; it is
         * called only for code 200.
         */
        protected abstract T parse(JSONObject result);
    }
}
