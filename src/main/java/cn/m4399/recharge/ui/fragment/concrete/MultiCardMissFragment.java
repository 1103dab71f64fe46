/*
 * Card payment page that lists several card channels in a grid. onCreate builds cardList from the
 * channels that accept the order amount and makes the first of them the page's channel.
 * onCreateView inflates the grid layout, finds the card input fields, then runs the inherited view
 * setup plus the grid. Tapping a card moves the highlight, tells the host through onCardChanged,
 * and reruns the inherited initData and refreshPage. Serial, password and paying come from
 * SingleCardMissFragment.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.PayChannelIds;
import cn.m4399.recharge.config.PayChannelRegistry;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.model.CardItem;
import cn.m4399.recharge.model.ChannelGroup;
import cn.m4399.recharge.model.PayOrder;

import java.util.ArrayList;

/**
 * 展示多种可选的点卡充值方式.
 */
public class MultiCardMissFragment extends SingleCardMissFragment {
    /**
     * Filled by loadCardList in multiCardChannels order; its positions are the grid positions.
     */
    private ArrayList<CardItem> cardList;
    private GridView cardGridView;

    /**
     * loadCardList overwrites the mId set by super.onCreate, so channel and controller are
     * reloaded for the first listed card. The order copy from initData is kept. Without it (the
     * SDK is gone) there are no cards to load, and the page only closes.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (payInfo == null) {
            return;
        }

        loadCardList();

        payChannel = PayChannelRegistry.getChannelGroup(mId);
        payController = PayImplFactory.create(getActivity(), mId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // An expired page builds no grid here and hands view creation to the parent.
        if (checkExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_page_sup_multi_card"),
                container, false);
        // Here the input fields are found before initViews, the reverse of the order in
        // SingleCardMissFragment.
        initEditViews();
        initViews();
        return rootView;
    }

    /**
     * Keeps multiCardChannels order and lists a card only when its channel accepts the order amount. Excess
     * support switches which amount check is used. An empty list makes get(0) throw.
     */
    private void loadCardList() {
        boolean isSupportExcess = RechargeSettings.getInstance()
                .isSupportExcess();
        String payAmount = PayOrder.getInstance().getMoney();
        cardList = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < PayChannelIds.multiCardChannels.length; i++) {
            int cardType = PayChannelIds.multiCardChannels[i];
            ChannelGroup channelGroup = PayChannelRegistry.getChannelGroup(cardType);
            // isSupportExcess selects exactly one of these two tests, so each card is added at
            // most once. count always equals the list size, so add(count++, ...) appends. Example:
            // without excess, if channels A and C accept the amount and B does not, the list is
            // [A, C].
            if (!isSupportExcess && channelGroup != null
                    && channelGroup.supportsAmount(payAmount)) {
                cardList.add(count++, new CardItem(cardType,
                        channelGroup.info.sdkName));
            }

            if (isSupportExcess && channelGroup != null
                    && channelGroup.supportsExcessAmount(payAmount)) {
                cardList.add(count++, new CardItem(cardType,
                        channelGroup.info.sdkName));
            }
        }

        // The first accepted card becomes the page's pay id, which CardAdapter then highlights.
        mId = cardList.get(0).id;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initCardGrid();
    }

    /**
     * On a repeat call, the old grid's child views are cleared before a new adapter with a fresh
     * selection is attached; the layout must contain the grid.
     */
    protected void initCardGrid() {
        if (cardGridView != null) {
            cardGridView.removeAllViewsInLayout();
        }
        cardGridView = (GridView) findViewByName("card_type_gridview");
        cardGridView.setAdapter(new CardAdapter());
    }

    /**
     * The host hears of the new card before initData runs, because TypeFragment.initData takes mId
     * from the host's getPageType rather than from the value just set.
     */
    private void selectCard(int position) {
        mId = cardList.get(position).id;
        callback.onCardChanged(mId);
        super.initData();
        refreshPage();
    }

    protected void onPay() {
        super.onPay();
    }

    private class CardAdapter extends BaseAdapter {
        private int selectedPosition;

        /**
         * Highlights the card whose id equals mId; with no match, selectedPosition stays 0.
         */
        public CardAdapter() {
            for (int i = 0; i < cardList.size(); i++) {
                if (cardList.get(i).id == mId) {
                    selectedPosition = i;
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return cardList.size();
        }

        @Override
        public Object getItem(int position) {
            return cardList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        getLayoutId("m4399_rec_item_card"), null);
            }
            TextView tv = (TextView) convertView.findViewById(getViewId(
                    "card_tv"));
            ImageView img = (ImageView) convertView
                    .findViewById(getViewId("card_img"));
            tv.setText(cardList.get(position).name);

            img.setSelected(position == selectedPosition);
            // The listener is set on every getView call, so a recycled view always carries its
            // current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The previous highlight is cleared through the parent's child views.
                    // getChildAt counts only visible children, from the first visible position; an
                    // item scrolled away has no child, and getView sets it again when it returns.
                    View previous = parent.getChildAt(selectedPosition
                            - ((GridView) parent).getFirstVisiblePosition());
                    // Example: with card 5 selected and first visible position 3, the previous
                    // card is child 2. Tapping the already selected card skips the clearing and
                    // selects it again.
                    if (selectedPosition != position && previous != null) {
                        ImageView previousImg = (ImageView) previous
                                .findViewById(getViewId("card_img"));
                        if (previousImg != null) {
                            previousImg.setSelected(false);
                        }
                    }
                    ImageView imgView = (ImageView) v
                            .findViewById(getViewId("card_img"));
                    imgView.setSelected(true);

                    // selectCard reloads and refreshes the page before selectedPosition moves, so
                    // the adapter still holds the old position during that call.
                    selectCard(position);
                    selectedPosition = position;
                }
            });
            return convertView;
        }
    }
}
