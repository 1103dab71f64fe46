/*
 * Reads one payment type's settings from JSON: name, rank, pay type, tip, amounts, hotline, intro,
 * help URL, finish time, status and maintenance window. unit and hotline start from resource
 * strings, and the three install texts all become sdkName plus a resource suffix. channel and
 * payId stay empty unless set after construction.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

public class PayType {

    public String channel = "";
    public String payId = "";
    public String unit = ResourceUtils.getString("m4399_rec_unit_yuan");
    public String installTitle = "";
    public String installTip = "";
    public String installAction = "";
    public String hotline = ResourceUtils.getString("m4399_rec_hotline_4399");
    public String sdkName;
    public int rank;
    public int payType;
    public double tip;
    public String handMoney;
    public String allowMoney;
    public String intro;
    public String helpUrl;
    public int finishTime;
    public String unknownError;
    public int stat;
    public String shutdownText;
    public String startTime;
    public String endTime;

    public PayType() {
    }

    public PayType(JSONObject json) {
        this();
        sdkName = json.optString("sdk_name");
        rank = json.optInt("sdk_rank");
        // Missing keys fall back to 0 for sdk_pay_type and tip and to 15 for sdk_finish_time; the
        // other optInt reads give 0.
        payType = json.optInt("sdk_pay_type", 0);
        tip = json.optDouble("tip", 0d);
        handMoney = json.optString("sdk_hand_money");
        allowMoney = json.optString("sdk_allow_money");
        // The resource hotline is kept when sdk_telphone is missing or JSON null.
        hotline = !json.isNull("sdk_telphone") ? json.optString("sdk_telphone") : hotline;
        // Turns literal backslash-n pairs in the text into real line breaks.
        intro = json.optString("intro").replace("\\n", "\n");
        helpUrl = json.optString("helpurl");
        finishTime = json.optInt("sdk_finish_time", 15);
        unknownError = json.optString("sdk_unknow_err");
        stat = json.optInt("stat");

        // Same fallback as ChannelItem: a missing or null shutdown text becomes a resource string
        // formatted with the entry's "name".
        if (!json.isNull("shutdown")) {
            shutdownText = json.optString("shutdown");
        } else {
            shutdownText = String.format(ResourceUtils.getString("m4399_rec_mt_title"), json.optString("name"));
        }
        // Unlike ChannelItem, which stores empty strings, missing or null times leave these fields
        // null.
        if (!json.isNull("starttime")) {
            startTime = json.optString("starttime");
        }
        if (!json.isNull("endtime")) {
            endTime = json.optString("endtime");
        }

        // A missing sdk_name makes this start with an empty string, since optString returns "" for
        // it.
        installTitle = sdkName + ResourceUtils.getString("m4399_rec_ins_suffix");
        installTip = installTitle;
        installAction = installTitle;
    }

    @Override
    public String toString() {
        return "PayType: ["
                + channel + ", "
                + payId + ", "
                + unit + ", "
                + installTitle + ", "
                + installTip + ", "
                + installAction + ", "
                + hotline + ", "
                + sdkName + ", "
                + rank + ", "
                + payType + ", "
                + tip + ", "
                + handMoney + ", "
                + allowMoney + ", "
                + intro + ", "
                + helpUrl + ", "
                + finishTime + ", "
                + unknownError + ", "
                + stat + ", "
                + shutdownText + ", "
                + startTime + ", "
                + endTime + ", "
                + "]";
    }
}
