/*
 * Runs a recharge from request to payment screen. startRecharge stores the result callback in a
 * static field, records device info and verifies the user. On success it goes straight to
 * prepareRecharge if channel configuration is already loaded; otherwise init fetches it first and
 * reports error 3008 or the loader's error through the same callback. prepareRecharge clears
 * cached payment data, starts a quiet background balance query and opens RechargeActivity without
 * waiting for it, passing a pay ID chosen from stored history. applyRemoteConfig can push
 * configuration in and sets the same ready flag.
 */
package cn.m4399.recharge;

import android.content.Context;
import android.content.Intent;

import cn.m4399.common.ActionResult;
import cn.m4399.common.BaseInitListener;
import cn.m4399.recharge.control.payimpl.PayImplCache;
import cn.m4399.recharge.control.request.BalanceRequest;
import cn.m4399.recharge.config.AppEnvironment;
import cn.m4399.recharge.config.HistoryStore;
import cn.m4399.recharge.config.PayChannelIds;
import cn.m4399.recharge.config.PayChannelList;
import cn.m4399.recharge.config.PayChannelRegistry;
import cn.m4399.recharge.config.PayConfigManager;
import cn.m4399.recharge.config.RequestTask;
import cn.m4399.recharge.model.ChannelGroup;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.model.UserAccount;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * SDK 主调用类。
 * <p>
 * 用于接管充值请求流程，传入必要的参数、渠道配置以及用户信息，并发起充值请求。
 */
public class RechargeManager {

    /**
     * Shared by all instances and replaced on each startRecharge, so only the latest caller is
     * notified; init and the verifier listener read it later.
     */
    public static ResultCallback callback;

    private PayConfigManager configLoader;
    private PayChannelRegistry channelRegistry;
    private PayChannelList channelList;
    /**
     * Set only by applyPayChannels, and true only when both the channel registry and the channel
     * list parsed successfully.
     */
    private boolean configReady = false;

    /**
     * Initializes the app environment before any request runs; the registry and list stay empty
     * until applyPayChannels fills them.
     */
    public RechargeManager(Context context) {
        AppEnvironment.getInstance().init(context);
        channelRegistry = new PayChannelRegistry();
        channelList = new PayChannelList();
        configLoader = PayConfigManager.getInstance();
    }

    /**
     * Sends uid, token and game union as a balance request; the callback parameter hides the
     * static field, so results go to this YoubiCallback, and event carries the RequestTask flags.
     */
    private static void inquiryYoubi(final Context context, String uid, String token, String gameUnion, int event, final YoubiCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnion);
        Logger.debug("inquiryYoubiImpl params: uid=" + uid + ", game_union=" + gameUnion);

