package cn.m4399.recharge.config;

import java.util.HashSet;

/**
 * 支付渠道 id 集合
 */
public final class PayChannelIds {

    /**
     * SMS pay channels; a lookup with contains is constant time, so membership checks stay cheap
     * per channel.
     */
    public static HashSet<Integer> smsChannels = new HashSet<Integer>();
    /**
     * These three ids are added to cardPayChannels and cardChannels below as well, so a change
     * here must be repeated there.
     */
    public static int[] multiCardChannels = new int[]{73, 74, 75};
    public static HashSet<Integer> cardPayChannels = new HashSet<Integer>();
    /**
     * The value -1 matches no pay id until it is set, and PayImplFactory compares against it along
     * with smsChannels.
     */
    public static int primarySmsChannel = -1;
    public static HashSet<Integer> cardChannels = new HashSet<Integer>();

    static {
        smsChannels.add(79);
        smsChannels.add(86);
        smsChannels.add(80);
        smsChannels.add(116);
        smsChannels.add(118);
        smsChannels.add(117);

        // The three cards of the multi-card page are also card-pay channels and card channels, so
        // an id can be in more than one set.
        cardPayChannels.add(73);
        cardPayChannels.add(74);
        cardPayChannels.add(75);

        cardChannels.add(73);
        cardChannels.add(74);
        cardChannels.add(75);
        cardChannels.add(72);
        cardChannels.add(222);
    }
}
