/*
 * Loads the user's coupons for a payment amount from the coupon service and keeps them, with the
 * chosen serial, for an order. query posts device, user state and money, then clears and refills
 * both this helper's list and the delayed-coupon list held by the session's DelayCouponManager. It
 * marks which coupons can be used and reports an ActionResult through BaseInitListener. lockCoupon
 * and unlockCoupon post signed requests about an order's selected coupon, and only lockCoupon
 * reports back. withMoney yields a helper for another amount that shares the same list.
 */
package cn.m4399.recharge.model;

import cn.m4399.common.ActionResult;
import cn.m4399.common.BaseInitListener;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.control.coupon.DelayCouponManager;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.RequestSigner;
import cn.m4399.operate.api.SdkSession;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CouponHelper {

    /**
     * Sent as the "money" parameter by query; the no-arg constructor leaves it empty.
     */
    private String money = "";
    /**
     * Refilled by query; helpers made by withMoney hold this same list object, so a query through
     * any of them clears and refills it for all.
     */
    private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
    private String couponUrl = "";
    /**
     * Serial of the chosen coupon; findSelected matches it against the list, so PayOrder.getCoupon
     * yields null until it equals some coupon's serial.
     */
    private String selectedSerial = "-3";

    public CouponHelper(String money) {
        this.money = money;
    }

    public CouponHelper() {
    }

    /**
     * Fetched from SdkSession on each call, so the delayed coupons live in the session, not in
     * this helper.
     */
    private DelayCouponManager getDelayManager() {
        return SdkSession.getInstance().getCouponManager();
    }

    private ArrayList<Coupon> getDelayCoupons() {
        return getDelayManager().getCoupons();
    }

    /**
     * Asynchronous: returns at once and reports from the HTTP callback. checker decides, from a
     * coupon's limit and amount, whether that coupon fits this payment.
     */
    public void query(final BaseInitListener listener, final AmountChecker checker) {
        HttpClient httpClient = new HttpClient();
        RequestParams params = new RequestParams();
        params.put("device", SdkSession.getInstance().getDeviceJson());
        params.put("state", SdkSession.getInstance().getUserInfo().getState());
        params.put("money", money);
        Logger.d("Query coupon: [%s, %s]", ApiUrls.couponInfoUrl, params.toString());
        httpClient.post(ApiUrls.couponInfoUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.d("Request to query coupon, onSuccess: [ statusCode=" +
                        statusCode + ", response=" + response + "]");

                // reset current and delayed coupons before reloading.
                coupons.clear();
                getDelayCoupons().clear();
                // Both lists were cleared first, so a null response or a missing result leaves no
                // coupons, and the listener gets code 90 with failure.
                if (response == null || response.isNull("result")) {
                    listener.onResult(new ActionResult(90, false,
                            ResourceUtils.getString("m4399_rec_coupon_query_exception")));
                    return;
                }
                // Read before the code is checked, so the URL updates even when the code is not
                // 200.
                couponUrl = response.optJSONObject("result").optString("coupon_url", "");

                // get code and datas.
                int code = response.optInt("code", 10701);
                ActionResult actionResult = null;
                String msg = response.optString("message", "");
                // A missing code counts as 10701. Code 200 parses the lists and succeeds; 10701
                // reports success with that code and leaves the lists empty; any other code
                // becomes a failure with code 90 and the server's message.
                if (code == 200) {
                    JSONArray jCoupons = response.optJSONObject("result").optJSONArray("coupon_list");
                    for (int i = 0; i < jCoupons.length(); i++) {
                        Coupon coupon = Coupon.parse(jCoupons.optJSONObject(i));
                        // A coupon is usable only if it belongs to the current game key, the
                        // checker accepts its limit and amount, and it is neither locked nor
                        // expired; unusable ones are still listed.
                        coupon.available = SdkSession.getInstance().getGameInfo().getGameKey()
                                .equals(coupon.getGameKey()) &&
                                checker.check(coupon.getLimit(), coupon.getAmount()) &&
                                !coupon.isLocked() && !coupon.isExpired();
                        coupons.add(coupon);
                    }

                    // Delayed coupons are optional and go into the session manager's list;
                    // mergeDelays runs only when the array is present.
                    JSONArray jDelays = response.optJSONObject("result").optJSONArray("coupon_delay");
                    if (jDelays != null) {
                        for (int i = 0; i < jDelays.length(); i++) {
                            Coupon coupon = Coupon.parse(jDelays.optJSONObject(i));
                            getDelayCoupons().add(coupon);
                        }
                        getDelayManager().mergeDelays();
                    }

                    actionResult = new ActionResult(200, true, msg);
                } else if (code == 10701) {
                    actionResult = new ActionResult(code, true, msg);
                } else {
                    actionResult = new ActionResult(90, false, msg);
                }
                listener.onResult(actionResult);
            }

            // Both failure overloads report code 90 with the same resource message as a missing
            // result.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.d("Request to query coupon, onFailure: [ statusCode=" +
                        statusCode + ", errorResponse=" + errorResponse + "]");
                listener.onResult(new ActionResult(90, false,
                        ResourceUtils.getString("m4399_rec_coupon_query_exception")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.d("Request to query coupon, onFailure: [ statusCode=" +
                        statusCode + ", responseString=" + responseString + "]");
                listener.onResult(new ActionResult(90, false,
                        ResourceUtils.getString("m4399_rec_coupon_query_exception")));
            }
        });
    }

    /**
     * Expects the order's selected coupon to be set, since its id and amount are read directly.
     * Parameters are signed by RequestSigner against the use URL. A response code of 200 succeeds
     * and any other code fails with that code; a missing code counts as 2. A null response or a
     * failed request fails with code 2 and a resource message.
     */
    public void lockCoupon(PayOrder orderItem, final BaseInitListener listener) {
        HttpClient httpClient = new HttpClient();
        Map<String, String> params = new HashMap<String, String>();
        String state = SdkSession.getInstance().getUserInfo().getState();
        Coupon coupon = orderItem.getCoupon();
        params.put("state", state);
        params.put("device", SdkSession.getInstance().getDeviceJson());
        params.put("pay_mark", orderItem.getMark());
        params.put("pay_money", orderItem.getMoney());
        params.put("coupon_id", coupon.getCouponId());
        params.put("coupon_payoff", coupon.getAmount() + "");
        Logger.d("Try to lock and use coupon: [%s, %s]", ApiUrls.couponUseUrl, params.toString());
        // lock/use coupon
        httpClient.post(ApiUrls.couponUseUrl, RequestSigner.buildParams(params,
                ApiUrls.couponUseUrl), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.d("Request to lock coupon, onSuccess: [ statusCode=" +
                        statusCode + ", response=" + response + "]");
                ActionResult actionResult = null;
                int code;
                String msg = "";
                if (response != null) {
                    code = response.optInt("code", 2);
                    msg = response.optString("message", "");
                    if (code == 200) {
                        actionResult = new ActionResult(200, true, msg);
                    } else {
                        actionResult = new ActionResult(code, false, msg);
                    }
                } else {
                    actionResult = new ActionResult(2, false,
                            ResourceUtils.getString("m4399_rec_coupon_consume_exception"));
                }
                listener.onResult(actionResult);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.d("Request to lock coupon, onFailure: [ statusCode=" +
                        statusCode + ", errorResponse=" + errorResponse + "]");
                listener.onResult(new ActionResult(2, false,
                        ResourceUtils.getString("m4399_rec_coupon_consume_exception")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.d("Request to lock coupon, onFailure: [ statusCode=" +
                        statusCode + ", responseString=" + responseString + "]");
                listener.onResult(new ActionResult(2, false,
                        ResourceUtils.getString("m4399_rec_coupon_consume_exception")));
            }
        });
    }

    /**
     * Reports to nobody, because each callback only logs. Sends the same parameters as lockCoupon
     * plus pay_state, signed against the unlock URL, and likewise expects a selected coupon.
     */
    public void unlockCoupon(PayOrder orderItem, int payState) {
        HttpClient httpClient = new HttpClient();
        Map<String, String> params = new HashMap<String, String>();
        String state = SdkSession.getInstance().getUserInfo().getState();
        Coupon coupon = orderItem.getCoupon();
        params.put("state", state);
        params.put("device", SdkSession.getInstance().getDeviceJson());
        params.put("pay_mark", orderItem.getMark());
        params.put("pay_money", orderItem.getMoney());
        params.put("pay_state", payState + "");
        params.put("coupon_id", coupon.getCouponId());
        params.put("coupon_payoff", coupon.getAmount() + "");
        Logger.d("Try to unlock coupon: [%s, %s]", ApiUrls.couponUnlockUrl, params.toString());
        httpClient.post(ApiUrls.couponUnlockUrl, RequestSigner.buildParams(params,
                ApiUrls.couponUnlockUrl), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.d("unlock coupon, onSuccess: [ statusCode=" +
                        statusCode + ", response=" + response + "]");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.d("unlock coupon, onFailure: [ statusCode=" +
                        statusCode + ", errorResponse=" + errorResponse + "]");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.d("unlock coupon, onFailure: [ statusCode=" +
                        statusCode + ", responseString=" + responseString + "]");
            }
        });
    }

    public String getCouponUrl() {
        return couponUrl;
    }

    /**
     * Linear scan using String.equals; with duplicate serials the first one wins, and no match
     * returns null.
     */
    public Coupon findSelected() {
        for (Coupon coupon : coupons) {
            if (coupon.getSerial().equals(selectedSerial)) {
                return coupon;
            }
        }
        return null;
    }

    /**
     * Copies only references: the new helper shares the list, URL and selected serial as they are
     * now. Later setSelectedSerial calls on either stay separate, but a query on either rewrites
     * the shared list.
     */
    public CouponHelper withMoney(String money) {
        CouponHelper another = new CouponHelper(money);
        another.coupons = coupons;
        another.couponUrl = couponUrl;
        another.selectedSerial = selectedSerial;
        return another;
    }

    public boolean hasCoupons() {
        return coupons.size() > 0;
    }

    /**
     * Returns the live list, not a copy, so callers that modify it modify this helper's coupons.
     */
    public ArrayList<Coupon> getCoupons() {
        return coupons;
    }

    public String getSelectedSerial() {
        return selectedSerial;
    }

    public void setSelectedSerial(String selectedSerial) {
        this.selectedSerial = selectedSerial;
    }

    @Override
    public String toString() {
        // Coupon strings are joined with no separator.
        String couponsString = "[";
        for (Coupon coupon : coupons) {
            couponsString += coupon.toString();
        }
        couponsString += "]";
        return "CouponHelper{" +
                "mCouponHelpUrl='" + couponUrl + '\'' +
                ", mCouponList=" + couponsString +
                '}';
    }

    /**
     * Supplied to query; check(limit, amount) returns whether a coupon with that limit and amount
     * can apply.
     */
    public interface AmountChecker {
        boolean check(int limit, int amount);
    }
}
