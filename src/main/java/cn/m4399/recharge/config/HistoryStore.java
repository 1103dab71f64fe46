/*
 * Keeps launch and payment history in a PropertyStore opened with "rec_config" and "history", plus
 * an in-memory sdkLaunched flag. Values are saved as strings and parsed to ints on read, with
 * unparseable numbers falling back to 0, or to 68 for the pay type. init must be called before any
 * getter or setter that touches the store, since each one goes through the store created there;
 * AppEnvironment.init does this.
 */
package cn.m4399.recharge.config;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyStore;
import cn.m4399.recharge.utils.common.StringUtils;

public class HistoryStore {
    /**
     * Not persisted, so it is false again in each new process.
     */
    private static boolean sdkLaunched = false;
    private static PropertyStore store;

    public static void init(Context context) {
        store = new PropertyStore(context, "rec_config", "history");
    }

    public static boolean isSdkLaunched() {
        return sdkLaunched;
    }

    public static void setSdkLaunched(boolean launched) {
        sdkLaunched = launched;
    }

    /**
     * @return True if no launch has been recorded yet, or exactly one.
     */
    public static boolean isFirstLaunch() {
        // Example: a stored "1" gives true, "2" gives false, and a non-numeric value parses to 0
        // and gives false.
        String launch = getProperty("launch", null);
        if (launch == null) {
            return true;
        }

        if (StringUtils.toInt(launch, 0) == 1) {
            return true;
        }

        return false;
    }

    /**
     * Increments the stored launch count.
     */
    public static void incrementLaunchCount() {
        // A missing or non-numeric count starts from 0, so the first call stores "1", which
        // isFirstLaunch still treats as a first launch.
        int launch = StringUtils.toInt(getProperty("launch", "0"), 0);
        setProperty("launch", String.valueOf(launch + 1));
    }

    public static void incrementTimes() {
        // Same pattern as incrementLaunchCount but under the key "times"; a stored "abc" reads as
        // 0 and is written back as "1".
        setProperty("times", String.valueOf(getTimes() + 1));
    }

    /**
     * 读取次数
     *
     * @return 次数
     */
    public static int getTimes() {
        String times = getProperty("times", null);
        if (times == null) {
            return 0;
        }

        return StringUtils.toInt(times, 0);
    }

    /**
     * 读取本地用户最近一次充值方式
     *
     * @return 充值方式，默认为68
     */
    public static int getType() {
        // Default is 68 when nothing is stored or the value does not parse.
        String type = getProperty("type", null);
        if (type == null) {
            return 68;
        }

        return StringUtils.toInt(type, 68);
    }

    /**
     * 设置充值方式
     *
     * @param payId 充值方式
     */
    public static void setType(int payId) {
        setProperty("type", String.valueOf(payId));
    }

    /**
     * 读取保存的手机号
     *
     * @return 手机号，没有则返回空串
     */
    public static String getPhone() {
        // The "" default covers a missing key, and the null check also covers the store handing
        // back null.
        String phone = getProperty("phone", "");
        if (phone == null) {
            return "";
        }

        return phone;
    }

    public static void setPhone(String phone) {
        // String.valueOf turns a null argument into the text "null", which getPhone would then
        // return.
        setProperty("phone", String.valueOf(phone));
    }

    private static String getProperty(String key, String def) {
        return store.getProperty(key, def);
    }

    private static void setProperty(String key, String value) {
        store.setProperty(key, value);
    }
}
