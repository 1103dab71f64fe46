/*
 * Shows the order's coupons for selection and stores the choice in PayOrder's coupon model as a
 * selected serial. It then finishes the activity with result code 1002 and an intent that carries
 * no extras. onCreateView first calls checkPageValid, then inflates the layout, reads the current
 * serial, runs the base-class view setup, and calls initData before bindListeners. The serial "-2"
 * stands for the no-coupon option: the no-use row writes it, and initData shows the chosen mark
 * for it. initData shows the coupons already held if there are any, and otherwise queries them
 * through loadCoupons.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.common.ActionResult;
import cn.m4399.common.BaseInitListener;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.CouponBaseFragment;
import cn.m4399.operate.ui.widget.CouponSelectAdapter;
import cn.m4399.operate.util.ExpiryChecker;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.config.AppEnvironment;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class CouponSelectFragment extends CouponBaseFragment {
    private CouponSelectAdapter adapter;
    private String chosenSerial = "-3";
    private ImageView noUseImage;
    private TextView couponCountView;

    public CouponSelectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // checkPageValid returns true when it has already closed the page, so true means returning
        // the base view without any setup.
        if (checkPageValid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            View view = inflater.inflate(
                    ResourceUtils.getLayoutId("m4399_ope_coupon_select_fragment"), container, false);

            // Replaces the "-3" default with the serial already stored on the order, before
            // initData compares it with "-2".
            chosenSerial = PayOrder.getInstance().getCoupons().getSelectedSerial();

            // Runs the base-class view setup on the inflated layout before initData and
            // bindListeners use the inherited couponListView, updateLayout and other views.
            super.initViews(view);

            TextView titleView = (TextView) view.findViewById(ResourceUtils.getViewId("title"));
            titleView.setText(ResourceUtils.getString("m4399_ope_usercenter_coupon_center"));

            couponCountView = (TextView) view.findViewById(ResourceUtils.getViewId("coupon_number_tv"));

            noUseImage = (ImageView) view.findViewById(ResourceUtils.getViewId("no_use_img"));

            initExtraViews();
            initData();
            bindListeners();

            return view;
        }
    }

    /**
     * Returns true after closing the activity, which happens in two cases. Either ExpiryChecker
     * has finished it, or the environment or settings are missing or settings report no provider,
     * in which case an expiry toast is shown first. False means the page can be built.
     */
    protected boolean checkPageValid() {
        AppEnvironment appEnv = AppEnvironment.getInstance();
        RechargeSettings settings = RechargeSettings
                .getInstance();

        // 检查页面过期
        if (ExpiryChecker.finishIfExpired(getActivity())) {
            return true;
        }

        if (appEnv == null || AppEnvironment.getInstance() == null
                || settings == null || !settings.hasProvider()) {
            ToastUtil.showToast(getActivity(), "页面已过期");
            getActivity().finish();
            return true;
        }
        return false;
    }

    @Override
    protected void showCouponRules() {
        Intent intent = new Intent(getActivity(), UserCenterActivity.class);
        intent.putExtra("FRG_TYPE", 3);
        getActivity().startActivity(intent);
    }

    /**
     * 绑定个控件的事件
     */
    @Override
    protected void bindListeners() {
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the reload as user-started, so a successful query shows the update toast;
                // the automatic load from initData does not set it in this class.
                manualRefresh = true;
                loadCoupons();
            }
        });
        navigationLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        noUseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // "-2" records the no-coupon choice on the shared order, and initData reads it
                // back on the next visit.
                PayOrder.getInstance().getCoupons().setSelectedSerial("-2");
                getActivity().setResult(1002, intent);
                getActivity().finish();
            }
        });
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCouponRules();
            }
        });
        noMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCouponRules();
            }
        });
        bindItemClick();
    }

    @Override
    protected void bindItemClick() {
        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes coupons, which refreshAdapter hands to the adapter, so the
                // row and the coupon match while both use the same list.
                Coupon coupon = coupons.get(position);
                PayOrder.getInstance().getCoupons().setSelectedSerial(coupon.getSerial());
                Intent intent = new Intent();
                getActivity().setResult(1002, intent);
                getActivity().finish();
            }
        });
    }

    @Override
    protected void refreshAdapter() {
        adapter.setItems(coupons);
    }

    @Override
    protected void loadCoupons() {
        // The refresh icon spins until the query answers; the callback clears the animation on
        // success and failure alike.
        loadingAnimation.setFillAfter(true);
        updateImage.startAnimation(loadingAnimation);
        couponModel.query(new BaseInitListener() {
            @Override
            public void onResult(ActionResult result) {
                updateImage.clearAnimation();
                if (result.isSuccess()) {
                    coupons = couponModel.getCoupons();
                    updateCouponView();
                    if (manualRefresh) {
                        ToastUtil.showToast(getActivity(), ResourceUtils.getString("m4399_ope_coupon_upd_suc"));
                    }
                } else {
                    ToastUtil.showToast(getActivity(), result.getMessage());
                    showNetworkError();
                }
            }
        }, new CouponHelper.AmountChecker() {
            // Accepts every coupon, whatever its limit and the amount.
            @Override
            public boolean check(int limit, int amount) {
                return true;
            }
        });
    }

    @Override
    protected void back() {
        getActivity().finish();
    }

    protected void initExtraViews() {

    }

    @Override
    protected void initData() {
        // Marks the no-use row as chosen only when the stored serial is "-2".
        if (chosenSerial.equals("-2")) {
            noUseImage.setImageResource(ResourceUtils.getDrawableId("m4399_rec_coupon_chosed"));
        } else {
            noUseImage.setImageResource(ResourceUtils.getDrawableId("m4399_rec_coupon_unchosed"));
        }
        // couponModel is assigned here, ahead of loadCoupons, which calls query on it.
        couponModel = PayOrder.getInstance().getCoupons();
        // The count comes from the model's coupon list, wrapped in a red font tag; with 3 coupons
        // the format argument is "<font color='#ff2c2c'> 3 </font>".
        String couponNumStr = String.format(ResourceUtils.getString("m4399_rec_coupon_number"), "<font color='#ff2c2c'> " + couponModel.getCoupons().size() + " </font>");
        couponCountView.setText(Html.fromHtml(couponNumStr));
        adapter = new CouponSelectAdapter(getActivity(), coupons);
        adapter.setSelectedSerial(chosenSerial);
        couponListView.setAdapter(adapter);
        // Coupons already held are shown directly; an empty list starts a query instead.
        if (coupons.size() > 0) {
            updateCouponView();
        } else {
            loadCoupons();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
