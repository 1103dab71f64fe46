/*
 * The base of every payment method: a subclass implements showPayPage, and the base holds the
 * order, the result callback and the PayImplCache entry for its pay id. pay stores the order and
 * callback and calls startPay, which reopens the cached page when an order for this pay id already
 * has one, or else checks the network. Subclasses then build the request with buildParams, record
 * the new order with onOrderCreated and report through onPayResult, which turns every result into
 * a result page for the host.
 */
package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.AppEnvironment;
import cn.m4399.recharge.control.state.pay.PayState;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayResultCallback;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import com.loopj.android.http.RequestParams;

/**
 * One payment through one pay id: it creates the order, shows the pay page and hands the result
 * page to the host.
 */
public abstract class PayImpl {
    protected FragmentActivity activity;
    /**
     * The pay id this instance pays through, and also the key of mCache.
     */
    protected int mId;
    /**
     * Empty until openPage or a subclass sets it, so an early no-network result carries an empty
     * order id.
     */
    protected String orderId = "";
    protected String payExtra;
    protected PayState payState;
    protected PayImplCache mCache;
    protected PayOrder order;
    protected PayResultCallback resultCallback;

    public PayImpl(FragmentActivity activity, int payId) {
        this.activity = activity;
        this.mId = payId;
        // The entry is shared per pay id: two instances for the same id read and write the same
        // data.
        this.mCache = PayImplCache.get(payId);
    }

    public void pay(PayOrder order, PayResultCallback callback) {
        this.order = order;
        this.resultCallback = callback;
        // The boolean from startPay is not passed on here; a caller that needs it calls startPay
        // directly.
        startPay();
    }

    /**
     * Returns true when the payment was handled here: the page of the order made before is opened
     * again, or there is no network.
     */
    public boolean startPay() {
        // isValid needs both a Data and a url; onOrderCreated alone stores a Data whose url is
        // null, which does not count.
        if (mCache.isValid()) {
            openPage(mCache.data.url);
            return true;
        }
        // false means the network is up and the subclass should go on to create the order; true
        // means the no-network result has already been reported.
        return !checkEnvironment();
    }

    public abstract void showPayPage(int payId, String url);

    protected void openPage(String url) {
        // The order id is taken back from the cache, so results for the reopened page name the
        // earlier order.
        orderId = mCache.data.orderId;
        showPayPage(mId, url);
    }

    protected boolean checkEnvironment() {
        if (!DeviceUtils.isNetworkAvailable(activity)) {
            onPayResult(new PayResult(mId, PayResult.NO_NETWORK,
                    PayResult.getResultMessage(PayResult.NO_NETWORK), orderId, ""));
            return false;
        }
        return true;
    }

    /**
     * The order as the pay server takes it, signed with the game key.
     */
    protected RequestParams buildParams(String payId, String extra) {
        RequestParams params = new RequestParams();
        params.put("uid", order.getUid());
        params.put("token", order.getToken());
        params.put("uname", order.getUserName());
        params.put("server", order.getServer());
        params.put("mark", order.getMark());
        params.put("money", order.getMoney());
        params.put("pay_money", order.getPayableMoney());
        params.put("subject", order.getProductName());
        params.put("body", order.getBody());
        params.put("pay_id", payId);
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        params.put("device", AppEnvironment.getInstance().getDeviceInfo());
        // The signature comes from order.encode with the game key of the current session.
        params.put("sign", order.encode(SdkSession.getInstance().getGameInfo().getGameKey()));
        Coupon coupon = order.getCoupon();
        // The coupon and card fields are sent only when present; the card's three fields go
        // together, keyed on a non-empty serial.
        if (coupon != null) {
            params.put("coupon", coupon.getSerial());
        }
        if (!StringUtils.isEmpty(order.getCardSerial())) {
            params.put("card_serial", order.getCardSerial());
            params.put("card_passwd", order.getCardPassword());
            params.put("card_amount", order.getCardAmount());
        }
        // A null extra is left out instead of being sent as an empty value.
        if (extra != null) {
            params.put("extra", extra);
        }
        return params;
    }

    /**
     * Keeps the new order, so its page can be opened again in this recharge.
     */
    protected void onOrderCreated() {
        Logger.d("Order created: %s, %s", mId, orderId);
        // The hint is read from resources now; the url stays null until the page address is stored
        // in data.url, so isValid is false until then.
        mCache.data = new PayImplCache.Data(orderId, getString("m4399_rec_result_order_submitted_tips"));
    }

    protected void showRequestError(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    protected void onPayPageClosed() {
        Logger.d("Pay page closed: %s, %s", mId, orderId);
    }

    /**
     * Hands the host the result page for the result.
     */
    protected void onPayResult(PayResult result) {
        Logger.d("Pay result: %s", result);
        // The callback gets a ready result fragment plus the raw code, so it can show the page and
        // also branch on the code.
        resultCallback.onPayResult(PayResultFragment.newInstance(result), result.getResultCode());
    }

    protected String getString(String name) {
        return ResourceUtils.getString(name);
    }
}
