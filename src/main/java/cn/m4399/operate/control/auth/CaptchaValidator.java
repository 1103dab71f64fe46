/*
 * Drives the slide captcha in two calls that must come in order. loadCaptcha stores the check's
 * address and posts device and state there. On a code-200 reply it keeps the captcha id and hands
 * the view the decoded picture and piece. checkSlide then posts the same base fields plus that id
 * and the offset to the stored address, and VerifyHandler turns the answer into pass or fail on
 * the view. The static helpers and VerifyHandler are shared with the tap captcha in this package.
 * All requests go through one client, so release cancels them together.
 */
package cn.m4399.operate.control.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.widget.captcha.CaptchaBitmaps;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Slide captcha of the login security check: loads the picture and its piece from the check's
 * address, then sends the slide offset (in picture pixels) to the same address.
 */
public class CaptchaValidator {
    private HttpClient httpClient = new HttpClient();
    private CaptchaView view;
    /**
     * Holds null until loadCaptcha runs; checkSlide reuses it as the answer's address.
     */
    private String url;
    /**
     * Replaced on each successful load, so checkSlide answers for the most recently loaded
     * picture.
     */
    private String captchaId;

    public CaptchaValidator(CaptchaView view) {
        this.view = view;
    }

    public void loadCaptcha(String url) {
        this.url = url;
        httpClient.post(url, baseParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.d(" response: " + response);
                JSONObject result = response.optJSONObject("result");
                // A missing code reads as 0 and a missing result as null, so either case sends the
                // server's message to onLoadError.
                if (response.optInt("code") == 200 && result != null) {
                    captchaId = result.optString("captcha_id");
                    CaptchaBitmaps bitmaps = new CaptchaBitmaps();
                    bitmaps.image = decode(result.optString("image"));
                    bitmaps.block = decode(result.optString("block"));
                    view.onCaptchaLoaded(bitmaps);
                } else {
                    view.onLoadError(response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                view.onLoadError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                view.onLoadError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    public void checkSlide(int pos) {
        RequestParams params = baseParams();
        params.put("captcha_id", captchaId);
        // The offset goes out as a decimal string; a slide of 137 pixels posts "137".
        params.put("offset", String.valueOf(pos));
        httpClient.post(url, params, new VerifyHandler(view));
    }

    public void release() {
        // Cancels every request of this client, whether a load or a slide check is pending.
        httpClient.cancelAllRequests(true);
    }

    static RequestParams baseParams() {
        RequestParams params = new RequestParams();
        params.put("device", SdkSession.getInstance().getDeviceJson());
        params.put("state", SdkSession.getInstance().getUserInfo().getState());
        return params;
    }

    static Bitmap decode(String base64) {
        // Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory
        // returns null when the bytes are not an image, so the view may get null bitmaps.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Code 200 passes the check; any other answer is a failed attempt with the server's message.
     */
    static class VerifyHandler extends JsonHttpResponseHandler {
        private final VerifyView view;

        VerifyHandler(VerifyView view) {
            this.view = view;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Logger.d(" response: " + response);
            if (response.optInt("code") == 200) {
                view.onVerifySuccess();
            } else {
                view.onVerifyError(response.optString("message"));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            view.onVerifyError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            view.onVerifyError(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
        }
    }

    interface VerifyView {
        void onVerifySuccess();

        void onVerifyError(String error);
    }

    public interface CaptchaView extends VerifyView {
        void onCaptchaLoaded(CaptchaBitmaps captchaBitmaps);

        void onLoadError(String message);
    }
}
