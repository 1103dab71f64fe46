/*
 * Serves as the process-wide default uncaught exception handler: it records crashes whose stack
 * trace mentions the SDK's packages, then hands every throwable on to the handler that was
 * installed before it. register saves the previous default handler and installs the single lazily
 * created instance. For a matching crash, saveCrashLog creates a timestamped text file under the
 * log directory and writes a header of device, game, SDK and user values followed by the stack
 * trace. The time field is shared state: saveCrashLog sets it before buildDeviceInfo reads it, so
 * the file name and the error_time value always agree.
 */
package cn.m4399.operate.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.model.PlatformUtil;
import cn.m4399.recharge.utils.common.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * crash日志保存
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Computed once when the class loads, from the external storage root.
     */
    public static final String logDir = Environment.getExternalStorageDirectory().getPath() + "/acme_sdk/log";

    @SuppressLint("StaticFieldLeak")
    private static CrashReporter instance;

    private Thread.UncaughtExceptionHandler defaultHandler;

    private long time;

    private CrashReporter() {}

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /**
     * Creates the directory and an empty file when they are absent; an IOException is only
     * printed, and the File is returned either way.
     */
    private static File createLogFile(final String fileName) {
        // 目录
        File fileDir = new File(logDir);
        if (!fileDir.isDirectory()) {
            fileDir.mkdirs();
        }

        // 文件
        File logFile = new File(fileDir, fileName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return logFile;
    }

    /** 将异常堆栈日志写入字符串对象中 **/
    private static String stackTraceToString(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // Printing into an in-memory buffer turns the trace, including any "Caused by"
            // sections, into text that isSdkException can search.
            throwable.printStackTrace(new PrintStream(os));
        } finally {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return os.toString();
    }

    /**
     * 设置为默认的未捕获异常处理器
     */
    public void register() {
        // Makes a second register a no-op, which stops this handler from becoming its own
        // delegate, also when there was no default handler before it.
        if (defaultHandler != null || Thread.getDefaultUncaughtExceptionHandler() == this) {
            return;
        }

        // Saving the previous handler before replacing it lets uncaughtException delegate to it
        // afterwards.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();

        // Runs before delegation, so the log file is written before the previous handler sees the
        // throwable.
        saveCrashLog(ex);

        // With no previous handler, nothing further happens after the log is written.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashLog(Throwable throwable) {
        if (throwable == null) {
            return;
        }

        // 是否是SDK的exception
        String stackTrace = stackTraceToString(throwable);
        // Crashes whose trace never mentions the SDK packages are only logged to logcat, and no
        // file is created.
        if (!isSdkException(stackTrace)) {
            Log.d("handleException ", "不是sdk内部的异常");
            return;
        }

        // 日志文件目录
        time = System.currentTimeMillis();
        // The name carries the same millisecond value, e.g. "AcmeOperateSDK-crash-" followed by
        // the millis and ".txt".
        File file = createLogFile("AcmeOperateSDK-crash-" + time + ".txt");

        // 日志内容
        try (FileOutputStream outStream = new FileOutputStream(file);
             PrintWriter printWriter = new PrintWriter(outStream)) {
            // 设备信息+sdk信息+app信息
            printWriter.append(buildDeviceInfo());

            // The trace directly follows the header's last key, "error_msg=", which has no newline
            // after it.
            throwable.printStackTrace(printWriter);

            printWriter.flush();
            outStream.flush();
        } catch (Exception e) {
            // Any exception inside the try block, including one thrown while building the header,
            // is printed and swallowed, so uncaughtException still goes on to delegate.
            e.printStackTrace();
        }

    }

    /** 获取设备信息，SDK信息，用户信息 **/
    private String buildDeviceInfo() {
        // Builds one key=value line per field, in a fixed order, leaving error_msg open for the
        // stack trace.
        StringBuilder deviceInfo = new StringBuilder();

        // 设备推广信息
        deviceInfo.append("device_id=" + SdkSession.getInstance().getDeviceInfo().getId() + "\n")
            .append("device_model=" + SdkSession.getInstance().getDeviceInfo().getModel() + "\n")
            .append("device_model_version=" + SdkSession.getInstance().getDeviceInfo().getModelVersion() + "\n")
            .append("device_plateform_type=" + PlatformUtil.getPlatformType() + "\n")
            .append("device_sim_imsi=" + DeviceUtils.getImsi(SdkSession.getInstance().getAppContext()) + "\n")
            .append("device_network_type=" + DeviceUtils.getNetworkType(SdkSession.getInstance().getAppContext()) + "\n")
            .append("device_phone=" + DeviceUtils.getPhoneNumber(SdkSession.getInstance().getAppContext()) + "\n")
            .append("app_game_key=" + SdkSession.getInstance().getGameInfo().getGameKey() + "\n")
            .append("app_version=" + SdkSession.getInstance().getGameInfo().getVersion() + "\n")
            .append("app_pkg_name=" + SdkSession.getInstance().getGameInfo().getPackageName() + "\n")
            .append("sdk_version=" + OperateCenter.getVersion() + "\n").append("sdk_name=Acme运营SDK\n")
            .append("user_id=" + SdkSession.getInstance().getUserInfo().getUid() + "\n")
            .append("user_name=" + SdkSession.getInstance().getUserInfo().getName() + "\n")
            .append("user_state=" + SdkSession.getInstance().getUserInfo().getState() + "\n")
            .append("error_time=" + time + "\n").append("error_msg=");

        return deviceInfo.toString();
    }

    private boolean isSdkException(String stackTrace) {
        // A plain substring test, so a match anywhere in the trace counts, including in a cause.
        return stackTrace.contains("cn.m4399.operate") || stackTrace.contains("cn.m4399.recharge");
    }
}
