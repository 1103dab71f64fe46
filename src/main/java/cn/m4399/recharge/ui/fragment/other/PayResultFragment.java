/*
 * Shows the outcome of a payment. newInstance stores a PayResult in the arguments, and initData
 * reads it back together with the channel group for the page type and a copy of the shared
 * PayOrder. onCreateView then inflates the page, sets up the nav bar, fills the status, tip and
 * product sections, binds the help and hotline links, and may schedule an envelope dialog. The
 * status has three cases (success, processing, and anything else as failure), each with its own
 * image, colour and hint.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.AliEnvelopeManager;
import cn.m4399.operate.ui.widget.AliEnvelopeDialog;
import cn.m4399.recharge.config.PayChannelRegistry;
import cn.m4399.recharge.model.ChannelGroup;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

public class PayResultFragment extends BaseFragment {
    private ImageView resultImage;
    protected RechargeNavBarView navBar;
    protected int mId;
    protected ChannelGroup payChannel;
    protected PayResult payResult;

    /**
     * The result travels as a Parcelable argument, so the page can be rebuilt from its arguments;
     * initData reads it back under the same "pay_result" key.
     */
    public static PayResultFragment newInstance(PayResult result) {
        PayResultFragment fragment = new PayResultFragment();
        Bundle args = new Bundle();
        args.putParcelable("pay_result", result);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An expired fragment returns the base view and schedules no envelope dialog.
        if (checkExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_page_pay_result"), container, false);
        initNavBar();
        initViews();
        bindListeners();
        // Called last, once the view is fully built.
        showEnvelopeDialog();
        return rootView;
    }

    private void showEnvelopeDialog() {
        AliEnvelopeManager sdkManager = SdkSession.getInstance().getEnvelopeManager();

        // The envelope manager may be null; the dialog is considered only when it exists and
        // canUseWord returns true.
        boolean aliDialog = sdkManager != null && sdkManager.canUseWord();

        if (!aliDialog) {
            return;
        }

        // A main-looper Handler runs the task on the UI thread after the delay, whichever thread
        // posts it.
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Any exception from showing the dialog is caught and printed, so it cannot end
                // the main thread's work.
                try {
                    AliEnvelopeDialog.showEnvelope(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The dialog appears one second after the view is created.
        handler.postDelayed(runnable, 1000);
    }

    private void bindListeners() {
        findViewByName("go_help").setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HelpFragment fragment = new HelpFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The help page replaces the content container and is added to the back stack, so
                // back returns here; commitAllowingStateLoss lets the commit go through even after
                // state is saved.
                transaction.replace(ResourceUtils.getViewId("frag_content"), fragment);
                transaction.addToBackStack(fragment.getClass().getName());
                transaction.commitAllowingStateLoss();

            }
        });
        findViewByName("client_phone").setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the hotline filled in; the user still places
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString("m4399_rec_hotline_4399")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    private void initNavBar() {
        navBar = (RechargeNavBarView) findViewByName("nav");
        // 结果页面, 左上角只有返回游戏, 右上角无
        navBar.setLeftText(getString("m4399_ope_usercenter_back_to_game"));
        navBar.setRightVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {

            @Override
            public void onLeftClick() {
                // Back-to-game goes through onCancelClick; the right button is hidden and does
                // nothing.
                onCancelClick();
            }

            @Override
            public void onRightClick() {
            }
        });
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();
    }

    @Override
    protected void initData() {
        // mId comes from the page type, and the channel group is looked up by it.
        mId = getPageType();
        payChannel = PayChannelRegistry.getChannelGroup(mId);
        // getArguments() must be non-null here, so the page has to be created through newInstance
        // or given the same argument.
        payResult = getArguments().getParcelable("pay_result");
        // A copy is taken so later changes to the shared PayOrder do not affect this page's
        // snapshot.
        payInfo = PayOrder.getInstance().copy();
    }

    @Override
    protected void initViews() {
        showResultStatus();
        showWarmTip();
        showProduct();
    }

    private void showResultStatus() {
        TextView result = (TextView) findViewByName("pay_result");
        TextView hint = (TextView) findViewByName("pay_result_short");
        result.setText(payResult.getMessage());
        resultImage = (ImageView) findViewByName("pay_result_img");
        // Success is tested first, then processing; any other result falls to the failure styling.
        if (payResult.isSuccess()) {
            resultImage.setImageResource(getDrawableId("m4399_rec_order_success"));
            result.setTextColor(getResources().getColor(getColorId("m4399_rec_color_green_36c100")));
            hint.setTextColor(getResources().getColor(getColorId("m4399_rec_color_green_36c100")));
            hint.setText(ResourceUtils.getString("m4399_rec_result_success"));
        } else if (payResult.isProcessing()) {
            resultImage.setImageResource(getDrawableId("m4399_rec_order_submit"));
            result.setTextColor(getResources().getColor(getColorId("m4399_rec_color_orange_ff9515")));
            hint.setTextColor(getResources().getColor(getColorId("m4399_rec_color_orange_ff9515")));
            hint.setText(ResourceUtils.getString("m4399_rec_rec_pay_onprocess"));
        } else {
            resultImage.setImageResource(getDrawableId("m4399_rec_order_failure"));
            result.setTextColor(getResources().getColor(getColorId("m4399_rec_color_red_ff2c2c")));
            hint.setTextColor(getResources().getColor(getColorId("m4399_rec_color_red_ff2c2c")));
            hint.setText(ResourceUtils.getString("m4399_rec_pay_failed_tips"));
        }
    }

    private void showWarmTip() {
        TextView warmTip = (TextView) findViewByName("warm_tip");
        String hint = payResult.getHint();
        // The tip block shows only when the tip view exists and the hint is non-empty; otherwise
        // its container is hidden.
        if (warmTip != null && !StringUtils.isEmpty(hint)) {
            findViewByName("pay_result_warm").setVisibility(View.VISIBLE);
            warmTip.setText(hint);
        } else {
            findViewByName("pay_result_warm").setVisibility(View.GONE);
        }
    }

    private void showProduct() {
        TextView order = (TextView) findViewByName("pay_eorder");
        TextView productName = (TextView) findViewByName("product_name");
        String orderId = payResult.getOrderId();
        // Product and order rows show only when there is an order id. The product name comes from
        // this page's copy of the PayOrder.
        if (!StringUtils.isEmpty(orderId)) {
            findViewByName("pay_result_product").setVisibility(View.VISIBLE);
            findViewByName("pay_result_order_num").setVisibility(View.VISIBLE);
            order.setText(orderId);
            productName.setText(payInfo.getProductName());
        } else {
            findViewByName("pay_result_product").setVisibility(View.GONE);
            findViewByName("pay_result_order_num").setVisibility(View.GONE);
        }
    }

}
