/*
 * Keeps a per-user countdown, in seconds, for delayed coupons fetched from the server. It ticks
 * once per second on the main thread, saves the remaining seconds as a session property after each
 * tick, and passes the delays JSONObject to Observers on every tick. fetchCoupons fills the coupon
 * list, then refreshCountDown rebuilds the delays from the server values, overlays any saved
 * values, and starts ticking. A delay value is positive while counting, 0 on the tick it runs out,
 * and -1 once markExpired has flagged it; only positive values count down. delayCoupon is a
 * separate request and does not touch the local list or delays.
 */
package cn.m4399.operate.control.coupon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.m4399.common.ActionResult;
import cn.m4399.common.BaseInitListener;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.RequestSigner;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.widget.HintBannerView;
import cn.m4399.recharge.model.Coupon;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelayCouponManager extends Observable {
    /**
     * Runs on the main Looper, so observers and the banner are handled on the UI thread. Message
     * code 1106 is the only tick code.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1106:
                    // Order on each tick: decrement, save, notify, then flag. Example: a delay of
                    // 1 becomes 0, is saved as 0, observers see 0, then markExpired turns it into
                    // -1 and a banner is created. The -1 is saved only if another tick follows.
                    countDown();
                    saveDelays();
                    setChanged();
                    notifyObservers(delays);
                    Logger.trace("current remain delays:" + delays.toString());
                    if (markExpired()) {
                        HintBannerView.create();
                    }
                    // Rescheduling stops once no delay is positive. getMaxDelay is 0 when every
                    // value is 0 or -1, or when there are none.
                    if (getMaxDelay() > 0) {
                        Message coutMsg = handler.obtainMessage(1106);
                        handler.sendMessageDelayed(coutMsg, 1000);
                    } else {
                        stopCountDown();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Maps "uid-serial" to the remaining seconds as an Integer. The uid prefix keeps each user's
     * entries apart in storage.
     */
    private JSONObject delays;
    /**
     * Replaced wholesale by each successful fetchCoupons. It is shared with callers through
     * getCoupons.
     */
    private ArrayList<Coupon> coupons;

    public DelayCouponManager() {
        super();
        coupons = new ArrayList<Coupon>();
        delays = new JSONObject();
    }

    public boolean hasCoupons() {
        return !(getCoupons().size() == 0);
    }

    /**
     * Starts over from the server delay of each coupon. Two coupons with the same serial share one
     * key, so the later one wins.
     */
    private void rebuildDelays() {
        delays = new JSONObject();
        for (Coupon coupon : coupons) {
            try {
                delays.put(getUid() + "-" + coupon.getSerial(), coupon.getDelay());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshCountDown() {
        // Stops the previous tick chain first. Without this, two queued 1106 messages would each
        // decrement every second.
        stopCountDown();
        mergeDelays();
        if (getMaxDelay() > 0) {
            sendCountDownMessage();
        } else {
            Logger.info("you do not need to count down");
        }
    }

    /**
     * Sent with no delay, so the first decrement happens right away, not one second later.
     */
    private void sendCountDownMessage() {
        Message countDownMsg = handler.obtainMessage(1106);
        handler.sendMessage(countDownMsg);
    }

    public void stopCountDown() {
        handler.removeMessages(1106);
    }

    private void countDown() {
        try {
            Iterator<String> it = delays.keys();
            while (it.hasNext()) {
                String key = it.next();
                int delay = (Integer) delays.get(key);
                // Only positive values are decremented, so 0 and -1 stay as they are until
                // markExpired changes them.
                if (delay > 0) {
                    delay--;
                    delays.put(key, delay);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveDelays() {
        String key = getUid() + "-DELAY-COUPON";
        // An empty map removes the property instead of storing "{}".
        if (delays.length() == 0) {
            getSession().removeProperty(key);
        } else {
            getSession().setProperty(key, delays.toString());
        }
    }

    private JSONObject loadDelays() {
        String key = getUid() + "-DELAY-COUPON";
        String json = getSession().get(key, "");

        // A missing or unparsable saved value gives an empty object, so the server delays are used
        // unchanged.
        if (TextUtils.isEmpty(json)) {
            return new JSONObject();
        }

        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Only keys built from the current coupon list survive, and saved values for coupons no longer
     * returned are dropped. Example: the server gives A=600, storage has A=120 and B=30, so the
     * result is {uid-A:120} and coupon A gets 120.
     */
    public void mergeDelays() {
        rebuildDelays();
        JSONObject savedDelays = loadDelays();
        try {
            Iterator<String> it = delays.keys();
            while (it.hasNext()) {
                String key = it.next();
                // isNull is true both for a missing key and for a JSON null, so neither overwrites
                // the server value.
                if (!savedDelays.isNull(key)) {
                    delays.put(key, savedDelays.get(key));
                }
            }
            for (Coupon coupon : coupons) {
                String key = getUid() + "-" + coupon.getSerial();
                // JSONObject.get throws when the key is missing. rebuildDelays has just added a
                // key for every coupon in the list.
                Object delay = delays.get(key);
                if (delay != null)
                    coupon.setDelayTime((Integer) delay);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each 0 into -1, so a coupon reaching zero triggers the banner only once. Returns true
     * if any coupon reached zero on this tick.
     */
    private boolean markExpired() {
        boolean isExpired = false;
        Iterator<String> it = delays.keys();
        try {
            while (it.hasNext()) {
                String key = it.next();
                int delay = (Integer) delays.get(key);
                if (delay == 0) {
                    isExpired = true;
                    delays.put(key, -1);// mark as expired
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isExpired;
    }

    /**
     * Starts at 86400, so it returns 86400 when there are no delays or all are at least that. A
     * flagged coupon at -1 makes the result -1.
     */
    public int getMinDelay() {
        int min = 86400;
        try {
            Iterator<String> it = delays.keys();
            while (it.hasNext()) {
                String key = it.next();
                int delay = (Integer) delays.get(key);
                if (delay < min)
                    min = delay;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return min;
    }

    /**
     * Starts at 0, so negative values never raise it. An empty map returns 0.
     */
    private int getMaxDelay() {
        int max = 0;
        try {
            Iterator<String> it = delays.keys();
            while (it.hasNext()) {
                String key = it.next();
                int delay = (Integer) delays.get(key);
                if (delay > max)
                    max = delay;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return max;
    }

    /**
     * The entry is removed from both the map and storage before the list. The iterator's remove
     * avoids ConcurrentModificationException and drops every coupon with that serial.
     */
    public void removeCoupon(String serial) {
        delays.remove(getUid() + "-" + serial);
        saveDelays();

        Iterator<Coupon> it = coupons.iterator();
        while (it.hasNext()) {
            Coupon coupon = it.next();
            if (coupon.getSerial().equals(serial))
                it.remove();
        }
    }

    private SdkSession getSession() {
        return SdkSession.getInstance();
    }

    /**
     * All delay and storage keys depend on the current session user. After a user change, entries
     * saved for the previous user are no longer found.
     */
    private String getUid() {
        return getSession().getUserInfo().getUid();
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        super.deleteObserver(o);
    }

    /**
     * Posts the coupon id and the current uid, signed with RequestSigner. Code 200 reports success
     * with a local message; any other code passes on the server code and message. A null body or
     * an HTTP failure reports code 2.
     */
    public void delayCoupon(String cid, final BaseInitListener callback) {
        HttpClient client = new HttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", cid);//:[大礼包代金券编号]
        params.put("uid", SdkSession.getInstance().getUserInfo().getUid());//:[用户uid]
        Logger.debug("Try to delay coupon: [%s, %s]", ApiUrls.couponGetUrl, params.toString());
        client.post(ApiUrls.couponGetUrl, RequestSigner.buildParams(params, ApiUrls.couponGetUrl), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("delay coupon, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                if (response != null) {
                    // optInt gives 0 when "code" is absent, so that response counts as a failure
                    // with code 0.
                    int code = response.optInt("code");
                    String message = response.optString("message", "");
                    if (code == 200) {
                        callback.onResult(new ActionResult(0, true, ResourceUtils.getString("m4399_ope_draw_coupon_success")));
                    } else {
                        callback.onResult(new ActionResult(code, false, message));
                    }
                } else {
                    callback.onResult(new ActionResult(2, false, ResourceUtils.getString("m4399_rec_coupon_draw_exception")));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                callback.onResult(new ActionResult(2, false, ResourceUtils.getString("m4399_rec_coupon_draw_exception")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                callback.onResult(new ActionResult(2, false, ResourceUtils.getString("m4399_rec_coupon_draw_exception")));
            }
        });
    }

    /**
     * Posts the user state and the device JSON. Only code 200 with a non-empty "result" array
     * counts as success; that case restarts the countdown and reports code 0.
     */
    public void fetchCoupons(final BaseInitListener callback) {
        HttpClient client = new HttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("state", SdkSession.getInstance().getUserInfo().getState());//:[用戶的state参数]
        params.put("device", SdkSession.getInstance().getDeviceJson());//:[设备信息]
        Logger.debug("Try to delay coupon: [%s, %s]", ApiUrls.couponDelayedUrl, params.toString());
        client.post(ApiUrls.couponDelayedUrl, RequestSigner.buildParams(params, ApiUrls.couponDelayedUrl), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The list is cleared before the code is checked. An error body therefore empties
                // the coupons but leaves the delays and any running countdown unchanged.
                coupons.clear();
                if (response != null) {
                    JSONArray result = response.optJSONArray("result");
                    String message = response.optString("message", "");
                    int code = response.optInt("code");
                    if (code == 200 && result != null && (result.length() > 0)) {
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject obj = result.optJSONObject(i);
                            Coupon coupon = Coupon.parse(obj);
                            coupons.add(coupon);
                        }
                        // The countdown is refreshed before the callback, so by the time the
                        // callback runs the coupons already carry their merged delays.
                        refreshCountDown();
                        callback.onResult(new ActionResult(0, true, message));
                    } else {
                        Logger.info("you do not have any delay coupon:" + message);
                        callback.onResult(new ActionResult(2, false, message));
                    }
                } else {
                    Logger.info("request error,response is null,statusCode is" + statusCode);
                    // A null body is reported as code 2 with an empty message. The HTTP failure
                    // handlers below report the same.
                    callback.onResult(new ActionResult(2, false, ""));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                callback.onResult(new ActionResult(2, false, ""));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                callback.onResult(new ActionResult(2, false, ""));
            }
        });


    }

    public ArrayList<Coupon> getCoupons() {
        return coupons;
    }
}
