/*
 * Runs SDK start-up in a fixed order: it loads a native library, settles the device udid, fills in
 * a missing channel id, then loads config and validates the user, and reports through
 * InitCallback. When the session has no udid yet, init binds to an AIDL service in another package
 * and waits up to 1.5 seconds. Every outcome (reply, bind failure, remote error, timeout) is
 * posted to mHandler, and the udidReceived flag lets only the first one continue to onUdidReady.
 * mHandler is created with no Looper argument, so it runs on the thread that constructed this
 * controller, and that thread must have a Looper. isInited turns true only after user validation
 * calls back, whether it passed or failed.
 */
package cn.m4399.operate.control.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.api.ConfigLoader;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.ConfigManager;
import cn.m4399.operate.control.accountcenter.UserValidator;
import cn.m4399.operate.model.SdkConfig;
import cn.m4399.operate.util.ApkUtil;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.json.JSONObject;

/**
 * 管理多渠道包相关逻辑.
 *
 */
public class ChannelController {
    /**
     * Message codes for mHandler. They are used only inside this class.
     */
    private final int MSG_SUCCESS = 0x00;
    private final int MSG_FAILURE = 0x01;
    private final int MSG_TIMEOUT = 0x02;
    private Context context;
    private ConfigManager configManager;
    private UserValidator userValidator;
    private ConfigLoader configLoader;
    /**
     * True once user validation has called back, on success or failure, so it means "finished"
     * rather than "logged in".
     */
    private boolean inited;
    /**
     * Set by whichever udid outcome reaches mHandler first. It is never reset, so the udid is
     * settled once per controller.
     */
    private boolean udidReceived;

    private InitCallback initCallback;

    /**
     * Stays null when the session already has a udid. unbindUdidService checks for null because of
     * this.
     */
    UdidServiceConnection serviceConnection;
    /**
     * Assigned in onServiceConnected. The AIDL callback uses it to unregister itself.
     */
    ITaskBinder taskBinder;

    public ChannelController(Context context) {
        this.context = context;

        configManager = new ConfigManager(context);
        userValidator = new UserValidator();
        configLoader = new ConfigLoader(context);

        inited = false;
    }

