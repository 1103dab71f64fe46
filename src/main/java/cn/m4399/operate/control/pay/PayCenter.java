package cn.m4399.operate.control.pay;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.model.SdkConfig;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.recharge.RechargeManager;
import cn.m4399.recharge.RechargeSettings;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The operate SDK's side of payment: sets up the recharge part with the game's settings, hands it
 * the platform's "pay_config", and starts the game's recharges with the signed-in user.
 */
public class PayCenter {
    private final RechargeManager rechargeManager;

    public PayCenter(Context context) {
        rechargeManager = new RechargeManager(context);
        // At first, the excess setting comes from the game's OperateCenter config.
        applySettings(OperateCenter.getInstance().getConfig().isSupporExcess());
    }

    /**
     * The game's name and union arrive with the same config, so the settings are built again.
     */
    public void applyConfig(JSONObject config) {
        // Rebuilds keep the excess setting RechargeSettings currently holds instead of reading the
        // game's config again.
        applySettings(RechargeSettings.getInstance().isSupportExcess());
        rechargeManager.applyRemoteConfig(config);
    }

    private void applySettings(boolean supportExcess) {
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        SdkConfig game = SdkSession.getInstance().getGameInfo();
        new RechargeSettings.Builder()
                .setDebug(config.isDebugEnabled())
                .setGameUnion(game.getGameUnion())
                .setGameName(game.getGameName())
                .setOrientation(config.getOrientation())
                .setSupportExcess(supportExcess)
                .setServerId(SdkSession.getInstance().getUserInfo().getServerSerial())
                .create();
    }

    public void setSupportExcess(boolean support) {
        rechargeManager.setSupportExcess(support);
    }

    public void recharge(Context context, int amountInYuan, String mark, String deviceId,
                         final OperateCenter.OnRechargeFinishedListener listener) {
        UserInfo user = SdkSession.getInstance().getUserInfo();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", user.getUid());
        params.put("token", user.getAccessToken());
        params.put("uname", user.getName());
        params.put("server", user.getServerSerial());
        params.put("mark", mark);
        // "je" is the amount in whole yuan as decimal text, for example 6 yuan is sent as "6".
        params.put("je", String.valueOf(amountInYuan));
        // The subject is always sent empty.
        params.put("subject", "");
        params.put("device_info", SdkSession.getInstance().getDeviceJson());
        // The result page offers the red-envelope word when it is at hand by then.
        SdkSession.getInstance().getEnvelopeManager().loadWord();
        rechargeManager.startRecharge(context, params, new RechargeManager.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, int code, String message) {
                // The recharge result goes straight to the game's listener, unchanged.
                listener.onRechargeFinished(isSuccess, code, message);
            }
        });
    }
}
