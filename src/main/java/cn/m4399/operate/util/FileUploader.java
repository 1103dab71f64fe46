/*
 * Uploads one file by POSTing its raw bytes on a background thread that the constructor starts at
 * once, then reports back on the main thread. A 200 response is parsed as JSON and passed to
 * onSuccess. Any other status, exception or parse failure leaves response null and leads to
 * onFailure. The outer fields callback, mFile and cancelled are shared with the thread, and the
 * callback is dropped after its one delivery unless cancelled is set, in which case nothing is
 * posted.
 */
package cn.m4399.operate.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * 文件上传
 */
public class FileUploader {

    private UploadCallback callback;

    private File mFile;
    private String placeholder = "";
    private boolean cancelled = false;
    private UploadThread uploadThread;

    public FileUploader(String actionUrl, File file, UploadCallback callback) {// 构造函数
        this.mFile = file;
        this.callback = callback;
        // Fields are assigned before the thread starts, so run sees the file and callback.
        uploadThread = new UploadThread(actionUrl);
        uploadThread.start();
    }

    public interface UploadCallback {
        public void onSuccess(JSONObject response);

        public void onFailure();
    }

    public class UploadThread extends Thread {
        URL url = null;
        HttpURLConnection conn = null;
        String actionUrl;
        JSONObject response = null;

        public UploadThread(String actionUrl) {
            this.actionUrl = actionUrl;
        }

        @Override
        public void run() {
            super.run();
            try {
                url = new URL(actionUrl);
                // Both branches produce the same connection object; the HTTPS branch only casts to
                // the subclass.
                if (url.getProtocol().toLowerCase().equals("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
                // Connect and read timeouts are 6 seconds each.
                conn.setConnectTimeout(6 * 1000);
                conn.setReadTimeout(6 * 1000);
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/html");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Charsert", "UTF-8");
                conn.connect();

                OutputStream out = conn.getOutputStream();
                // The file is copied to the request body in 1 KB chunks, and the file stream is
                // closed even if a write fails.
                DataInputStream fileInStream = new DataInputStream(new FileInputStream(mFile));
                int resultCode = -1;
                byte[] buffer = new byte[1024];
                int read;
                try {
                    while ((read = fileInStream.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    fileInStream.close();
                }
                out.flush();
                out.close();
                @SuppressWarnings("unused")
                InputStream contentStream = conn.getInputStream();
                resultCode = conn.getResponseCode();
                // Any status other than 200 leaves response null, which later becomes onFailure.
                if (resultCode == 200) {
                    byte[] data = readStream(conn.getInputStream());
                    String result = new String(data, "UTF-8");
                    // A body that isn't valid JSON throws here, is caught below, and also ends in
                    // onFailure.
                    response = new JSONObject(result);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // These returns don't skip the finally block, so the failure callback is still
                // posted.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // When cancelled is true, no callback is posted at all.
                if (cancelled) {
                    return;
                }
                // Posting to the main looper means both callbacks run on the UI thread.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            callback.onSuccess(response);
                        } else {
                            callback.onFailure();
                        }
                        // Cleared after one delivery so the callback isn't reached again through
                        // this uploader.
                        callback = null;
                    }
                });
            }
        }
    }

    /**
     * Reads until end of stream into memory, then closes both streams; the whole body is held as
     * one array.
     */
    private byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }
        bout.close();
        inputStream.close();

        return bout.toByteArray();
    }
}
