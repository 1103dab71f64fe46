/*
 * Queues a URL with the system DownloadManager, saving the file to the public Downloads directory
 * and showing a toast. When external storage isn't mounted or the directory can't be made, only an
 * error toast appears. If enqueueing throws, the URL is opened with an ACTION_VIEW intent instead.
 */
package cn.m4399.operate.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 对于下载的工具类
 */
public class DownloadUtil {

    public static void download(Context context, String url) {
        // A null context or empty URL returns early, so no request is built.
        if (context == null || TextUtils.isEmpty(url)) {
            Logger.info("context is null or url is empty,can't download");
            return;
        }
        // 获得DownloadManager对象
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // 创建下载请求对象
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // 判断是否有SD卡
        File downloadDir = getDownloadDir();
        if (downloadDir != null) {
            // 指定文件保存路径
            String fileName = url.substring(url.lastIndexOf('/'));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // 设置文件描述信息
            request.setDescription(ResourceUtils.getString("m4399_ope_usercenter_download_dest_tip"));
            // 下载进行中和下载完成后都在通知栏显示
            if (Build.VERSION.SDK_INT > 11) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            try {
                // 将下载请求加入下载队列
                downloadManager.enqueue(request);
                Toast.makeText(context, ResourceUtils.getString("m4399_ope_usercenter_download_tips"), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, ResourceUtils.getString("m4399_ope_usercenter_download_error_no_storage"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 获取保存文件的目录
     *
     * @return 文件目录
     */
    private static File getDownloadDir() {
        // Returns null when storage isn't mounted or when the missing directory can't be created,
        // which download treats as no storage.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // 目录不存在时，创建目录
            if (!destDir.exists()) {
                boolean isCreateOk = destDir.mkdirs();
                if (isCreateOk) {
                    return destDir;
                } else {
                    return null;
                }
            }
            return destDir;
        }
        return null;
    }

}
