/*
 * Builds the list of pay channels shown to the user from a pay_channels JSON object and marks how
 * each channel can serve a given price. loadChannels groups entries by sdk_rank into ChannelItem
 * objects in the static payChannels, then copies the enabled ones into visibleChannels keyed
 * 0..n-1. updateChannelTypes walks those by position and sets a type code on each one. All state
 * is static and shared, and constructing an instance replaces payChannels, so loadChannels must
 * run on an instance before updateChannelTypes or the visible-channel getters are used.
 */
package cn.m4399.recharge.config;

import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.ChannelItem;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class PayChannelList {
    private static boolean hasPreferred = false;
    // 按sdk_rank存放的全部渠道
    private static SparseArray<ChannelItem> payChannels;
    /**
     * Keys are dense positions 0..n-1, not sdk_rank values, so get(i) and valueAt(i) return the
     * same item.
     */
    private static SparseArray<ChannelItem> visibleChannels;// 可见渠道
    private static int currentIndex = -1;
    /**
     * Stays -1 until updateChannelTypes finds a preferred visible channel.
     */
    private static int preferredIndex = -1;

    public PayChannelList() {
        // Replaces the shared static map, discarding channels from any earlier load.
        payChannels = new SparseArray<ChannelItem>();
    }

    public static boolean hasPreferredChannel() {
        return hasPreferred;
    }

    public static int getPreferredIndex() {
        return preferredIndex;
    }

    private static void filterVisibleChannels() {
        SparseArray<ChannelItem> channels = new SparseArray<ChannelItem>();
        int count = 0;
        // SparseArray iterates in ascending key order, so visible channels keep sdk_rank order.
        // Example: rank 2 disabled, ranks 5 and 9 enabled gives key 0 for rank 5 and key 1 for
        // rank 9.
        for (int i = 0; i < payChannels.size(); i++) {
            ChannelItem channelItem = payChannels.valueAt(i);
            if ((channelItem != null) && (channelItem.enabled)) {
                channels.put(count, channelItem);
                count++;
            }
        }

        visibleChannels = channels;
    }

    public static SparseArray<ChannelItem> getVisibleChannels() {
        return visibleChannels;
    }

    public static SparseArray<ChannelItem> updateChannelTypes(int price) {
        // Requires loadChannels to have run, since the loop reads visibleChannels.
        boolean isSupportExcess = RechargeSettings.getInstance().isSupportExcess();

        for (int i = 0; i < visibleChannels.size(); i++) {
            // A maintained channel gets -2 whatever the price.
            if (visibleChannels.get(i).isMaintained()) {
                visibleChannels.get(i).setType(-2);
            } else {
                // Preferred or confirmable channels are checked against the upper limit and then,
                // when excess is not supported, against the exact amount. Example: price 50 with
                // allowsUpTo(50) true and allowsAmount(50) false gives -1 without excess support
                // and 3 with it.
                if (visibleChannels.get(i).preferred || visibleChannels.get(i).isConfirmable()) {
                    // 获取优先渠道
                    if (visibleChannels.get(i).preferred) {
                        // Nothing here resets the flag, so once any call finds a preferred channel
                        // it stays true. If several visible channels are preferred, the last index
                        // wins.
                        hasPreferred = true;
                        preferredIndex = i;
                    }

                    if (!visibleChannels.get(i).allowsUpTo(price)) {
                        visibleChannels.get(i).setType(-1);
                    } else {
                        if (isSupportExcess) {
                            visibleChannels.get(i).setType(3);
                        } else {
                            if (visibleChannels.get(i).allowsAmount(price)) {
                                visibleChannels.get(i).setType(2);
                            } else {
                                visibleChannels.get(i).setType(-1);
                            }
                        }

                    }
                } else {
                    // Other channels only need the upper limit: 0 if it allows the price,
                    // otherwise -1.
                    if (!visibleChannels.get(i).allowsUpTo(price)) {
                        visibleChannels.get(i).setType(-1);
                    } else {
                        visibleChannels.get(i).setType(0);
                    }
                }
            }
        }
        // Returns the same shared array it changed, so callers see the new types in place.
        return visibleChannels;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static void setCurrentIndex(int currentIndex) {
        PayChannelList.currentIndex = currentIndex;
    }

    /**
     * Scans all loaded channels, including disabled ones, and compares only each ranked item's
     * getId; returns null if none matches.
     */
    public static ChannelItem findChannelById(int payId) {
        for (int i = 0; i < payChannels.size(); i++) {
            if (payChannels.valueAt(i).getId() == payId) {
                return payChannels.valueAt(i);
            }
        }

        return null;
    }

    public boolean loadChannels(JSONObject json) {
        boolean isStuffed;

        if (payChannels == null) {
            payChannels = new SparseArray<ChannelItem>();
        }

        try {
            Iterator<String> channelsIterable = json.keys();
            while (channelsIterable.hasNext()) {
                String key = channelsIterable.next();
                // A non-numeric key throws NumberFormatException. It is caught below, so loading
                // stops while the channels read so far are kept.
                int payId = Integer.parseInt(key);
                JSONObject payIco = json.optJSONObject(key);
                // A key whose value is not an object gives a null payIco, and the resulting
                // exception is caught below. Entries sharing an sdk_rank are merged into one
                // ChannelItem.
                int sdkRank = payIco.optInt("sdk_rank");
                // 短信渠道只保留主短信代码
                if (payIco.optInt("sdk_pay_type") == 3
                        && payId != PayConfigManager.getInstance().getPrimarySms()) {
                    // SMS-type entries (sdk_pay_type 3) whose id is not PayConfigManager's primary
                    // SMS are dropped, so the pay config must be applied before this runs.
                    continue;
                }

                if (payChannels.get(sdkRank, null) != null) {
                    // isNull is also true for a missing key, so when there is no shutdown text the
                    // resource template is filled with the channel name.
                    String shutdownReason = payIco.isNull("shutdown") ? String.format(
                            ResourceUtils.getString("m4399_rec_mt_title"), payIco.optString("name"))
                            : payIco.optString("shutdown");

                    // The first entry at a rank builds the ChannelItem; later entries are added to
                    // it with their allowed money and shutdown reason.
                    payChannels.get(sdkRank).addChannel(payId,
                            payIco.optString("sdk_allow_money"), shutdownReason);
                } else {
                    payChannels.put(sdkRank, new ChannelItem(payId, payIco));
                }
            }

            isStuffed = true;
        } catch (Exception e) {
            isStuffed = false;
            Logger.e("Stuff PayIcoVector error: " + e.getMessage());
        }

        // Runs even after a parse error, so the visible list reflects whatever was loaded.
        filterVisibleChannels();

        logChannels();

        return isStuffed;
    }

    public void logChannels() {
        for (int i = 0; i < payChannels.size(); i++) {
            // Logs positions, not sdk_rank keys.
            Logger.d(i + ": " + payChannels.valueAt(i));
        }
    }
}
