/*
 * Shows the payment channels for the current order, lets the user pick one, and stores the pick as
 * PayChannelList's current index before finishing the host activity. onCreateView checks page
 * expiry, inflates the layout and registers the fragment as the activity's back listener. It then
 * builds the title, the channel adapter, a youbi balance request and the click handlers, in that
 * order. The balance string is shared by the request callback, the click handler and the adapter.
 * Its value "-1" marks a failed load, which shows a retry text on the youbi row and turns a click
 * on a channel with balance flag 0 into a new request. Back presses go through onBackIntercepted,
 * which may offer the preferred channel in a dialog before closing.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.util.ExpiryChecker;
import cn.m4399.recharge.config.AppEnvironment;
import cn.m4399.recharge.config.HistoryStore;
import cn.m4399.recharge.config.PayChannelList;
import cn.m4399.recharge.config.PayConfigManager;
import cn.m4399.recharge.config.RequestTask;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.request.BalanceRequest;
import cn.m4399.recharge.model.ChannelItem;
import cn.m4399.recharge.model.PayOrder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 选择支付通道
 */
public class ChannelSelectFragment extends BaseFragment implements
        CommonActivity.BackListener {
    protected LinearLayout navigationLeft;
    private ListView channelList;
    private SparseArray<ChannelItem> channels;
    private ChannelAdapter adapter;
    private boolean couponSupported;
    private String youbiBalance = "0";
    private boolean supportExcess;

    public ChannelSelectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 检查页面过期
        if (ExpiryChecker.finishIfExpired(getActivity())) {
            // When the page has expired, the base-class view is returned and none of the setup
            // below runs.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(getLayoutId("m4399_rec_channel_select_fragment"),
                container, false);

        ((CommonActivity) getActivity()).setBackListener(this);

        supportExcess = RechargeSettings.getInstance().isSupportExcess();
        navigationLeft = (LinearLayout) rootView
                .findViewById(ResourceUtils.getViewId("navigation_left"));
        channelList = (ListView) findViewByName("channel_lv");

        // The launch count is raised before any row is drawn, so the isFirstLaunch checks in
        // getView and onBackIntercepted see the count after this visit.
        HistoryStore.incrementLaunchCount();

        setupTitle();
        // setupChannels must run before fetchYoubiBalance, because the balance callback calls
        // notifyDataSetChanged on the adapter created there.
        setupChannels();
        fetchYoubiBalance();
        bindListeners();

        return rootView;
    }

    /**
     * Sends the session's uid, access token and game union with a BalanceRequest and keeps the
     * reply as a display string. Each outcome ends in notifyDataSetChanged, so the youbi row is
     * redrawn with either the amount or the retry text.
     */
    private void fetchYoubiBalance() {
        RequestParams params = new RequestParams();
        params.put("uid", SdkSession.getInstance().getUserInfo().getUid());
        params.put("token", SdkSession.getInstance().getUserInfo().getAccessToken());
        params.put("game_union", SdkSession.getInstance().getGameInfo().getGameUnion());
        RequestTask<String> requestTask = new RequestTask<>(getContext(), new BalanceRequest(params), new RequestTask.Callback<String>() {
            @Override
            public void onResult(boolean success, int code, String msg, String data) {
                if (success) {
                    // String.replace removes every ".00" in the reply, so "120.00" becomes "120"
                    // while "12.50" stays as it is.
                    youbiBalance = data.replace(".00", "");
                } else {
                    // "-1" is the failure marker tested in the click handler and in getView.
                    youbiBalance = "-1";
                }
                adapter.notifyDataSetChanged();
            }
        });
        // The request runs behind a loading dialog that shows the fetching-balance message.
        requestTask.execute(RequestTask.LOADING_DIALOG, getString("m4399_rec_fetching_youbi_balance"));
    }

    /**
     * 绑定个控件的事件
     */
    private void bindListeners() {
        navigationLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // valueAt walks the SparseArray in key order, so the list position is used as an
                // index, not as a key.
                ChannelItem channel = channels.valueAt(position);
                // Channels of type -1 or -2 ignore clicks; type -1 rows are also drawn greyed with
                // the unsupported-amount label.
                if (channel.getType() != -1 && channel.getType() != -2) {
                    // A channel is chosen when its balance flag is non-zero or the balance did
                    // load. Example: flag 0 with youbiBalance "-1" skips the selection and falls
                    // through to a new balance request, keeping the page open. Only the type and
                    // these two values decide here; the maintenance state shown in getView is not
                    // checked.
                    if (channel.getBalanceFlag() != 0 || !youbiBalance.equals("-1")) {
                        // The list position becomes the current index, and the activity is closed
                        // right away.
                        PayChannelList.setCurrentIndex(position);
                        getActivity().finish();
                        return;
                    }
                    fetchYoubiBalance();
                }
            }
        });
    }

    /**
     * The left navigation button shares the back-press logic.
     */
    private void back() {
        onBackIntercepted();
    }

    /**
     * 设置标题
     */
    private void setupTitle() {
        // The shared layout's coupon refresh control is hidden on this page.
        View updateView = findViewByName("coupon_update");
        updateView.setVisibility(View.GONE);

        TextView title = (TextView) findViewByName("title");
        title.setText(getString("m4399_rec_choose_channel_title"));
    }

    /**
     * 设置支付通道列表
     */
    private void setupChannels() {
        channels = PayChannelList.getVisibleChannels();
        // The second call replaces the list from the first. It refreshes channel types for the
        // order amount.
        channels = PayChannelList.updateChannelTypes(payInfo.getMoneyValue());
        adapter = new ChannelAdapter();
        channelList.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        // couponSupported is fixed here from the order's coupons and later decides whether types 2
        // and 3 get coupon labels in getView. The payInfo set here is also read by setupChannels
        // for the order amount.
        payInfo = PayOrder.getInstance();
        couponSupported = payInfo.getCoupons().hasCoupons();
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackIntercepted() {
        // The dialog appears only when all five conditions hold. Nothing is chosen (index -1), it
        // is the first launch, and a preferred channel exists. The visible channel stored under
        // the preferred index exists with type 0 or more, and the primary SMS value is not -1. If
        // any fails, the activity just closes.
        final boolean noSelection = PayChannelList.getCurrentIndex() == -1;
        final boolean firstLaunch = HistoryStore.isFirstLaunch();
        final boolean hasPreferred = PayChannelList.hasPreferredChannel();
        // get looks up by key, and the null check keeps the type test from running when no visible
        // channel has that key.
        final boolean preferredValid = PayChannelList.getVisibleChannels().get(PayChannelList.getPreferredIndex()) != null
                && PayChannelList.getVisibleChannels().get(PayChannelList.getPreferredIndex()).getType() >= 0;
        final boolean noSms = PayConfigManager.getInstance().getPrimarySms() == -1;

        if (noSelection && firstLaunch && hasPreferred && preferredValid && !noSms) {
            showProDialog();
        } else {
            getActivity().finish();
        }
    }

    /**
     * 返回时，根据用户是第1次或多次启动，用户上次选择和可用性等，智能提示用户进行支付
     */
    private void showProDialog() {
        // Builds a cancelable dialog with two choices: close clears the selection to -1 and
        // finishes, pay sets the current index to the preferred index and finishes.
        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(
                getActivity());
        builder.setCancelable(true)
                .setLineSpacing(ResourceUtils.dpToPx(8.0F))
                .setTitle(ResourceUtils.getString("m4399_rec_pro_dialog_msg_rowa")
                        + "\n" + ResourceUtils.getString("m4399_rec_pro_dialog_msg_rowb"))
                .setNegativeButton(
                        ResourceUtils.getString("m4399_rec_ins_close"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PayChannelList
                                        .setCurrentIndex(-1);
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        }).setPositiveButton(
                ResourceUtils.getString("m4399_rec_pro_dialog_pay"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        int preferredIndex = PayChannelList
                                .getPreferredIndex();
                        PayChannelList.setCurrentIndex(preferredIndex);
                        getActivity().finish();
                    }
                });

        builder.build().show();

        // The launch count is raised a second time during this visit, once the dialog has been
        // shown.
        HistoryStore.incrementLaunchCount();
    }

    /**
     * Draws one row per entry of channels in SparseArray order, reading the shared youbiBalance
     * and couponSupported fields.
     */
    class ChannelAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Every channel has a row. getView collapses the rows flagged to hide on first launch,
            // so positions match valueAt(position) in getView and the click handler.
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            return channels.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from the position only.
            return 0;
        }

        /**
         * View.setAlpha, used below for faded rows, needs API level 11.
         */
        @TargetApi(11)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final ChannelItem channel = channels.valueAt(position);

            // Rows are recycled, so every visibility, alpha, colour and label below is assigned in
            // each branch. Otherwise a reused row would keep the look of the channel it showed
            // before.
            if (convertView == null) {
                view = LayoutInflater
                        .from(getActivity())
                        .inflate(getLayoutId("m4399_rec_channel_item"), null);
            } else {
                view = convertView;
            }

            // 首次启动时，按配置隐藏该渠道
            final boolean needHidden = channel.preferred
                    && HistoryStore.isFirstLaunch();
            if (needHidden) {
                // A row flagged to hide is collapsed only when SMS optimisation is on.
                view.setVisibility(PayConfigManager.getInstance()
                        .shouldOptimizeSms() ? View.GONE : View.VISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }

            // 渠道图标
            final ImageView itemImage = (ImageView) view
                    .findViewById(getViewId("item_image"));
            itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon loads asynchronously. The listener sets it on the captured ImageView only
            // when a bitmap arrives, so a failed load leaves whatever image the view already
            // holds.
            AppEnvironment.getImageLoader()
                    .loadImage(channel.icoUrl,
                            AppEnvironment.getDisplayImageOptions(),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri,
                                                              View view, Bitmap loadedImage) {
                                    if (loadedImage != null) {
                                        BitmapDrawable drawable = new BitmapDrawable(AppEnvironment
                                                .getAppContext().getResources(),
                                                loadedImage);
                                        itemImage.setImageDrawable(drawable);
                                    }
                                }
                            });

            TextView remainView = (TextView) view.findViewById(getViewId("item_remaind_money"));

            // 渠道名
            TextView itemText = (TextView) view.findViewById(getViewId("item_text"));
            itemText.setText(channel.name);

            // 标注label
            TextView itemLabel = (TextView) view.findViewById(getViewId("item_label"));
            View itemArrow = view.findViewById(getViewId("item_arrow"));

            // Made visible on every pass because the last branch below may have hidden the label
            // in a recycled row.
            itemLabel.setVisibility(View.VISIBLE);

            // The youbi row is recognised by its name containing the localised youbi string, and
            // only that row shows the balance line. A loaded balance such as "120" appears in
            // orange with the youbi unit, between the prefix and suffix strings.
            if (channel.name.contains(getString("m4399_rec_channel_youbi"))) {
                remainView.setVisibility(View.VISIBLE);
                if (youbiBalance.equals("-1")) {
                    remainView.setText("【加载失败，点击重试】");
                } else {
                    remainView.setText(Html.fromHtml(getString("m4399_rec_remaind_money_pre") + "<font color='#FD9615'>" + youbiBalance + getString("m4399_rec_unit_youbi") + "</font>" + getString("m4399_rec_remaind_money_after")));
                }
            } else {
                remainView.setVisibility(View.GONE);
            }
            // 维护中的渠道
            if (channel.isMaintained()) {
                itemArrow.setAlpha(0.5f);
                itemImage.setAlpha(0.5f);
                itemText.setAlpha(0.5f);

                itemText.setTextColor(getResources().getColor(getColorId("m4399_rec_color_gray_bbbbbb")));
                itemLabel.setText(getString("m4399_rec_in_maintained"));
                itemLabel
                        .setBackgroundResource(getDrawableId("m4399_rec_channel_label_gray_bg"));
            } else if (channel.getType() == -1) {
                itemArrow.setAlpha(0.5f);
                itemImage.setAlpha(0.5f);
                itemText.setAlpha(0.5f);

                itemText.setTextColor(getResources().getColor(getColorId("m4399_rec_color_gray_bbbbbb")));
                itemLabel.setText(getString("m4399_rec_unsupport_money_recharge"));
                itemLabel
                        .setBackgroundResource(getDrawableId("m4399_rec_channel_label_gray_bg"));
            } else {
                // Full opacity and black text are restored here for rows that may have been greyed
                // in an earlier use.
                itemArrow.setAlpha(1);
                itemImage.setAlpha(1);
                itemText.setAlpha(1);

                itemText.setTextColor(getResources().getColor(getColorId("m4399_rec_color_black_333333")));

                // 优惠券相关标注
                if (couponSupported && channel.getType() == 2) {
                    itemLabel.setText(getString("m4399_rec_unsupport_coupon"));
                    itemLabel
                            .setBackgroundResource(getDrawableId("m4399_rec_channel_label_green_bg"));
                } else if (couponSupported && channel.getType() == 3) {
                    itemLabel.setText(getString("m4399_rec_transform_coupon"));
                    itemLabel
                            .setBackgroundResource(getDrawableId("m4399_rec_channel_label_green_bg"));
                } else if (!TextUtils.isEmpty(channel.getIntroduction())) {
                    itemLabel.setText(channel.getIntroduction());
                    itemLabel
                            .setBackgroundResource(getDrawableId("m4399_rec_channel_label_bg"));
                } else {
                    itemLabel.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }
}
