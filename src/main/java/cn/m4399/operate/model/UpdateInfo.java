package cn.m4399.operate.model;

import cn.m4399.operate.UpgradeInfo;

import org.json.JSONObject;

import java.util.Locale;

/**
 * A newer version of the game from the platform's update answer: what the update dialogs show, the
 * APK to download and its MD5. The game gets its own copy as an UpgradeInfo.
 */
public class UpdateInfo {
    private final String version;
    private final String versionCode;
    private final String description;
    private final String updateTime;
    private final String apkUrl;
    private final long apkSizeBytes;
    private final String apkMd5;
    private final boolean compel;
    /**
     * The only mutable field; it starts false.
     */
    private boolean downloaded;

    public UpdateInfo(JSONObject json) {
        version = json.optString("version_name", "");
        versionCode = json.optString("version_code", "");
        description = json.optString("description", "");
        updateTime = json.optString("update_time", "");
        apkUrl = json.optString("apk_url", "");
        // A missing apk_size reads as 0, which shows as "0.00".
        apkSizeBytes = json.optLong("apk_size", 0);
        apkMd5 = json.optString("apk_md5", "");
        compel = json.optBoolean("compel", false);
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public long getApkSizeBytes() {
        return apkSizeBytes;
    }

    /** The APK size in megabytes, as text (e.g. "2.50"). */
    public String getApkSize() {
        // Bytes over 1024*1024 with two decimals: 2621440 bytes gives "2.50". Locale.US keeps the
        // decimal sign a dot on every device.
        return String.format(Locale.US, "%.2f", apkSizeBytes / (1024.0 * 1024.0));
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public boolean isCompel() {
        return compel;
    }

    /** Whole-APK updates only: the SDK applies no patches. */
    public boolean isDiffUpdate() {
        return false;
    }

    /**
     * Same as the full APK size, matching isDiffUpdate being false.
     */
    public String getDiffSize() {
        return getApkSize();
    }

    /** Whether the APK is already downloaded and its MD5 checked. */
    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public UpgradeInfo toUpgradeInfo(int resultCode, String resultMsg) {
        // Both size arguments carry the full APK size, since no separate patch size exists.
        return new UpgradeInfo(resultCode, resultMsg, UpgradeInfo.UPGRADE_TYPE_APK, version, versionCode,
                description, updateTime, getApkSize(), getApkSize(), compel, downloaded);
    }
}