        new RequestTask<String>(context, new BalanceRequest(params),
                new RequestTask.Callback<String>() {

                    @Override
                    public void onResult(boolean isOk, int code, String result,
                                           String desp) {
                        callback.onYoubiInquired(isOk, code, result, desp);
                    }
                }).execute(event, ResourceUtils.getString("m4399_rec_fetching_youbi_balance"));
    }

    /**
     * 设置与使用外部传入的支付渠道配置
     *
     * @param jsonObject 支付渠道配置
     */
    public void applyRemoteConfig(JSONObject jsonObject) {
        Logger.info("Get rec config from outside...");
        if (jsonObject != null) {
            // Null is ignored. The whole object goes to the loader, but only pay_channels updates
            // channel state; if that key is absent, configReady keeps its previous value.
            configLoader.applyConfig(jsonObject);
            applyPayChannels(jsonObject.optJSONObject("pay_channels"));
        }
    }

    /**
     * 初始化充值配置
     *
     * @param context 上下文
     */
    private void init(final Context context) {
        Logger.debug("Retry to get rec config from web...");
        // On load, readiness is recomputed from pay_channels before choosing between preparing and
        // reporting 3008; a null object runs neither branch.
        configLoader.init(context, false,
                new PayConfigManager.PayConfigCallback() {

                    @Override
                    public void onConfigLoaded(JSONObject jsonObject) {
                        if (jsonObject != null) {
                            applyPayChannels(jsonObject.optJSONObject("pay_channels"));
                            if (configReady) {
                                prepareRecharge(context);
                            } else {
                                callback.onResult(false, 3008,
                                        ResourceUtils.getString("m4399_rec_result_access_rec_config_error"));
                            }
                        }
                    }

                    @Override
                    public void onConfigError(int code, String message) {
                        // Loader errors pass through with their own code, and the launched flag is
                        // set as on a failed verification.
                        callback.onResult(false, code, message);
                        HistoryStore.setSdkLaunched(true);
                    }
                });
    }

    /**
     * 设置要使用的支付渠道
     *
     * @param payChannels 渠道配置
     */
    private void applyPayChannels(JSONObject payChannels) {
        // A null argument leaves the earlier channel state and configReady as they were.
        if (payChannels != null) {
            // 设置默认支付渠道
            int primary = PayConfigManager.getInstance().getPrimarySms();
            // Adopts the primary SMS code as the channel only if it is positive, not an SMS channel,
            // and present in pay_channels.
            if (primary > 0 && !PayChannelIds.smsChannels.contains(primary)
                    && !payChannels.isNull(String.valueOf(primary)))
                PayChannelIds.primarySmsChannel = primary;

            // 设置充值渠道
            boolean isChannelOk = channelRegistry.parseChannels(payChannels);
            // 设置指定充值方式下的渠道
            boolean isPayIdOk = channelList.loadChannels(payChannels);
            // 一切就绪，可以正常充值
            configReady = isChannelOk && isPayIdOk;
        }
    }

    /**
     * 每次充值前都要调用 startRecharge 接口，进行充值前的初始化工作 <br>
     * 如果充值配置信息在 sdk 初始化时已取得则直接进行充值，未取得则会请求服务器
     *
     * @param context  上下文
     * @param params   充值请求参数
     * @param callback 充值流程结束时的回调
     */
    public void startRecharge(final Context context, final HashMap<String, String> params, ResultCallback callback) {
        // Every later report in this flow, including those from init, goes to this callback.
        RechargeManager.callback = callback;
        // A missing device_info key passes null on.
        AppEnvironment.getInstance().setDeviceInfo(params.get("device_info"));

        UserAccount userAccount = UserAccount.getInstance();
        // setParams returns the account so the verifier is reached in one chain; it gets both the
        // result listener and an amount checker reading je from the same map.
        userAccount.setParams(params).getVerifier().verify(new BaseInitListener() {

            @Override
            public void onResult(ActionResult result) {
                // 如果返回错误，则直接通知用户
                if (result.isSuccess()) {
                    // A successful check clears the launched flag before configuration is used or
                    // fetched.
                    HistoryStore.setSdkLaunched(false);
                    if (configReady) {
                        prepareRecharge(context);
                    } else {
                        // 否则重新请求配置信息
                        init(context);
                    }
                } else {
                    HistoryStore.setSdkLaunched(true);
                    // A failed verification reports the same code 3008 and message as a
                    // configuration failure.
                    RechargeManager.callback.onResult(false, 3008,
                            ResourceUtils.getString("m4399_rec_result_access_rec_config_error"));
                }
            }

        }, new CouponHelper.AmountChecker() {

            @Override
            public boolean check(int limit, int amount) {
                // The filter accepts an entry only when the amount in "je" is at least the limit. A
                // missing or non-numeric amount becomes -1 and rejects all entries.
                return StringUtils.toInt(params.get("je"), -1) >= limit;
            }
        });
    }

    /**
     * 进入充值前的准备操作和检查工作
     *
     * @param context 上下文
     */
    public void prepareRecharge(final Context context) {
        // 清理上次数据
        PayImplCache.clear();
        final UserAccount userAccount = UserAccount.getInstance();
        // The two flags combine as bits; the query runs while the activity opens, so the balance
        // may arrive after the screen shows.
        inquiryYoubi(context, userAccount.getUid(), userAccount.getToken(), RechargeSettings.getInstance().getGameUnion(),
                RequestTask.FLAG_QUIET | RequestTask.FLAG_BACKGROUND, new YoubiCallback() {

                    @Override
                    public void onYoubiInquired(boolean isOk, int code, String result, String desp) {
                        Logger.debug("Pre-inquiry youbi: " + isOk + ", " + code + ", " + desp);
                        if (isOk) {
                            // Only a successful answer is cached, and the value stored is desp.
                            PayImplCache.setYoubi(desp);
                        }
                    }
                });
        // 打开充值界面
        openRechargeActivity(context);
    }

    /**
     * 设置 sdk 是否支持超额充值
     *
     * @param isSupport true 允许
     */
    public void setSupportExcess(boolean isSupport) {
        RechargeSettings.getInstance().setSupportExcess(isSupport);
    }

    /**
     * 打开充值页面，没有历史记录时使用默认支付方式，<br>
     * 否则使用推测出的支付方式
     *
     * @param context 上下文
     */
    public void openRechargeActivity(Context context) {
        // 获取上次使用的支付类型
        int payId = HistoryStore.getTimes() == 0 ? 67 : deducePayId();
        // With zero recorded times the default 67 is used, otherwise deducePayId picks from
        // history; the choice reaches RechargeActivity as the dId extra.
        Intent intent = new Intent(context, RechargeActivity.class);
        intent.putExtra("dId", payId);
        context.startActivity(intent);
    }

    /**
     * 根据渠道配置和使用历史推测推荐支付渠道
     *
     * @return 支付 ID
     */
    public int deducePayId() {
        // 获取历史支付方式
        int top = HistoryStore.getType();
        // Every path that cannot trust the stored type falls back to 67. This covers 68, SMS
        // channels, unknown or disabled groups, and groups unavailable for the account.
        if (top == 68) {
            top = 67;
        } else if (PayChannelIds.smsChannels.contains(top)) {
            top = 67;
        } else {
            ChannelGroup group = PayChannelRegistry.getChannelGroup(top);
            if (group == null) {
                top = 67;
            } else if (group.isDisabled()) {
                top = 67;
            } else {
                // 历史支付方式是否仍然可用
                boolean supportExcess = RechargeSettings.getInstance().isSupportExcess();
                String accName = UserAccount.getInstance().getAccountName();
                // The excess setting decides which availability test the account must pass;
                // failing the chosen test falls back to 67, passing it keeps the stored type.
                if (supportExcess) {
                    if (!group.isExcessAvailable(accName)) {
                        top = 67;
                    }
                } else {
                    if (!group.isAvailable(accName)) {
                        top = 67;
                    }
                }
            }
        }
        Logger.debug("deducePayId: " + top);
        return top;
    }

    /**
     * isOk reports whether the query succeeded; prepareRecharge caches desp only then.
     */
    public interface YoubiCallback {

        /**
         * 接口调用结果回调
         */
        void onYoubiInquired(boolean isOk, int code, String result, String desp);
    }

    /**
     * Final outcome of the flow; failures here carry 3008 or the config loader's own code.
     */
    public interface ResultCallback {
        void onResult(boolean isSuccess, int code, String message);
    }
}
