package cn.m4399.recharge.model;

import cn.m4399.recharge.config.PayChannelRegistry;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * The settings of one pay id and the amount rules that follow from them.
 */
public class ChannelGroup {
    public PayType info;

    public ChannelGroup(PayType info) {
        this.info = info;
    }

    /**
     * True while the current time lies between start and end, both epoch seconds.
     */
    public static boolean isShutdown(String start, String end) {
        long now = System.currentTimeMillis() / 1000;
        long to = toSeconds(end);
        // An unset or unreadable end (0) never shuts the channel. An unreadable start counts as 0,
        // so then only end matters. E.g. start 100, end 200: the channel is shut while now is in
        // [100, 200).
        return to > 0 && toSeconds(start) <= now && now < to;
    }

    private static long toSeconds(String time) {
        try {
            // Any parse failure, including a null string, yields 0.
            return Long.parseLong(time.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean isDisabled() {
        return isShutdown(info.startTime, info.endTime);
    }

    /**
     * Usable for the current order amount.
     */
    public boolean isAvailable() {
        return !isDisabled() && supportsAmount(PayChannelRegistry.getMoney());
    }

    public boolean isAvailable(String accountName) {
        // The account name is not used; the result equals isAvailable().
        return isAvailable();
    }

    public boolean isExcessAvailable(String accountName) {
        return !isDisabled() && supportsExcessAmount(PayChannelRegistry.getMoney());
    }

    /**
     * The amount is one of the allowed amounts, e.g. "30" for "10-50,100".
     */
    public boolean supportsAmount(String amount) {
        return StringUtils.isAllowed(amount, info.allowMoney);
    }

    /**
     * Some allowed amount covers the amount, e.g. "60" for "10-50,100", paid with 100.
     */
    public boolean supportsExcessAmount(String amount) {
        int value = StringUtils.toInt(amount, -1);
        // Splits on both commas and dashes, so range ends count as bounds: "10-50,100" gives 10,
        // 50, 100.
        for (String bound : info.allowMoney.split(",|-")) {
            // An unreadable or non-positive amount is never supported. A bound that fails to parse
            // counts as 0 and covers nothing.
            if (value > 0 && value <= StringUtils.toInt(bound, 0)) {
                return true;
            }
        }
        return false;
    }
}
