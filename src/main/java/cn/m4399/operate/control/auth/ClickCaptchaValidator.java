/*
 * Drives the tap captcha in the same order as the slide one. loadCaptcha stores the address and
 * the captcha id and gives the view the decoded picture and its prompt title. verifyClick then
 * posts the tapped points with that id to the stored address. Request fields, image decoding and
 * the pass/fail handling come from CaptchaValidator's static helpers and its VerifyHandler, so
 * both captchas report to their views the same way.
 */
package cn.m4399.operate.control.auth;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.List;

import cn.m4399.common.http.HttpClient;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Tap captcha of the login security check: loads the picture and its prompt from the check's
 * address, then sends the tapped points (in picture pixels, "x,y;x,y;...") to the same address.
 */
public class ClickCaptchaValidator {
    private HttpClient httpClient = new HttpClient();
    private ClickCaptchaView view;
    private String url;
    private String captchaId;

    public ClickCaptchaValidator(ClickCaptchaView view) {
        this.view = view;
    }

    public void loadCaptcha(String url) {
        this.url = url;
        httpClient.post(url, CaptchaValidator.baseParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.d(" response: " + response);
                JSONObject result = response.optJSONObject("result");
                if (response.optInt("code") == 200 && result != null) {
                    captchaId = result.optString("captcha_id");
                    // A missing title reads as an empty string, and the picture is still shown.
                    view.onCaptchaLoaded(CaptchaValidator.decode(result.optString("image")),
                            result.optString("title"));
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

    public void verifyClick(List<Pair<Integer, Integer>> points) {
        StringBuilder sb = new StringBuilder();
        for (Pair<Integer, Integer> p : points) {
            // Joins points in tap order with a semicolon between pairs: taps at (12,40) and
            // (88,15) give "12,40;88,15", and an empty list gives an empty string.
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(p.first).append(',').append(p.second);
        }
        RequestParams params = CaptchaValidator.baseParams();
        // captchaId is null until a load has succeeded, so verifyClick belongs after
        // onCaptchaLoaded.
        params.put("captcha_id", captchaId);
        params.put("points", sb.toString());
        httpClient.post(url, params, new CaptchaValidator.VerifyHandler(view));
    }

    public void release() {
        // Cancels any load or verify request of this client that is still pending.
        httpClient.cancelAllRequests(true);
    }

    public interface ClickCaptchaView extends CaptchaValidator.VerifyView {
        void onCaptchaLoaded(Bitmap captchaBitmap, String title);

        void onLoadError(String message);
    }
}
