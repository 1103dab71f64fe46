package cn.m4399.operate.api;

/**
 * The guest (temp account) suid kept across starts, and whether the signed-in account matched it.
 */
public class SuidStore {
    /**
     * Stored through SdkSession properties, so values set before init are written out when the
     * store opens.
     */
    private static final String KEY_SUID = "TEMP_SUID";
    private static final String KEY_FLAG = "TEMP_SUID_FLAG";

    public String getSuid() {
        return SdkSession.getInstance().get(KEY_SUID, "");
    }

    public void setSuid(String suid) {
        SdkSession.getInstance().setProperty(KEY_SUID, suid);
    }

    public void setFlag(boolean flag) {
        SdkSession.getInstance().setProperty(KEY_FLAG, String.valueOf(flag));
    }

    public boolean isFlagSet() {
        // A missing value, or any text other than "true", reads as false.
        return Boolean.parseBoolean(SdkSession.getInstance().get(KEY_FLAG, "false"));
    }
}
