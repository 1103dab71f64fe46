/*
 * Shared base for pages that pay with one channel. initData takes the pay id from the host's
 * getPageType, looks up that channel group and a pay controller for it, and stores a copy of the
 * global order in payInfo. Subclasses inflate rootView and call initViews, which fills the nav
 * bar, amount, product label, unit, account, hotline and instruction from those fields. bindEvents
 * wires going back, the pay button and the instruction dialog. A pay tap disables the button, and
 * onPay hands payInfo to the controller, whose start and result events go to the host callback.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.config.PayChannelRegistry;
import cn.m4399.recharge.config.PayConfigManager;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.model.ChannelGroup;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.callback.PayResultCallback;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.ui.widget.TimedEnabledButton;
import cn.m4399.recharge.utils.common.StringUtils;

public abstract class TypeFragment extends BaseFragment {
    protected TextView sumView;
    protected TextView productNameView;
    protected TimedEnabledButton payButton;
    protected PayImpl payController;
    protected ChannelGroup payChannel;
    /**
     * Pay id of the page; the channel group and the controller are both looked up by it.
     */
    protected int mId;
    protected String unit;

    protected void bindEvents() {
        super.bindEvents();
        LinearLayout otherType = (LinearLayout) findViewByName("other_type");
        if (otherType != null) {
            otherType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        payButton = (TimedEnabledButton) findViewByName("goto_pay");
        if (payButton != null) {
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled before onPay runs, and this listener does not enable
                    // it again.
                    v.setEnabled(false);
                    onPay();
                }
            });
        }

        TextView instruction = (TextView) findViewByName("sdk_instruction");
        if (instruction != null) {
            instruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // payChannel is read at tap time, so after initData reruns, the dialog shows
                    // the current channel's text.
                    String message = payChannel.info.intro;
                    showInstruction(payChannel.info.installTitle, message);
                }
            });
        }
    }

    /**
     * Order matters: mId must come from the host before the registry and the factory are queried
     * with it. The page writes card and product fields into payInfo, while hasSubject still reads
     * the singleton.
     */
    protected void initData() {
        mId = getPageType();
        payChannel = PayChannelRegistry.getChannelGroup(mId);
        payController = PayImplFactory.create(getActivity(), mId);
        unit = payChannel.info.unit;
        payInfo = PayOrder.getInstance().copy();
    }

    /**
     * Needs rootView and initData done. initView runs before updateSum and updateProductName
     * because they write only to the sumView and productNameView it found.
     */
    protected void initViews() {
        initNavBar();
        initView();
        updateSum();
        updateProductName();
        initUnit();
        initAccount();
        initHotline();
        initInstruction();
    }

    private void initView() {
        sumView = (TextView) rootView.findViewById(getViewId("sum"));
        productNameView = (TextView) rootView.findViewById(getViewId("product_name"));
    }

    /**
     * This step has no null check, so every layout that uses it must contain a "nav" view of type
     * RechargeNavBarView.
     */
    protected void initNavBar() {
        navBar = (RechargeNavBarView) findViewByName("nav");
        navBar.setLeftText(payChannel.info.sdkName);
        navBar.setRightVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {
            @Override
            public void onLeftClick() {
                getActivity().onBackPressed();
            }

            @Override
            public void onRightClick() {

            }
        });
    }

    protected void updateSum() {
        if (null != sumView) {
            sumView.setText(payInfo.getMoney());
        }
    }

    protected void setSum(String sum) {
        if (sumView != null) {
            sumView.setText(sum);
        }
    }

    /**
     * Builds HTML for the label: the order subject if the global order has one, otherwise the
     * money value times the currency rate followed by the currency name, e.g. value 10 with rate
     * 10 gives 100 and then the name. Only channel type 3 with a coupon appends "+" and the coupon
     * amount times the rate in an orange font tag.
     */
    protected void updateProductName() {
        if (null != productNameView) {
            PayCurrency payCurrency = PayConfigManager.getInstance().getPayCurrency();
            String originName = hasSubject() ?
                    payInfo.getSubject() :
                    payInfo.getMoneyValue() * payCurrency.getRate()
                            + payCurrency.getName();
            if (payInfo.getChannel() != null && payInfo.getChannel().getType() == 3
                    && payInfo.getCoupon() != null) {
                String couponName = payInfo.getCoupon().getAmount() * payCurrency.getRate()
                        + payCurrency.getName();
                originName = originName + "+" + "<font color='#fe9515'>" + couponName
                        + "</font>";
            }
            productNameView.setText(Html.fromHtml(originName));
        }
    }

    /**
     * sum must parse as an integer, and parsing happens before the label check, so bad input
     * throws NumberFormatException even without a label. Example: order value 10, input 15 and
     * rate 1 give the base name, then "+5" and the currency name. An equal amount restores the
     * plain label, and a smaller one leaves it unchanged.
     */
    protected void setSubject(String sum) {
        int inputSum = Integer.parseInt(sum);
        if (productNameView == null) {
            return;
        }
        if (inputSum > payInfo.getMoneyValue()) {
            PayCurrency payCurrency = PayConfigManager.getInstance().getPayCurrency();
            String originName = hasSubject() ?
                    payInfo.getSubject() : payInfo.getMoneyValue() * payCurrency.getRate()
                    + payCurrency.getName();
            String extraGoodsName = (inputSum - payInfo.getMoneyValue()) * payCurrency.getRate()
                    + payCurrency.getName();
            String subjectName = originName + "+" + extraGoodsName;
            if (payInfo.getChannel() != null && payInfo.getChannel().getType() == 3
                    && payInfo.getCoupon() != null) {
                String couponName = payInfo.getCoupon().getAmount() * payCurrency.getRate()
                        + payCurrency.getName();
                subjectName = subjectName + "+" + "<font color='#fe9515'>" + couponName
                        + "</font>";
            }
            productNameView.setText(Html.fromHtml(subjectName));
        } else if (inputSum == payInfo.getMoneyValue()) {
            updateProductName();
        }
    }

    protected void initUnit() {
        unit = payChannel.info.unit;
        TextView unitText = (TextView) findViewByName("unit");
        if (unitText != null) {
            unitText.setText(unit);
        }
    }

    protected void initAccount() {
        TextView accountTextView = getAccountView();
        if (accountTextView != null) {
            accountTextView.setVisibility(View.VISIBLE);
            accountTextView.setText(payInfo.getUserName());
        }
    }

    /**
     * @return The TextView of the account name.
     */
    protected TextView getAccountView() {
        return (TextView) findViewByName("rec_account");
    }

    /**
     * The underlined hotline text comes from a string resource, and bindEvents dials exactly this
     * text; nothing is set while payChannel is null.
     */
    public void initHotline() {
        TextView hotline = (TextView) findViewByName("sdk_telephone");
        if (hotline != null && payChannel != null) {
            hotline.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            hotline.setText(getString("m4399_rec_hotline_4399"));
        }
    }

    protected void initInstruction() {
        TextView instruction = (TextView) findViewByName("sdk_instruction");
        if (instruction != null) {
            instruction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            String text = payChannel.info.installTip;
            // An empty tip keeps the text from the layout.
            if (!StringUtils.isEmpty(text)) {
                instruction.setText(text);
            }
        }
    }

    /**
     * Goods name is taken from the displayed label, which may contain HTML-rendered text; a page
     * without the label keeps the order's name. A start page goes to the host's onPayStart, a
     * result to its onPayResult.
     */
    protected void onPay() {
        if (productNameView != null) {
            payInfo.setProductName(productNameView.getText().toString());
        }
        // The product name is written even when no payment starts. The throttle is checked only
        // when a controller exists, so taps without a controller do not move lastPayClickTime.
        if (payController != null && checkClickInterval()) {
            payController.pay(payInfo, new PayResultCallback() {
                @Override
                public void onPayStart(BaseFragment fragment,
                                      int payId) {
                    callback.onPayStart(fragment, payId);
                }

                @Override
                public void onPayResult(BaseFragment fragment,
                                      int resultCode) {
                    callback.onPayResult(fragment, resultCode);
                }
            });
        }
    }
}
