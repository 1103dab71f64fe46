package cn.m4399.recharge.control.payimpl.factory;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.config.PayChannelIds;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.control.payimpl.sms.SmsPayImpl;
import cn.m4399.recharge.control.payimpl.webpay.CardPayImpl;
import cn.m4399.recharge.control.payimpl.webpay.WeChatWebPayImpl;
import cn.m4399.recharge.control.payimpl.webpay.WebPayImpl;

/**
 * The payment for a pay id: WeChat for 54, SMS for the SMS ids and the primary SMS code, game
 * cards for the card ids, web pay for the others.
 */
public class PayImplFactory {

    public static PayImpl create(FragmentActivity activity, int payId) {
        // The order of checks matters: 54 comes first, then SMS before cards, so an id in both
        // sets is paid by SMS. Ids that match nothing fall through to web pay.
        if (payId == 54) {
            return new WeChatWebPayImpl.WeChatWebPayFactory().create(activity, payId);
        }
        // primarySmsChannel is -1 until set, which matches no id.
        if (PayChannelIds.smsChannels.contains(payId) || payId == PayChannelIds.primarySmsChannel) {
            return new SmsPayImpl(activity, payId);
        }
        if (PayChannelIds.cardPayChannels.contains(payId)) {
            return new CardPayImpl(activity, payId);
        }
        return new WebPayImpl(activity, payId);
    }
}
