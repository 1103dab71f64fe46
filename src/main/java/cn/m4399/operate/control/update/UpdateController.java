/*
 * Runs the game's update in steps that share the last check's result. request posts game key,
 * package and version to the upgrade check address and keeps the answer in updateInfo. It also
 * marks the update as downloaded when an APK with the right MD5 is already in the app's files.
 * download fetches that APK into a file named by version and keeps it only on an MD5 match, and
 * install hands it to the package installer through the app's FileProvider. check reports to the
 * game's listener, while checkUpdate chains the dialogs itself. init must supply the context
 * before any download, install or file lookup.
 */
package cn.m4399.operate.control.update;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.model.SdkConfig;
import cn.m4399.operate.model.UpdateInfo;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.DialogErrorMsg;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.operate.util.ApkUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;

/**
 * The game's update: asks the platform for a newer version of the game, downloads its APK into
 * the app's files (checked by MD5) and hands it to the package installer. The game drives it
 * (check, download, install), or, when it adapted the automatic update, the dialogs do.
 */
public class UpdateController {
    /**
     * One shared controller, created lazily by getInstance under the class lock.
     */
    private static UpdateController instance;

    /**
     * Set by init and cleared by destroy; getApkFile, download and install all need it.
     */
    private Context context;
    /**
     * The last check's answer: null before any check or after a no-update reply, and replaced by
     * each update reply; download, install and the dialogs read it.
     */
    private UpdateInfo updateInfo;
    /**
     * One client serves checks and downloads, so a cancel in showDownload or destroy stops both
     * kinds.
     */
    private final HttpClient httpClient = new HttpClient();

