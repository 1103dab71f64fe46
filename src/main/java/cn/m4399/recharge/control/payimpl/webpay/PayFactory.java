package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.PayImpl;

/**
 * Creates the payment of one kind for a pay id.
 */
public interface PayFactory {
    /**
     * Returns the payment for the pay id; the activity hosts its pages.
     */
    PayImpl create(FragmentActivity activity, int payId);
}
