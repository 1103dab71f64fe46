/*
 * Turns one pay-channel JSON entry into a display item with name, rank, allowed amounts, icon,
 * maintenance window and intro. It derives enabled, preferred and confirmable from the channel-id
 * sets in PayChannelIds and the primary SMS setting. addChannel folds more channel ids into the
 * same item by appending their allowed amounts and shutdown texts. isAvailable then needs every
 * merged id's registered ChannelGroup to be available, and allowsUpTo reads the merged amount
 * list.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.config.PayChannelIds;
import cn.m4399.recharge.config.PayChannelRegistry;
import cn.m4399.recharge.config.PayConfigManager;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class ChannelItem {

    /**
     * Id given at construction; getId keeps returning it after addChannel merges other ids.
     */
    private int channelId;
    /**
     * Not set by the constructor, so it stays 0 until setType.
     */
    private int type;
    public String name;
    public int rank;
    /**
     * Always holds the construction id; since it is a set, merging an id already present changes
     * nothing.
     */
    public Set<Integer> channelIds;
    // 是否可用
    public boolean enabled;
    public String handMoney;
    /**
     * Comma-joined amount list; addChannel appends to it, and allowsUpTo splits it on commas and
     * dashes.
     */
    public String allowMoney;
    public String icoUrl;
    public String icoName;

    public String startTime;
    public String endTime;
    public String shutdownText;
    private String introduction;
    public boolean preferred;
    private boolean confirmable;

    /**
     * optString and optInt give an empty string or 0 for missing keys, so the string fields set
     * here are never null.
     */
    public ChannelItem(int channelId, JSONObject json) {
        this.name = json.optString("sdk_name");
        this.rank = json.optInt("sdk_rank");
        this.channelId = channelId;
        this.channelIds = new HashSet<>();
        channelIds.add(channelId);
        this.enabled = true;
        // SMS channels are disabled when no primary SMS is configured, which is
        // signalled by -1.
        if (PayChannelIds.smsChannels.contains(channelId) &&
                PayConfigManager.getInstance().getPrimarySms() == -1) {
            this.enabled = false;
        }
        this.icoUrl = json.optString("ico_url");
        // Keeps the text after the last slash: "a/b/c.png" gives "c.png"; with no slash
        // lastIndexOf is -1, so the whole URL is kept.
        this.icoName = icoUrl.substring(icoUrl.lastIndexOf('/') + 1);
        this.handMoney = json.optString("sdk_hand_money");
        this.allowMoney = json.optString("sdk_allow_money");
        // isNull is true both for a missing key and for a JSON null; the fallback formats a
        // resource string with the entry's "name" field, not "sdk_name".
        if (json.isNull("shutdown")) {
            this.shutdownText = String.format(ResourceUtils.getString("m4399_rec_mt_title"), json.optString("name"));
        } else {
            this.shutdownText = json.optString("shutdown");
        }
        this.startTime = json.optString("starttime");
        this.endTime = json.optString("endtime");
        this.introduction = json.optString("introduction");
        // SMS channels, or the primary SMS channel, are preferred. getPayableMoney does not
        // take a coupon off their price.
        this.preferred = PayChannelIds.smsChannels.contains(channelId) ||
                PayChannelIds.primarySmsChannel == channelId;
        // Card channels and card-pay channels are confirmable. getPayableMoney does not take a
        // coupon off their price either.
        this.confirmable = PayChannelIds.cardChannels.contains(channelId) ||
                PayChannelIds.cardPayChannels.contains(channelId);
    }

    /**
     * Starts true and ANDs in each merged id's group availability; ids without a registered
     * ChannelGroup are skipped, so if none is registered the result is true.
     */
    public boolean isAvailable() {
        boolean result = true;
        for (Integer channel : channelIds) {
            ChannelGroup group = PayChannelRegistry.getChannelGroup(channel);
            if (group != null) {
                result = result && group.isAvailable();
            }
        }
        return result;
    }

    /**
     * Only a new id changes the item: "10,20" merged with "50-100" gives "10,20,50-100", and the
     * shutdown texts are joined by a newline. Name, rank, icon, times and flags stay those of the
     * first id.
     */
    public void addChannel(int channelId, String allowMoney, String shutdownText) {
        if (!channelIds.contains(channelId)) {
            this.allowMoney += "," + allowMoney;
            this.shutdownText += "\n" + shutdownText;
            this.channelIds.add(channelId);
        }
    }

    @Override
    public String toString() {
        return "PayIco: ["
                + name + ", "
                + rank + ", "
                + channelIds.toString() + ", "
                + enabled + ", "
                + handMoney + ", "
                + allowMoney + ", "
                + icoName + ", "
                + icoUrl + ", "
                + startTime + ", "
                + endTime + ", "
                + shutdownText
                + "]";
    }

    public boolean allowsMoney(String money) {
        return StringUtils.isAllowed(money, allowMoney);
    }

    public boolean allowsAmount(int amount) {
        return StringUtils.isAllowed(String.valueOf(amount), allowMoney);
    }

    /**
     * Takes the largest number in allowMoney, whether it opens or closes a range, and compares
     * amount with it: "10,50-100" gives 10, 50 and 100, so 80 passes and 120 fails. Each segment
     * goes through StringUtils.parseInt with 0 as the fallback argument, and a null allowMoney
     * returns false.
     */
    public boolean allowsUpTo(int amount) {
        if (allowMoney != null) {
            int max = -1;
            String[] segments = allowMoney.split(",|-");
            for (int i = segments.length; i > 0; i--) {
                int segEnd = StringUtils.parseInt(segments[i - 1], 0);
                max = max > segEnd ? max : segEnd;
            }
            return amount <= max;
        } else {
            return false;
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIntroduction() {
        return introduction;
    }

    public boolean isConfirmable() {
        return confirmable;
    }

    public int getId() {
        return channelId;
    }

    /**
     * In maintenance while the current time lies between starttime and endtime (epoch seconds).
     */
    public boolean isMaintained() {
        return ChannelGroup.isShutdown(startTime, endTime);
    }

    /**
     * 0 for the youbi channel, whose use depends on the fetched balance; 1 for the others.
     */
    public int getBalanceFlag() {
        return name.contains(ResourceUtils.getString("m4399_rec_channel_youbi")) ? 0 : 1;
    }
}