    public static synchronized UpdateController getInstance() {
        if (instance == null) {
            instance = new UpdateController();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /** The check after the config: only for games that adapted the automatic update. */
    public void autoCheck() {
        if (SdkSession.getInstance().getGameInfo().isAutoUpdateAdapted()) {
            checkUpdate();
        }
    }

    /** Checks and leads the user through the dialogs: the new version, or the failure. */
    public void checkUpdate() {
        request(new CheckCallback() {
            @Override
            public void onChecked(int code, String msg) {
                // No update passes silently; any other code, such as a check error, opens an error
                // dialog with its message.
                if (code == UpgradeInfo.APK_CHECK_NEED_UPDATE) {
                    showUpdate();
                } else if (code != UpgradeInfo.APK_CHECK_NO_UPDATE) {
                    new DialogErrorMsg(getActivity(), code, msg).show();
                }
            }
        });
    }

    public void check(final OperateCenter.OnCheckFinishedListener listener) {
        request(new CheckCallback() {
            @Override
            public void onChecked(int code, String msg) {
                // updateInfo is used only for the need-update code; other codes get a bare
                // UpgradeInfo with just the code and message.
                listener.onCheckResponse(code == UpgradeInfo.APK_CHECK_NEED_UPDATE
                        ? updateInfo.toUpgradeInfo(code, msg) : new UpgradeInfo(code, msg));
            }
        });
    }

    private interface CheckCallback {
        void onChecked(int code, String msg);
    }

    private void request(final CheckCallback callback) {
        SdkConfig game = SdkSession.getInstance().getGameInfo();
        RequestParams params = new RequestParams();
        params.put("game_key", game.getGameKey());
        params.put("package", game.getPackageName());
        params.put("version", game.getVersion());
        Logger.debug("Check update: [%s, %s]", ApiUrls.upgradeCheckUrl, params.toString());
        httpClient.post(ApiUrls.upgradeCheckUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.debug("Check update, onSuccess: " + response);
                JSONObject result = response.optJSONObject("result");
                // A reply without code 200 or without a result object is a check error and leaves
                // updateInfo from any earlier check untouched.
                if (response.optInt("code") != 200 || result == null) {
                    callback.onChecked(UpgradeInfo.APK_CHECK_ERROR, response.optString("message"));
                } else if (!result.optBoolean("update")) {
                    // Cleared so download and install refuse to act on an older answer.
                    updateInfo = null;
                    callback.onChecked(UpgradeInfo.APK_CHECK_NO_UPDATE, getString("m4399_ope_update_no_update"));
                } else {
                    updateInfo = new UpdateInfo(result);
                    File apk = getApkFile();
                    // A leftover file counts only when its MD5 matches the new answer. A null
                    // file, meaning the folder could not be made, counts as not downloaded.
                    updateInfo.setDownloaded(apk != null && updateInfo.getApkMd5().equalsIgnoreCase(ApkUtil.md5File(apk)));
                    callback.onChecked(UpgradeInfo.APK_CHECK_NEED_UPDATE, getString("m4399_ope_update_need_update"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onChecked(UpgradeInfo.APK_CHECK_ERROR, getString("m4399_ope_update_check_failed"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onChecked(UpgradeInfo.APK_CHECK_ERROR, getString("m4399_ope_update_check_failed"));
            }
        });
    }

    /** Downloads the APK of the last checked version; a download whose MD5 differs is deleted. */
    public void download(final OperateCenter.OnDownloadListener listener) {
        // Guards run in order: no checked update, then no usable folder, then an already verified
        // file. A verified file succeeds at once, without onDownloadStart or progress.
        if (updateInfo == null) {
            listener.onDownloadFail(UpgradeInfo.APK_CHECK_PARAM_ERROR, getString("m4399_ope_update_no_info"));
            return;
        }
        File apk = getApkFile();
        if (apk == null) {
            listener.onDownloadFail(UpgradeInfo.APK_CHECK_STORAGE_ERROR, getString("m4399_ope_update_storage_error"));
            return;
        }
        if (updateInfo.isDownloaded()) {
            listener.onDownloadSuccess();
            return;
        }
        // The handler writes the response body into the versioned APK file.
        httpClient.get(context, updateInfo.getApkUrl(), new FileAsyncHttpResponseHandler(apk) {
            @Override
            public void onStart() {
                listener.onDownloadStart();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                listener.onDownloadProgress(bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // The MD5 comparison ignores letter case in the hex digits.
                if (updateInfo.getApkMd5().equalsIgnoreCase(ApkUtil.md5File(file))) {
                    updateInfo.setDownloaded(true);
                    listener.onDownloadSuccess();
                } else {
                    // The mismatched file is removed so the wrong bytes do not stay in the app's
                    // files.
                    file.delete();
                    listener.onDownloadFail(UpgradeInfo.APK_CHECK_APK_MD5, getString("m4399_ope_update_md5_error"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                listener.onDownloadFail(UpgradeInfo.APK_CHECK_ERROR, getString("m4399_ope_update_download_failed"));
            }
        });
    }

    /** Opens the package installer on the downloaded APK. */
    public void install() {
        if (updateInfo == null || !updateInfo.isDownloaded()) {
            Logger.error("no downloaded update to install");
            return;
        }
        try {
            // The authority comes from the FileProvider declared for this app; without one,
            // NameNotFoundException is caught below and nothing is launched.
            String authority = context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, FileProvider.class), 0).authority;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(context, authority, getApkFile()),
                    "application/vnd.android.package-archive");
            // NEW_TASK is needed because the context need not be an Activity, and the read grant
            // lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("no file provider declared for the update: " + e);
        }
    }

    public void destroy() {
        // After this, init must run again before any download or install, since context is null.
        httpClient.cancelAllRequests(true);
        context = null;
    }

    /** The APK's place in the app's files, or null if its folder cannot be made. */
    private File getApkFile() {
        // The name carries package and version: for package com.example.game and version 2.1 the
        // file is m4399_update/com.example.game-2.1.apk, so a file from another version never
        // matches.
        File dir = new File(context.getFilesDir(), "m4399_update");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // Reads updateInfo, so it only works after a check has stored an update.
        return new File(dir, context.getPackageName() + "-" + updateInfo.getVersion() + ".apk");
    }

    private void showUpdate() {
        final DialogUpdate dialog = new DialogUpdate(getActivity());
        dialog.setLeftListener(new DialogCommon.OnLeftClickListener() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
            }
        });
        dialog.setRightListener(new DialogCommon.OnRightClickListener() {
            @Override
            public void onRightClick() {
                // A verified file goes straight to the installer; otherwise the download dialog
                // replaces this one.
                if (updateInfo.isDownloaded()) {
                    // A forced update keeps its dialog while the installer is open.
                    if (!updateInfo.isCompel()) {
                        dialog.dismiss();
                    }
                    install();
                } else {
                    dialog.dismiss();
                    showDownload();
                }
            }
        });
        dialog.showUpdate(updateInfo);
        // The dialog's forced or optional mode follows the update's compel flag.
        if (updateInfo.isCompel()) {
            dialog.showForced();
        } else {
            dialog.showOptional();
        }
    }

    private void showDownload() {
        final DialogLoading loading = new DialogLoading(getActivity());
        loading.setLeftListener(new DialogCommon.OnLeftClickListener() {
            @Override
            public void onLeftClick() {
                // Cancelling stops the download, and for a forced update the update dialog comes
                // back, so that update stays offered.
                httpClient.cancelAllRequests(true);
                loading.dismissDialog();
                if (updateInfo.isCompel()) {
                    showUpdate();
                }
            }
        });
        loading.bindInfo(updateInfo);
        loading.initLoading();
        loading.show();
        download(new OperateCenter.OnDownloadListener() {
            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onDownloadProgress(long current, long total) {
                loading.updateProgress(current);
            }

            @Override
            public void onDownloadSuccess() {
                // Cancel is disabled before the installer starts; a forced update then reopens the
                // update dialog once the installer is launched.
                loading.setCancelEnabled(false);
                loading.showPrepareStatus();
                loading.dismissDialog();
                install();
                if (updateInfo.isCompel()) {
                    showUpdate();
                }
            }

            @Override
            public void onDownloadFail(int code, String msg) {
                // The same listener is reused on retry, so a retried download keeps updating this
                // loading dialog.
                final OperateCenter.OnDownloadListener listener = this;
                loading.showRetry(new DialogLoading.RetryListener() {
                    @Override
                    public void onRetry() {
                        loading.initLoading();
                        download(listener);
                    }
                });
            }
        });
    }

    private Activity getActivity() {
        // Dialogs attach to the session's current activity rather than to the stored context.
        return SdkSession.getInstance().getActivity();
    }

    private static String getString(String name) {
        return ResourceUtils.getString(name);
    }
}
