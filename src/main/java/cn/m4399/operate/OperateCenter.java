/*
 * Single entry point through which a game drives the SDK: it sets up the session, builds the
 * account, pay, data-collection, channel and update modules, and forwards each later call to one
 * of them. init must come first, because the modules exist only after SdkSession's base init
 * reports success and initModules runs. The listener passed to init is kept to receive the final
 * init result. Most calls first check ExpiryChecker.isConfigMissing() and then either return
 * quietly or answer their listener with a failure code such as -153 or -4. Several calls that take
 * a Context record it as the session's current activity before doing their work.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.m4399.common.ActionResult;
import cn.m4399.common.BaseInitListener;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.api.StatusMessages;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.channel.ChannelController;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.pay.PayCenter;
import cn.m4399.operate.control.update.UpdateController;
import cn.m4399.operate.util.CrashReporter;
import cn.m4399.operate.util.ExpiryChecker;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

public class OperateCenter {

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static OperateCenter instance = null;

    /**
     * These module fields are null until initModules runs, so any method that reaches them without
     * a guard needs a completed init.
     */
    private AccountCenter accountCenter;
    private PayCenter payCenter;
    private DataCollector collector;
    /**
     * Channel controller; login treats init as unfinished while this is null or not yet inited.
     */
    private ChannelController initializer;
    /**
     * Listener from init; it receives the final init result from the channel controller's
     * callback.
     */
    private OnInitGloabListener initListener;

    private OperateCenterConfig config;

    private OperateCenter() {
    }

    /**
     * 功能描述:获取OperateCenter实例
     */
    public static OperateCenter getInstance() {
        // Creation is synchronized on the class so concurrent first calls cannot build two
        // instances.
        synchronized (OperateCenter.class) {
            if (null == instance) {
                instance = new OperateCenter();
            }
        }
        return instance;
    }

    /**
     * 功能描述：根据传入的状态码得到对应的字符串信息
     *
     * @param resultCode
     * @return String
     */
    public static String getResultMsg(int resultCode) {
        // Looks the code up in StatusMessages.messages, passing the unknown-circumstance string
        // resource as the value for codes with no entry.
        return StatusMessages.messages.get(resultCode,
                ResourceUtils.getString("m4399_ope_sdk_unknown_circumstance"));
    }

    public static final String getVersion() {
        return "2.23.0.4";
    }

    public void destroy() {
        Logger.debug("DESTROY SDK...");
        // All steps share one try, so a Throwable from any of them skips the remaining ones and is
        // only printed. collector is checked because it stays null when init never reached
        // initModules.
        try {
            if (null != collector) {
                collector.destroy();
            }
            SdkSession.getInstance().getBallView().destroy();
            UpdateController.getInstance().destroy();
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public OperateCenterConfig getConfig() {
        return config;
    }

    public void setConfig(OperateCenterConfig config) {
        this.config = config;
    }

    /**
     * <p/>
     * 初始化SDK基础环境，成功后初始化各功能模块
     * 完成会回调 OnInitGloabListener 接口
     *
     * @param context
     * @param listener 回调接口OnInitGloabListener
     */
    public void init(final Context context, final OnInitGloabListener listener) {
        CrashReporter.getInstance().register();
        // Stored before the asynchronous base init starts, since initModules' callback reads it
        // back through getOnInitGloabListener.
        this.initListener = listener;
        SdkSession.getInstance().setActivity(context);
        // initModules runs only after the base environment succeeds; on failure the game's listener
        // hears it at once.
        SdkSession.getInstance().init(context, new BaseInitListener() {

            @Override
            public void onResult(ActionResult actionResult) {
                if (actionResult.isSuccess()) {
                    Logger.debug("Init base info success: %s", actionResult.toString());
                    initModules(context);
                } else {
                    Log.v("m4399SDK", "Init SDK Environment Failed...");
                    // On failure the listener gets an empty User, whose string fields are empty
                    // rather than null.
                    listener.onInitFinished(false, new User());
                }
            }
        });
    }

    /**
     * 初始化初始化器，数据采集，登录模块，充值模块
     *
     * @param context
     */
    private void initModules(final Context context) {
        // Modules are built before the channel controller's init. Its callbacks use collector,
        // payCenter and UpdateController, so those must already exist.
        initializer = new ChannelController(context);
        collector = new DataCollector(context);
        accountCenter = new AccountCenter(context);
        payCenter = new PayCenter(context);
        UpdateController.getInstance().init(context);
        initializer.init(new ChannelController.InitCallback() {

            @Override
            public void onSdkConfig(JSONObject config) {
                // The server config is split: operate_config goes to data collection and
                // pay_config to payments, and a missing section arrives as null.
                collector.applyConfig(config.optJSONObject("operate_config"));
                payCenter.applyConfig(config.optJSONObject("pay_config"));
                UpdateController.getInstance().autoCheck();
            }

            @Override
            public void onInitFinished(boolean isSuccess, User user) {
                // The result goes to the listener from init; then the static login flag is set to
                // the same success value, which isLogin later reports.
                getInstance().getOnInitGloabListener().onInitFinished(isSuccess, user);
                AccountCenter.setLogin(isSuccess);
            }
        });
    }

    public void doCheck(Context context, OnCheckFinishedListener listener) {

        // Returns without calling the listener when config is missing.
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:doCheck()");
            return;
        }

        SdkSession.getInstance().setActivity(context);

        // When the game has adopted automatic updating, manual checks are refused by answering
        // with the shared UpgradeInfo.InvalidUpgrade (code 7).
        if (SdkSession.getInstance().getGameInfo().isAutoUpdateAdapted()) {
            Logger.info("Autoupdae has been adapted, and manual locate is forbit.");
            listener.onCheckResponse(UpgradeInfo.InvalidUpgrade);
            return;
        }

        UpdateController.getInstance().check(listener);
    }

    /**
     * Context is not used; the call goes straight to the UpdateController singleton, with no
     * config guard.
     */
    public void doDownload(Context context, OnDownloadListener listener) {
        UpdateController.getInstance().download(listener);
    }

    /**
     * As with doDownload, the context is unused and there is no config guard.
     */
    public void doInstall(Context context) {
        UpdateController.getInstance().install();
    }

    /**
     * <p/>
     * 登录接口，结果通过 OnLoginFinishedListener 的 onLoginFinished 回调返回
     * <p/>
     * 该接口需要传入调用者程序的Activity对象，调用者请勿传入非Activity的对象
     *
     * @param listener 回调接口OnLoginFinishedListener
     */
    public void login(Context context, final OnLoginFinishedListener listener) {
        // The activity is recorded even when the checks below fail.
        SdkSession.getInstance().setActivity(context);

        // -153 with a null user signals missing config; 21 with an empty User signals that channel
        // init has not finished.
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:login");
            listener.onLoginFinished(false, -153, null);
            return;
        }

        if (null == initializer || !initializer.isInited()) {
            listener.onLoginFinished(false, 21, new User());
            return;
        }

        accountCenter.login(context, listener);
        // The context is cast to Activity here, after login has started, so a non-Activity context
        // throws ClassCastException at this point.
        SdkSession.getInstance().getBallView().setActivity((Activity) context);
    }

    /**
     * 切换帐号的入口方法 ，方法参数跟Login方法基本一样
     *
     * @param listener 回调接口OnLoginFinishedListener
     */
    public void switchAccount(Context context, OnLoginFinishedListener listener) {
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:switchAccount");
            listener.onLoginFinished(false, -153, null);
            return;
        }
        // The current account is logged out first, because login() is reused as is for switching
        // accounts.
        accountCenter.logout(true);
        login(context, listener);
    }

    /**
     * 游戏上报服务器名字给SDK
     *
     * @param serverName
     */
    public void setServer(String serverName) {
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:setServer()");
            return;
        }
        accountCenter.setServer(serverName);
    }

    /**
     * 游戏通知SDK注销用户
     */
    public void logout() {
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:logout");
            return;
        }
        // No listener is notified of this logout.
        accountCenter.logout(false);
    }

    /**
     * <p/>
     * 游戏退出前调用，结果通过 OnQuitGameListener 的 onQuitGame 回调返回
     *
     * @param listener 回调接口QuitGameListener
     */
    public void shouldQuitGame(Context context, OnQuitGameListener listener) {
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:shouldQuitGame()");
            // Returns without calling the listener, so the game gets no quit answer when config is
            // missing.
            return;
        }
        SdkSession.getInstance().setActivity(context);
        accountCenter.confirmQuit(context, listener);
    }

    /**
     * <p/>
     * 获取当前登录的用户信息，SDK未初始化时返回空的User对象
     *
     * @return User对象
     */
    public User getCurrentAccount() {
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:getCurrentAccount()");
            // An empty User, with empty uid, name, nick and state, is returned for missing config
            // instead of null.
            return new User();
        }
        return accountCenter.getCurrentAccount();
    }

    /**
     * 删除特定的缓存帐号
     *
     * @param uid
     * @return uid标识的帐号是否被删除
     */
    public boolean removeCacheAccount(String uid) {
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:removeCacheAccount()");
            return false;
        }
        return accountCenter.removeCacheAccount(uid);
    }

    /**
     * <p/>
     * 获取当前缓存的所有帐号
     *
     * @return 帐号字符串数组
     */
    public String[] getCacheAccounts() {
        // No config guard here; accountCenter is null before initModules, so this needs a
        // completed init.
        return accountCenter.getCacheAccounts();
    }

    /**
     * <p/>
     * 是否已经登录成功
     *
     * @return 是否已经登录
     */
    public boolean isLogin() {
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:isLogin()");
            return false;
        }
        // Reads the static flag set in initModules' onInitFinished callback.
        return AccountCenter.isLogin();
    }

    /**
     * 打开游戏论坛
     */
    public void showGameForum(Activity activity) {
        // Like the other show methods, this has no config guard and needs accountCenter from a
        // completed init.
        accountCenter.showGameForum(activity);
    }

    public void showGameCircleDetail(Activity activity, int postId) {
        accountCenter.showGameCircleDetail(activity, postId);
    }

    /**
     * 打开游戏评论区
     */
    public void showGameCommentArea(Activity activity) {
        accountCenter.showGameCommentArea(activity);
    }

    /**
     * <p/>
     * 支付接口
     */
    public void recharge(Context context, int amountInYuan, String orderID, String deviceId,
                         OnRechargeFinishedListener listener) {
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:recharge()");
            // Missing config is reported through the listener as -153 with the process-killed
            // string resource.
            listener.onRechargeFinished(false, -153,
                    ResourceUtils.getString("m4399_ope_process_killed"));
            return;
        }

        SdkSession.getInstance().setActivity(context);

        payCenter.recharge(context, amountInYuan, orderID, deviceId, listener);
    }

    /**
     * <p>
     * 功能描述：是否支持充值超额
     *
     * @param support 是否支持
     */
    public void setSupportExcess(boolean support) {
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:setSupportExcess()");
            return;
        }
        payCenter.setSupportExcess(support);
    }


    /**
     * 功能描述：获得初始化监听器
     *
     * @return OnInitGloabListener 接口
     */
    public final OnInitGloabListener getOnInitGloabListener() {
        return initListener;
    }

    /**
     * 功能描述：绑定手机号
     *
     * @param listener
     */
    public void bindPhone(Context context, OnPhoneBindResultListener listener) {
        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:bindPhone()");
            // Phone binding reports missing config as -4 instead of -153.
            listener.onPhoneBindResult(-4, "SDK进程被杀");
            return;
        }
        accountCenter.bindPhone(context, listener);
    }

    /**
     * 功能描述：检查绑定手机号的状态
     *
     * @param listener
     */
    public void checkBindPhoneState(OnCheckPhoneBindStateListener listener) {

        if (ExpiryChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:checkBindPhoneState()");
            listener.onCheckPhoneBindState(-4, "SDK进程被杀");
            return;
        }

        accountCenter.checkBindPhoneState(listener);
    }

    public interface OnScreenshotListener {
        public void onGetData(int resultCode, Intent data);
    }

    /**
     * Of its three callbacks, this class itself invokes only onInitFinished.
     */
    public interface OnInitGloabListener {
        public void onInitFinished(boolean isSuc, User user);

        public void onSwitchUserAccountFinished(boolean isSuc, User user);

        public void onUserAccountLogout(boolean isSuc, int stateCode);
    }

    public interface OnLoginFinishedListener {
        /**
         * @param isSuc     是否登录成功
         * @param stateCode
         * @param user
         */
        public void onLoginFinished(boolean isSuc, int stateCode, User user);
    }

    public interface OnQuitGameListener {
        public void onQuitGame(boolean isQuit);
    }

    public interface OnCheckFinishedListener {
        public void onCheckResponse(UpgradeInfo info);
    }

    public interface OnDownloadListener {
        void onDownloadStart();
        void onDownloadProgress(long current, long total);
        void onDownloadSuccess();
        void onDownloadFail(int code, String msg);
    }

    public interface OnRechargeFinishedListener {
        public void onRechargeFinished(boolean isSuc, int stateCode, String stateMsg);
    }

    /**
     * 功能描述：绑定手机号返回结果接口
     */
    public interface OnPhoneBindResultListener {
        public void onPhoneBindResult(int resCode, String msg);
    }

    /**
     * 功能描述：检查手机号绑定状态接口
     */
    public interface OnCheckPhoneBindStateListener {
        public void onCheckPhoneBindState(int resCode, String msg);
    }

}
