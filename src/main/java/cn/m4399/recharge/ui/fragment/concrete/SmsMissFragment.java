package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;

/**
 * A channel page for an amount the channel cannot take as it is: the sum becomes the smallest
 * amount the channel allows that covers the order.
 */
public abstract class SmsMissFragment extends TypeFragment {
    protected String[] amountOptions;

    @Override
    protected void initViews() {
        super.initViews();
        initAmountOptions();
        // When no allowed amount is at or above the order, the order's own amount stays the sum.
        setSum(amountOptions.length > 0 ? amountOptions[0] : payInfo.getMoney());
    }

    /**
     * The allowed amounts of the channel from the order amount up, e.g. 30 and 50 for an order of
     * 20 and "10,30,50".
     */
    protected void initAmountOptions() {
        int amount = payInfo.getMoneyValue();
        ArrayList<String> options = new ArrayList<String>();
        // Options keep allowMoney's order, so the first option is the smallest only if that list
        // is ascending. Unreadable entries count as 0.
        for (String option : payChannel.info.allowMoney.split(",")) {
            if (StringUtils.toInt(option, 0) >= amount) {
                options.add(option);
            }
        }
        amountOptions = options.toArray(new String[options.size()]);
    }

    /**
     * Shows the page again for the channel chosen.
     */
    protected void refreshPage() {
        initViews();
    }
}
