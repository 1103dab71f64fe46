/*
 * Runs the main payment page: it shows the account, product name, amount, chosen channel and
 * coupon, and lets the user change the coupon (request 201) or the channel (request 202) through
 * CommonActivity. The selectedChannel and selectedCoupon fields, the PayOrder singleton and
 * PayChannelList's current index are the shared state that every selection writes and that
 * refreshViews re-renders. A pay click runs startPayment, a chain of checks that ends in a confirm
 * dialog, a sub-page, an error page, a permission request, or a PayImpl from PayImplFactory. The
 * payPending flag carries a pay click across the channel-picker round trip.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.recharge.config.AppEnvironment;
import cn.m4399.recharge.config.PayChannelList;
import cn.m4399.recharge.config.HistoryStore;
import cn.m4399.recharge.config.PayChannelRegistry;
import cn.m4399.recharge.config.PayConfigManager;
import cn.m4399.recharge.config.PayChannelIds;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.model.ChannelItem;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.callback.PayResultCallback;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.model.PayOrder;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class MainFragment extends BaseFragment {
    protected PayImpl payment;
    private TextView channelName;
    private TextView couponText;
    private ImageView channelIcon;
    private LinearLayout couponContainer;
    private LinearLayout channelView;
    private View couponView;
    private TextView accountText;
    private TextView sumText;
    private TextView productNameText;
    private TextView originMoneyText;
    private ImageView couponIcon;
    private Button payButton;
    private Coupon selectedCoupon;
    private ChannelItem selectedChannel;
    /**
     * Set when pay is pressed with no channel chosen; the 202 result handler then starts payment
     * as soon as a channel comes back, so the user does not have to press pay again.
     */
    private boolean payPending = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 渠道列表返回
        if (requestCode == 202) {
            // An index of -1 means no channel was chosen in the list, so returning without a
            // choice leaves selectedChannel and payPending untouched.
            if (PayChannelList.getCurrentIndex() != -1) {
                selectedChannel = PayChannelList.getVisibleChannels().get(PayChannelList.getCurrentIndex());
                refreshViews();
                if (payPending) {
                    startPayment();
                    // Cleared only after startPayment, so a click remembered before the picker
                    // fires exactly once.
                    payPending = false;
                }
            }
        // 优惠券列表返回
        } else if (requestCode == 201) {
            // 1002 marks a confirmed coupon choice; the choice is read back from the order's
            // coupon list via findSelected, not from the result intent.
            if (resultCode == 1002) {
                selectedCoupon = payInfo.getCoupons().findSelected();
                refreshViews();
            }
        }
    }

    @Override
    protected void initData() {
        payInfo = PayOrder.getInstance();
        PayChannelRegistry.setMoney(payInfo.getMoney());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (checkExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(getLayoutId("m4399_rec_page_main"), container, false);
        initViews();
        bindListeners();
        return rootView;
    }

    @Override
    protected void initViews() {
        initNavBar();
        initView();
        accountText.setText(payInfo == null ? "" : payInfo.getUserName());
        // Both the coupon preselection and the channel restore run only when the callback reports
        // that paying is enabled; refreshViews runs in either case.
        if (callback.isPayEnabled()) {
            // 检查所有优惠券, 如果存在优惠券, 自动选择最大的一个
            selectLargestCoupon();
            restoreSelectedOrder();
        }
        refreshViews();
    }

    private void refreshViews() {
        showChannel();
        showCoupon();
        showProductName();
        showAmount();
    }

    /**
     * Restores the channel stored in HistoryStore, unless it is missing, unavailable or preferred.
     * In those cases the list index is reset to -1 and the user must pick a channel.
     */
    private void restoreSelectedOrder() {
        ChannelItem channel = PayChannelList.findChannelById(HistoryStore.getType());
        // Preferred channels are never restored, so after a preferred or unavailable last choice
        // the user must pick again and a pay click opens the list first.
        if (channel == null || !channel.isAvailable() || channel.preferred) {
            PayChannelList.setCurrentIndex(-1);
        } else {
            selectedChannel = channel;
            // The order gets the same channel so that later reads of PayOrder agree with the page.
            payInfo.setChannel(selectedChannel);
        }
    }

    private void initNavBar() {
        navBar = (RechargeNavBarView) findViewByName("nav");
        navBar.setLeftText(getString("m4399_rec_main_title"));
        navBar.setRightText(getString("m4399_rec_help_title"));
        navBar.setRightVisible(true);
        // 主界面点击左上角退出, 右上角帮助
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {

            @Override
            public void onLeftClick() {
                getActivity().finish();
            }

            @Override
            public void onRightClick() {
                HelpFragment fragment = new HelpFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(ResourceUtils.getViewId("frag_content"), fragment);
                transaction.addToBackStack(fragment.getClass().getName());
                transaction.commitAllowingStateLoss();
            }

        });
    }

    private void initView() {
        channelName = (TextView) findViewByName("main_channel");
        channelIcon = (ImageView) findViewByName("main_channel_icon");
        couponText = (TextView) rootView.findViewById(getViewId("tv_coupon_url"));
        couponContainer = (LinearLayout) rootView.findViewById(getViewId("ll_coupon_container"));
        channelView = (LinearLayout) findViewByName("choose_channel_view");
        couponView = rootView.findViewById(getViewId("coupon_view"));
        accountText = (TextView) findViewByName("rec_account");
        sumText = (TextView) findViewByName("sum");
        productNameText = (TextView) findViewByName("product_name");
        originMoneyText = (TextView) findViewByName("origin_money");
        couponIcon = (ImageView) findViewByName("main_coupon_icon");
        payButton = (Button) findViewByName("goto_pay");
    }

    /**
     * index starts at -1 and becomes 0 on the first pass, and each coupon replaces the current
     * best only when strictly larger, so ties keep the earlier one; amounts [5, 10, 10, 3] pick
     * index 1. An empty list leaves -1, and nothing is selected. The chosen serial is also written
     * into the coupon list, so the coupon picker opens with it marked.
     */
    private void selectLargestCoupon() {
        int index = -1;
        for (int i = 0; i < payInfo.getCoupons().getCoupons().size(); i++) {
            if (index == -1) {
                index = 0;
            }
            Coupon coupon = payInfo.getCoupons().getCoupons().get(index);
            if (payInfo.getCoupons().getCoupons().get(i).getAmount() > coupon.getAmount()) {
                index = i;
            }
        }
        if (index > -1) {
            selectedCoupon = payInfo.getCoupons().getCoupons().get(index);
            payInfo.getCoupons().setSelectedSerial(selectedCoupon.getSerial());
        }
    }

    private void bindListeners() {
        // 点击选择优惠券
        couponContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCouponList();
            }
        });
        // 点击选择充值渠道
        channelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openChannelList();
            }
        });
        // 点击确定按钮
        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no channel, the click is remembered and the channel list is opened instead
                // of paying.
                if (selectedChannel == null) {
                    payPending = true;
                    openChannelList();
                } else {
                    payPending = false;
                    startPayment();
                }
            }
        });
    }

    /**
     * The order gets the channel first, so every branch below and the payment implementation see
     * it. Special channels are handled before the money and availability checks and so skip them;
     * the later checks each return early, and only a channel passing all of them reaches
     * launchPayment.
     */
    private void startPayment() {
        payInfo.setChannel(selectedChannel);
        if (handleSpecialChannel()) {
            return;
        }
        // 如果该渠道不够支付金额
        if (selectedChannel.preferred && !selectedChannel.allowsMoney(payInfo.getMoney())) {
            forwardChannelError(selectedChannel.getId());
            return;
        }
        // 跳转不可用渠道的错误界面
        if (!selectedChannel.isAvailable()) {
            forwardChannelError(selectedChannel.getId());
            return;
        }
        // 微信支付, 未安装微信时提示
        if (selectedChannel.getId() == 54) {
            if (!checkWeixinInstalled()) {
                return;
            }
        }
        // 短信支付渠道先请求发送短信权限
        if (PayChannelIds.smsChannels.contains(selectedChannel.getId())) {
            requestSmsPermission();
            return;
        }

        // Channel 39 needs an installed app that can resolve the view intent built in
        // isQqWalletAvailable; otherwise a toast is shown and nothing is paid.
        if (selectedChannel.getId() == 39) {
            if (!isQqWalletAvailable()) {
                Toast.makeText(getActivity(), ResourceUtils.getString("m4399_rec_qq_wallet_not_support"), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        launchPayment();
    }

    private boolean handleSpecialChannel() {
        // The bundle is filled on every call but used only for channel 80's confirm page.
        Bundle bundle = new Bundle();
        bundle.putString("money", payInfo.getMoney());
        bundle.putString("subject", productNameText.getText().toString());
        // These channels show a confirm dialog, and payment starts only from its positive button.
        // Channel 80 takes its own page only when the channel allows the amount; otherwise it
        // falls through to the checks in startPayment.
        if (selectedChannel.getId() == 79 || selectedChannel.getId() == PayChannelIds.primarySmsChannel) {
            showSmsConfirmDialog();
            return true;
        } else if (selectedChannel.getId() == 80 && selectedChannel.allowsMoney(payInfo.getMoney())) {
            BaseFragment woCfmFragment = new WoCfmFragment();
            woCfmFragment.setArguments(bundle);
            callback.onPayStart(woCfmFragment, selectedChannel.getId());
            return true;
        }
        return false;
    }

    @Override
    public void onStop() {
        // Writes the current choice, possibly null, back to the shared order when the page stops,
        // so the order holds the last channel shown here.
        payInfo.setChannel(selectedChannel);
        super.onStop();
    }

    private void launchPayment() {
        // The factory may return null for a channel id, and then the click does nothing. The
        // product name is taken from the displayed text, which Html.fromHtml has already rendered,
        // so toString yields plain text with any coupon bonus appended and no font tags.
        payment = PayImplFactory.create(getActivity(), selectedChannel.getId());
        payInfo.setProductName(productNameText.getText().toString());
        // payment.pay runs only when checkClickInterval returns true as well.
        if (payment != null && checkClickInterval()) {
            // Start and result events from the payment implementation are passed unchanged to the
            // activity's callback.
            payment.pay(payInfo, new PayResultCallback() {

                @Override
                public void onPayStart(BaseFragment fragment, int payId) {
                    callback.onPayStart(fragment, payId);
                }

                @Override
                public void onPayResult(BaseFragment fragment, int resultCode) {
                    callback.onPayResult(fragment, resultCode);
                }
            });
        }
    }

    private boolean checkWeixinInstalled() {
        // The installed flag is read before DeviceUtils.refresh, so this check uses the state from
        // before that refresh.
        boolean installed = DeviceUtils.isWeixinInstalled(getActivity().getApplicationContext());
        DeviceUtils.refresh(getActivity().getApplicationContext());
        if (!installed) {
            Toast.makeText(getActivity(), ResourceUtils.getStringId("m4399_rec_wx_install_tips"), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void forwardChannelError(int channelId) {
        // onCardChanged receives the channel id and lets the activity switch to that channel's
        // page.
        callback.onCardChanged(channelId);
    }

    private void requestSmsPermission() {
        SdkSession.getInstance().getPermissionHelper().requestPermission(getActivity(), new PermissionCallback() {
            @Override
            public void onGranted() {
                launchPayment();
            }

            @Override
            public void onDenied() {
                Toast.makeText(getActivity(), ResourceUtils.getString("m4399_rationale_sms_pay"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRationale() {
                Toast.makeText(getActivity(), ResourceUtils.getString("m4399_rationale_sms_pay"), Toast.LENGTH_SHORT).show();
            }
        }, ResourceUtils.getString("m4399_rationale_sms_permission"), Manifest.permission.SEND_SMS);
    }

    // 判断是否有应用能处理 QQ 钱包的支付链接
    private boolean isQqWalletAvailable() {
        // This intent is only tested for a resolvable activity and is never started.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://forward/url?src_type=web&style=default&=1&version=1&url_prefix=aHR0cHM6Ly9teXVuLnRlbnBheS5jb20vbXFxL3BheS9pbmRleC5zaHRtbD9zY2hlbWE9bTQzOTlzZGs6Ly9wb3JkZXI9MjAxNjA3MTIxOTQxMDczMzIzMzAwNyZhcHBfanVtcD0xJl93dj0xMDI3JnQ9MVYzZDY4OTZkZmQwN2M0YmMwNzA1ZDQ5OWVlYTU1ZDI="));
        // resolveActivity returns null when no installed activity handles the intent's scheme.
        return intent.resolveActivity(getActivity().getPackageManager()) != null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 打开优惠券列表
     */
    private void openCouponList() {
        Intent intent = new Intent(getActivity(), CommonActivity.class);
        Bundle bundle = new Bundle();
        // Type 5 opens the coupon list in CommonActivity; request code 201 matches the coupon
        // branch of onActivityResult. The bundle added is empty.
        intent.putExtra("fragment_type", 5);
        intent.putExtras(bundle);
        startActivityForResult(intent, 201);
    }

    /**
     * 打开渠道列表
     */
    private void openChannelList() {
        Intent intent = new Intent(getActivity(), CommonActivity.class);
        Bundle bundle = new Bundle();
        // Type 6 opens the channel list; request code 202 matches the channel branch of
        // onActivityResult.
        intent.putExtra("fragment_type", 6);
        intent.putExtras(bundle);
        startActivityForResult(intent, 202);
    }

    private void showChannel() {
        // With no channel, the layout's default text stays and the pay button label is left
        // unchanged.
        if (selectedChannel == null) {
            return;
        }
        channelName.setText(selectedChannel.name);
        channelIcon.setVisibility(View.VISIBLE);
        // The icon loads asynchronously and is set only when a non-null bitmap arrives;
        // showChannelButton runs without waiting for it.
        AppEnvironment.getImageLoader().loadImage(selectedChannel.icoUrl, AppEnvironment.getDisplayImageOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (null != loadedImage) {
                    BitmapDrawable drawable = new BitmapDrawable(AppEnvironment.getAppContext().getResources(), loadedImage);
                    channelIcon.setImageDrawable(drawable);
                }
            }
        });
        showChannelButton();
    }

    private void showCoupon() {
        if (payInfo.getCoupons().getCoupons().size() > 0) {
            couponView.setVisibility(View.VISIBLE);
            // Type 2 channels take no coupon: the row is disabled and the selected serial becomes
            // "-3" in the coupon list. The selectedCoupon field itself is not changed here.
            if (selectedChannel != null && selectedChannel.getType() == 2) {
                couponIcon.setVisibility(View.GONE);
                couponContainer.setEnabled(false);
                couponText.setEnabled(false);
                couponText.setText(getString("m4399_rec_coupon_unsupport"));
                payInfo.getCoupons().setSelectedSerial("-3");
            } else {
                couponIcon.setVisibility(View.VISIBLE);
                couponContainer.setEnabled(true);
                couponText.setEnabled(true);
                if (selectedCoupon != null) {
                    couponText.setText(String.format(getString("m4399_rec_coupon_money_chosed"), selectedCoupon.getAmount()));
                } else {
                    // Without a chosen coupon, the row shows how many coupons are available
                    // instead of an amount.
                    couponText.setText(String.format(getString("m4399_rec_coupon_number"), payInfo.getCoupons().getCoupons().size()));
                }
            }
        } else {
            couponView.setVisibility(View.GONE);
        }
    }

    private void showProductName() {
        final PayCurrency payCurrency = PayConfigManager.getInstance().getPayCurrency();
        String productName;
        if (hasSubject()) {
            productName = payInfo.getSubject();
        } else {
            // Without a subject, the name is the money value times the currency rate, followed by
            // the currency name; a value of 10 at rate 10 gives 100 followed by the name.
            productName = payInfo.getMoneyValue() * payCurrency.getRate() + payCurrency.getName();
        }

        // Type 3 channels with a coupon append the coupon amount, converted the same way, inside
        // an orange font tag that Html.fromHtml renders below.
        if (selectedChannel != null && selectedChannel.getType() == 3 && selectedCoupon != null) {
            String couponText = selectedCoupon.getAmount() * payCurrency.getRate() + payCurrency.getName();
            productName += "+<font color='#fe9515'>" + couponText + "</font>";
        }

        productNameText.setText(Html.fromHtml(productName));
    }

    private void showAmount() {
        // The discount shows only when a coupon is chosen and the channel is either unset or
        // available and not preferred. A money value of 30 with a 5 coupon shows 25, with 30
        // struck through as the original price.
        if (selectedCoupon != null && (selectedChannel == null || (selectedChannel.isAvailable() && !selectedChannel.preferred))) {
            sumText.setText(payInfo.getMoneyValue() - selectedCoupon.getAmount() + "");
            originMoneyText.setVisibility(View.VISIBLE);
            originMoneyText.setText(String.format(getString("m4399_rec_origin_money"), payInfo.getMoneyValue()));
            // setFlags replaces the paint's flags, leaving only strike-through and anti-aliasing.
            originMoneyText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            sumText.setText(payInfo.getMoney());
            originMoneyText.setVisibility(View.GONE);
        }

        TextView priceDes = (TextView) findViewByName("price_des");
        // The price note shows only for preferred channels.
        if (selectedChannel != null && selectedChannel.preferred) {
            priceDes.setVisibility(View.VISIBLE);
            priceDes.setText(String.format(getString("m4399_rec_without_communication_fee")));
        } else {
            priceDes.setVisibility(View.GONE);
        }
    }

    private void showChannelButton() {
        // Unavailable and preferred channels lead to another page, so the button reads "next step"
        // instead of confirm.
        if (selectedChannel.preferred || !selectedChannel.isAvailable()) {
            // Unavailable and preferred channels lead to another page, so the pay button reads
            // "next step" instead of confirm.
            payButton.setText(getString("m4399_rec_next_step"));
        } else {
            payButton.setText(getString("m4399_rec_confirm_pay"));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement FragmentCallback; a failed cast is rethrown with the
            // activity's string in the message. lastPayClickTime is reset to 0, so click-interval
            // timing starts fresh for each attach.
            callback = (FragmentCallback) activity;
            lastPayClickTime = 0;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragChangedListener");
        }
    }

    private void showSmsConfirmDialog() {
        new CommonAlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setNegativeButton(ResourceUtils.getString("m4399_rec_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(ResourceUtils.getString("m4399_rec_sms_send"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is dismissed before launchPayment, so the payment flow starts
                        // with the dialog closed.
                        launchPayment();
                    }
                })
                .setTheme(getStyleId("hpay_custom_confim_dialog"))
                .setLayout(getLayoutId("m4399_ope_worn_alert_dialog"))
                .setViewClickListener(getViewId("phone_tv"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL only opens the dialer with the hotline number filled in; it
                        // does not place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ResourceUtils.getString("m4399_rec_hotline_4399")));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .build()
                .show();
    }

}