    public void init(InitCallback initCallback) {
        this.initCallback = initCallback;

        // If the native library is missing, failure goes to the global listener from
        // OperateCenter, not to initCallback, and nothing else runs.
        if (!loadNativeLibrary()) {
            OperateCenter.getInstance().getOnInitGloabListener().onInitFinished(false, new User());
            return;
        }

        // 是否需要获取UdId
        if (SdkSession.getInstance().getDeviceInfo().getUdid() != null) {
            onUdidReady();
        } else {
            // scan and connect with channel center to get udid.
            serviceConnection = new UdidServiceConnection();
            Intent intent = new Intent("com.m4399.gamecenter.aidl.channel.service");
            intent.setPackage("com.m4399.gamecenter");
            // bindService returns false when no matching service exists. A failure message is then
            // posted at once, so init still goes on with an empty udid.
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                Logger.trace("Unable to start game center channel service...", new Object[0]);
            } else {
                // If no reply has come within 1500 ms, the timeout branch continues with an empty
                // udid. The timeout message is never removed, so it is still delivered after a
                // success; the udidReceived check at the top absorbs it.
                mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 1500);
            }
        }
    }

    private boolean loadNativeLibrary() {
        boolean loaded = true;
        try {
            System.loadLibrary("m4399OperateSDKNative");
        }catch (Exception | UnsatisfiedLinkError e){
            e.printStackTrace();
            loaded = false;
        }
        return loaded;
    }

    /**
     * Every branch sets udidReceived and goes on through onUdidReady. The flag stops a result,
     * failure or timeout that comes after the first from doing so again.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        // Returning false lets Handler fall through to its own handleMessage, which this anonymous
        // Handler does not override.
        public boolean handleMessage(Message msg) {
            if (udidReceived) {
                return false;
            }
            if (msg.what == MSG_SUCCESS) {
                String udid = (String) msg.obj;
                // Example: an empty or null reply stores "", a reply of "2345" is stored as is,
                // and a reply of "100012" is not stored. The last case leaves the session udid as
                // it was, which on this path was null.
                if (StringUtils.isEmpty(udid)) {
                    SdkSession.getInstance().getDeviceInfo().setUdid("");
                } else if (udid.startsWith("1000")) {
                    // do nothing
                } else {
                    SdkSession.getInstance().getDeviceInfo().setUdid(udid);
                }
                udidReceived = true;
                unbindUdidService();
                onUdidReady();
            } else if (msg.what == MSG_FAILURE) {
                SdkSession.getInstance().getDeviceInfo().setUdid("");
                udidReceived = true;
                unbindUdidService();
                onUdidReady();
            } else if (msg.what == MSG_TIMEOUT) {
                Logger.debug("Read udid timeout...?: " + SdkSession.getInstance().getDeviceInfo().getUdid());
                if (!udidReceived) {
                    SdkSession.getInstance().getDeviceInfo().setUdid("");
                    udidReceived = true;
                    unbindUdidService();
                    onUdidReady();
                }
            }
            return false;
        }

        // Unbinding a connection that was never registered throws IllegalArgumentException, as
        // after a failed bind. The catch logs it and start-up continues.
        private void unbindUdidService() {
            try {
                if (serviceConnection != null) {
                    context.unbindService(serviceConnection);
                }
            } catch (Exception ignored) {
                Logger.debug("Unbind udid service: %s", ignored.getMessage());
            }
        }
    });

    private class UdidServiceConnection implements ServiceConnection {
        /**
         * onGetUdid runs on a binder thread. Posting the udid to mHandler moves the handling onto
         * the handler's thread, where the flag and the session are touched.
         */
        private ISdkTaskCallback udidCallback = new ISdkTaskCallback.Stub() {
            @Override
            public void onGetUdid(String udid) throws RemoteException {
                Logger.debug("onGetUdId: " + udid);

                mHandler.obtainMessage(MSG_SUCCESS, udid).sendToTarget();
                taskBinder.unregisterCallback(udidCallback);
            }
        };

        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            taskBinder = ITaskBinder.Stub.asInterface(iBinder);
            try {
                // The callback is registered before the request so the reply has somewhere to go.
                taskBinder.registerCallback(udidCallback);
                taskBinder.requestUdid();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                Logger.trace("Game center has no such service...", new Object[0]);

                // Any exception from the remote calls becomes MSG_FAILURE. Start-up then goes on
                // with an empty udid instead of waiting for the timeout.
                mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
            }
        }

        /**
         * Nothing happens here. If the service dies before replying, the 1500 ms timeout still
         * ends the wait.
         */
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    /**
     * Reached once per init: either straight from init when a udid exists, or from the first
     * mHandler outcome.
     */
    private void onUdidReady() {
        Logger.debug("GameCenter Channel Id: " + SdkSession.getInstance().getDeviceInfo().getUdid());
        // 如果渠道号为空，则使用APK包中的渠道号赋值
        SdkConfig sdkConfig = SdkSession.getInstance().getGameInfo();
        // The channel id read from the APK is used only when the config has none. It can itself be
        // "" (see getChannelId).
        if (StringUtils.isEmpty(sdkConfig.getChannelId())) {
            sdkConfig.setChannelId(getChannelId());
        }
        initSdkComponents();
    }

    private void initSdkComponents() {
        // The config result goes to onSdkConfig separately from validation. On failure it is only
        // logged, so onSdkConfig is not called at all.
        configLoader.load(true, new ConfigLoader.ConfigCallback() {
            @Override
            public void onLoaded(JSONObject config) {
                initCallback.onSdkConfig(config);
            }

            @Override
            public void onFailed() {
                Logger.info("Failed to pre-init sdk config...");
            }
        });

        // 配置管理
        configManager.init();

        // 用户登录
        userValidator.validate(context, true, new UserValidator.Callback() {
            @Override
            public void onSuccess(User user) {
                // initCallback.onInitFinished receives the validated user.
                inited = true;
                initCallback.onInitFinished(true, user);
            }

            @Override
            public void onFailure(int code, String message, String render) {
                // FIXME 可以根据不同的错误code，向客户端返回不同的错误结果
                inited = true;
                initCallback.onInitFinished(false, new User());
            }
        });

        // The debug dialog is shown straight after validation starts and does not wait for its
        // result.
        showDebugDialog();
    }

    private void showDebugDialog() {
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        // A null config counts as debug off.
        if (config == null || !config.isDebugEnabled()) {
            return;
        }
        String debugMessage = ResourceUtils.getString("m4399_ope_prompt_sdk_version") + OperateCenter.getVersion();
        new BaseDialog.Builder(context).setTitle(debugMessage)
                .setMessage(ResourceUtils.getString("m4399_ope_prompt_debug_mode"))
                .setButtons(new Pair<Integer, Integer>(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE))
                .setPositiveButton(ResourceUtils.getString("m4399_ope_prompt_know_and_close"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Returns "" when the application info is unavailable or multi-channel is switched off.
     * Otherwise it returns whatever ApkUtil reads from the installed APK file.
     */
    private String getChannelId() {
        /**
         * 如果开启了多渠道分发功能，解析APK包文件的渠道ID
         */
        ApplicationInfo appInfo = DeviceUtils.getApplicationInfo(context);
        return appInfo != null && isChannelEnabled()
                ? ApkUtil.detectChannelName(appInfo.sourceDir) : "";
    }

    private boolean isChannelEnabled() {
        boolean enabled = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                // getBoolean gives false when the manifest meta-data key is absent, so the feature
                // is off by default.
                enabled = applicationInfo.metaData.getBoolean("FTNN_FLAG_ENABLE_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug("Multi-channel distribution disabled!");
        }
        Logger.trace("Enabled multi channel distribution ? " + enabled);
        return enabled;
    }

    /**
     * 初始化结果回调
     */
    public interface InitCallback {
        /**
         * Gets the config JSON from ConfigLoader. It is called only when loading succeeds.
         */
        void onSdkConfig(JSONObject result);

        /**
         * Called once after user validation, with result false and an empty User on failure.
         */
        void onInitFinished(boolean result, User user);
    }
}
