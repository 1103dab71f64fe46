/*
 * Keeps, in process-wide static state, the channel group of each pay id parsed from the server's
 * channel JSON, plus the current order amount. parseChannels builds a new map and swaps it in only
 * after every key has parsed, so getChannelGroup sees either the old map or the complete new one.
 */
package cn.m4399.recharge.config;

import android.util.SparseArray;

import cn.m4399.recharge.model.ChannelGroup;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.utils.common.Logger;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Every configured pay id with its channel settings, whatever icon it is shown under.
 */
public class PayChannelRegistry {
    private static SparseArray<ChannelGroup> groups = new SparseArray<ChannelGroup>();
    // 当前订单金额
    private static String money = "";

    public PayChannelRegistry() {
    }

    public static ChannelGroup getChannelGroup(int payId) {
        // Returns null for a pay id that is not in the map.
        return groups.get(payId);
    }

    public static String getMoney() {
        return money;
    }

    public static void setMoney(String money) {
        PayChannelRegistry.money = money;
    }

    public boolean parseChannels(JSONObject payChannels) {
        SparseArray<ChannelGroup> parsed = new SparseArray<ChannelGroup>();
        try {
            Iterator<String> keys = payChannels.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys must be decimal pay ids; a non-numeric key or a value that is not an object
                // throws and discards the whole parse.
                parsed.put(Integer.parseInt(key), new ChannelGroup(new PayType(payChannels.getJSONObject(key))));
            }
        } catch (Exception e) {
            Logger.e("Parse pay channels error: " + e.getMessage());
            return false;
        }
        groups = parsed;
        return true;
    }
}
