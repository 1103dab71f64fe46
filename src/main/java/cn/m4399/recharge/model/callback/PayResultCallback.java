package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * What a payment hands its page: a page to go on with, or the result page.
 */
public interface PayResultCallback {
    void onPayStart(BaseFragment fragment, int payId);

    /**
     * For a page to go on with, the activity takes code as the pay id.
     */
    void onPayResult(BaseFragment fragment, int code);
}
