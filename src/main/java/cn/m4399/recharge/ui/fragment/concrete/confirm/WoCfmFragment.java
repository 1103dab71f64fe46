/*
 * Shows the confirm page for the pay id 80 channel, with the amount and goods taken from the
 * "money" and "subject" arguments, and starts the payment when the pay button is tapped. The
 * payment comes from PayImplFactory for id 80 and is handed the shared PayOrder. Whatever it
 * reports, a page to go on with or a result page, is forwarded unchanged to the fragment's
 * callback.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.callback.PayResultCallback;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;

/**
 * Confirm page of the Unicom Wo channel (80): the amount and goods, then pay.
 */
public class WoCfmFragment extends BaseFragment {

    public WoCfmFragment() {
    }

    @Override
    protected void initData() {
        payInfo = PayOrder.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When checkExpired returns true, the base class's view is returned and none of this
        // page's views are built.
        if (checkExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_page_wo_confirm"), container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void initViews() {
        navBar = (RechargeNavBarView) findViewByName("nav");
        navBar.setLeftText(getString("m4399_rec_confirm_pay"));
        navBar.setRightVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {
            @Override
            public void onLeftClick() {
                // The back title behaves like the system back key.
                getActivity().onBackPressed();
            }

            @Override
            public void onRightClick() {
            }
        });
        ((TextView) findViewByName("sum")).setText(getArguments().getString("money"));
        ((TextView) findViewByName("product_name")).setText(getArguments().getString("subject"));
        findViewByName("goto_pay").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when the factory returns no payment for 80 or checkClickInterval
                // rejects the tap.
                PayImpl payment = PayImplFactory.create(getActivity(), 80);
                if (payment != null && checkClickInterval()) {
                    // Both reports pass straight through, so the activity decides whether to push
                    // the next page or show the result.
                    payment.pay(payInfo, new PayResultCallback() {
                        @Override
                        public void onPayStart(BaseFragment fragment, int payId) {
                            callback.onPayStart(fragment, payId);
                        }

                        @Override
                        public void onPayResult(BaseFragment fragment, int code) {
                            callback.onPayResult(fragment, code);
                        }
                    });
                }
            }
        });
    }
}
