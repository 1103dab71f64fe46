package cn.m4399.operate.control.pay;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONObject;

/**
 * The operate SDK's side of payment: takes the platform's "pay_config" and the game's recharge
 * calls. The payment flow itself is not joined here yet.
 */
public class PayCenter {
    private final Context context;
    private JSONObject payConfig;
    private boolean supportExcess;

    public PayCenter(Context context) {
        this.context = context;
        this.supportExcess = OperateCenter.getInstance().getConfig().isSupporExcess();
    }

    public void applyConfig(JSONObject config) {
        this.payConfig = config;
    }

    public void setSupportExcess(boolean support) {
        this.supportExcess = support;
    }

    public void recharge(Context context, int amountInYuan, String mark, String deviceId,
                         OperateCenter.OnRechargeFinishedListener listener) {
        Logger.error("recharge is not available yet: %d, %s", amountInYuan, mark);
    }
}
