package cn.m4399.operate.model;

/**
 * The platform name sent in reports.
 */
public class PlatformUtil {
    /**
     * Always the same constant, whatever the device.
     */
    public static String getPlatformType() {
        return "android";
    }
}
