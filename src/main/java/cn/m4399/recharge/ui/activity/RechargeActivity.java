package cn.m4399.recharge.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.m4399.recharge.RechargeManager;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.HistoryStore;
import cn.m4399.recharge.config.PayChannelIds;
import cn.m4399.recharge.config.PayChannelList;
import cn.m4399.recharge.model.ChannelItem;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardMissFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Hosts the pay pages, starting with the main page. A result page ends the recharge: the result
 * goes to RechargeManager.callback; closing before any result reports the cancel.
 */
public class RechargeActivity extends FragmentActivity implements BaseFragment.FragmentCallback {
    /**
     * The pay id of the channel the pages show; it is saved across recreation.
     */
    private int pageType;
    /**
     * Guards report so RechargeManager.callback hears only one result per activity.
     */
    private boolean resultReported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The pages super.onCreate restores read the page type they were shown for.
            pageType = savedInstanceState.getInt("page_type");
        }
        super.onCreate(savedInstanceState);
        if (RechargeSettings.getInstance().hasProvider()) {
            setRequestedOrientation(RechargeSettings.getInstance().getOrientation());
        }
        setContentView(ResourceUtils.getLayoutId("m4399_rec_activity_recharge"));
        if (savedInstanceState == null) {
            // A fresh start takes the page type from the intent's "dId", with 67 as the default.
            pageType = getIntent().getIntExtra("dId", 67);
            // Not added to the back stack, so back from the main page leaves the activity.
            showPage(new MainFragment(), false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page_type", pageType);
    }

    private void showPage(BaseFragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(ResourceUtils.getViewId("frag_content"), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        // Allows state loss so pages can change after onSaveInstanceState, e.g. from a request
        // callback. Such a change may be lost on recreation.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public int getPageType() {
        return pageType;
    }

    /**
     * The channel cannot pay the order as it is: a game card channel shows its card page (the
     * multi-card channels together, another card alone), any other channel a failure result that
     * says why. A card chosen on the card page only becomes the page type.
     */
    @Override
    public void onCardChanged(int payId) {
        pageType = payId;
        // On the multi-card page, a card change only updates the page type, so no second page is
        // stacked.
        if (getSupportFragmentManager().findFragmentById(ResourceUtils.getViewId("frag_content"))
                instanceof MultiCardMissFragment) {
            return;
        }
        for (int card : PayChannelIds.multiCardChannels) {
            if (card == payId) {
                showPage(new MultiCardMissFragment(), true);
                return;
            }
        }
        if (PayChannelIds.cardChannels.contains(payId)) {
            showPage(new SingleCardMissFragment(), true);
            return;
        }
        // Any other channel ends with a failure result. It uses the shutdown text if the channel
        // is maintained, else the unsupported-amount text.
        ChannelItem channel = PayChannelList.findChannelById(payId);
        String reason = channel.isMaintained() ? channel.shutdownText
                : ResourceUtils.getString("m4399_rec_unsupport_money_recharge");
        onPayResult(PayResultFragment.newInstance(new PayResult(payId, PayResult.FAILED_PAY, reason, "", "")),
                PayResult.FAILED_PAY);
    }

    @Override
    public void onCardSelected(int payId) {
        pageType = payId;
    }

    @Override
    public void onPayStart(BaseFragment fragment, int payId) {
        pageType = payId;
        showPage(fragment, true);
    }

    /**
     * A fragment without a "pay_result" is a page to go on with; one with it is the result page.
     */
    @Override
    public void onPayResult(BaseFragment fragment, int resultCode) {
        PayResult result = fragment.getArguments() == null ? null
                : (PayResult) fragment.getArguments().getParcelable("pay_result");
        if (result == null) {
            // Here the code is the pay id of the page to show.
            onPayStart(fragment, resultCode);
            return;
        }
        pageType = result.getId();
        if (result.isSuccess()) {
            // Only successful payments update the stored type and the count.
            HistoryStore.setType(pageType);
            HistoryStore.incrementTimes();
        }
        // Pops every page on the back stack, so back from the result page cannot return to a pay
        // page.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showPage(fragment, false);
        // Reported at once; the later finish finds the result already reported and sends no
        // cancel.
        report(result.isSuccess(), result.getResultCode(), result.getMessage());
    }

    @Override
    public boolean isPayEnabled() {
        return true;
    }

    @Override
    public void finish() {
        // Sends the cancel only if no result went out before; report ignores repeats.
        report(false, PayResult.USER_CANCELED, PayResult.CANCELED.getMessage());
        super.finish();
    }

    private void report(boolean success, int code, String message) {
        // Without a callback nothing is sent and the flag stays false, so a later report can still
        // go out.
        if (!resultReported && RechargeManager.callback != null) {
            resultReported = true;
            RechargeManager.callback.onResult(success, code, message);
        }
    }
}
