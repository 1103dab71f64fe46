package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Game card pay: without a card number the card page comes first; with one, the order carries the
 * card and is paid as a web pay.
 */
public class CardPayImpl extends WebPayImpl {

    public CardPayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);
    }

    @Override
    public boolean startPay() {
        // order must have been set through pay(). Without a card serial, the card page opens and
        // no order is created.
        if (StringUtils.isEmpty(order.getCardSerial())) {
            resultCallback.onPayStart(new MultiCardMissFragment(), mId);
            return true;
        }
        return super.startPay();
    }
}
