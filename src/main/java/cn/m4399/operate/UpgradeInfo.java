/*
 * Read-only holder for the result of an update check. It holds a result code and message, plus,
 * when an update exists, its type, version, notes, sizes, whether it is forced and whether the
 * source is already local. The two-argument constructor leaves the detail fields at null, 0 and
 * false, which is how the shared InvalidUpgrade instance is built.
 */
package cn.m4399.operate;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 *
 * Upgrade informations for game.
 */
public final class UpgradeInfo {

    /** response code */
    public static final int APK_CHECK_NO_UPDATE = 0;
    /**
     * resultCode takes these values; InvalidUpgrade uses 7.
     */
    public static final int APK_CHECK_NEED_UPDATE = 1;
    public static final int APK_CHECK_PARAM_ERROR = 2;
    public static final int APK_CHECK_STORAGE_ERROR = 3;
    public static final int APK_CHECK_APK_MD5 = 4;
    public static final int APK_CHECK_ERROR = 5;
    public static final int APK_CHECK_UNKNOWN_ERROR = 6;
    public static final int APK_CHECK_INVALID_CHECK = 7;


    /**
     * Values for upgradeType; toString prints apk for any value other than 1, including the
     * default 0.
     */
    public static final int UPGRADE_TYPE_PATCH = 1;
    public static final int UPGRADE_TYPE_APK = 0;

    /**
     * One shared instance, created when the class is first initialized, with its message looked up
     * from string resources at that moment. doCheck returns it when manual checks are refused.
     */
    public static UpgradeInfo InvalidUpgrade = new UpgradeInfo(APK_CHECK_INVALID_CHECK,
            ResourceUtils.getString("m4399_ope_update_invlid_check"));


    private int resultCode;
    private String resultMsg;
    private int upgradeType;
    private String versionName;
    private String versionCode;
    private String upgradeMsg;
    private String upgradeTime;

    /***
     * unit: M
     */
    private String upgradeSize;

    /***
     * unit: M
     */
    private String newApkSize;

    private boolean isCompel;
    /**
     * Filled from the constructor's haveLocalApk argument; toString labels it haveLocalApk(Patch).
     */
    private boolean haveLocalSrc;

    public UpgradeInfo(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public UpgradeInfo(int resultCode, String resultMsg, int upgradeType, String versionName, String versionCode,
                       String upgradeMsg, String upgradeTime, String upgradeSize, String newApkSize,
                       boolean isCompel, boolean haveLocalApk) {
        this(resultCode, resultMsg);
        this.upgradeType = upgradeType;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.upgradeMsg = upgradeMsg;
        this.upgradeTime = upgradeTime;
        this.upgradeSize = upgradeSize;
        this.newApkSize = newApkSize;
        this.isCompel = isCompel;
        this.haveLocalSrc = haveLocalApk;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public int getUpgradeType() {
        return upgradeType;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getUpgradeMsg() {
        return upgradeMsg;
    }

    public String getUpgradeTime() {
        return upgradeTime;
    }

    public String getUpgradeSize() {
        return upgradeSize;
    }

    public String getNewApkSize() {
        return newApkSize;
    }

    public boolean isCompel() {
        return isCompel;
    }

    public boolean haveLocalSrc() {
        return haveLocalSrc;
    }

    @Override
    public String toString() {
        // Lists the detail fields only; resultCode and resultMsg are left out.
        return "Upgrade info : " + "{\n" +
                "upgradeType: " + (upgradeType == UPGRADE_TYPE_PATCH ? "patch" : "apk") + "\n" +
                "versionName: " + versionName + "\n" +
                "versionCode: " + versionCode + "\n" +
                "upgradeMsg: " + upgradeMsg + "\n" +
                "upgradeTime: " + upgradeTime + "\n" +
                "upgradeSize(M): " + upgradeSize + "\n" +
                "newApkSize(M): " + newApkSize + "\n" +
                "isCompel: " + isCompel + "\n" +
                "haveLocalApk(Patch)" + haveLocalSrc + "}";
    }
}
