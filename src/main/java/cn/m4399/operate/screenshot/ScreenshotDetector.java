/*
 * Watches the device's internal and external image stores for new entries and, when a fresh
 * picture looks like a screenshot, shows the share warning dialog. The constructor registers one
 * MediaObserver per store, and each change is delivered on the main-looper handler. A change must
 * pass a share-enabled check and canHandleScreenshot before queryLatestImage fetches the newest
 * image added in the last five seconds. handleScreenshot then requires both a screenshot-like path
 * and screen-like dimensions, stores the path in ScreenshotCache and posts message 2002, which the
 * handler turns into DialogShareWarn.showIfNeeded.
 */
package cn.m4399.operate.screenshot;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.model.SdkConfig;
import cn.m4399.operate.ui.widget.DialogShareWarn;

public class ScreenshotDetector {


    private Context mContext;
    private ContentObserver internalObserver;

    private ContentObserver externalObserver;

    /**
     * Matched as substrings of the lower-cased path, so an entry containing upper-case letters
     * could never match; any one hit is enough.
     */
    private static final String[] screenshotKeywords = {
            "screenshot",
            "screen_shot",
            "screen-shot",
            "screen shot",
            "screencapture",
            "screen_capture",
            "screen-capture",
            "screen capture",
            "screencap",
            "screen_cap",
            "screen-cap",
            "screen cap",
            "截屏"
    };

    /**
     * Only the file path and the capture time are read from the newest row, and the capture time
     * is only logged.
     */
    private static final String[] mediaColumns = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN
    };

    public ScreenshotDetector(Context mContext) {
        this.mContext = mContext;

        // Field initializers run before the constructor body, so mHandler is already built here
        // and both observers deliver onChange through it on the main looper.
        internalObserver = new MediaObserver(mContext, MediaStore.Images.Media.INTERNAL_CONTENT_URI, mHandler);
        externalObserver = new MediaObserver(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mHandler);

        // With notifyForDescendants false, a change reported only on a descendant URI, such as a
        // single image's own URI, does not reach these observers.
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, internalObserver);
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, externalObserver);

    }

    /** Stops both observers; the session calls it before it builds the next detector. */
    public void unregister() {
        mContext.getContentResolver().unregisterContentObserver(internalObserver);
        mContext.getContentResolver().unregisterContentObserver(externalObserver);
    }




    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Code 2002 is the only one handled; it comes from handleScreenshot after the path has
            // been cached.
            switch (msg.what) {
                case 2002:
                    DialogShareWarn.showIfNeeded();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private class MediaObserver extends ContentObserver {

        private Uri contentUri;

        public MediaObserver(Context context, Uri contentUri, Handler handler) {
            super(handler);
            ScreenshotDetector.this.mContext = context;
            this.contentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d("4399SDK", "current thread：" + Thread.currentThread() + "=mContentUri==" + contentUri.toString());
           // Returns before any database query when game info is absent or sharing is switched
           // off.
           SdkConfig sdkConfig=SdkSession.getInstance().getGameInfo();
           if (sdkConfig ==null||!sdkConfig.isShareEnabled()){
               return;
           }
            if (canHandleScreenshot()) {
                // Each observer queries its own store URI, so an internal-store change looks only
                // at internal images.
                queryLatestImage(contentUri);
            }

        }
    }


    /**
     * 查询最新一条图片
     * @param contentUri 要查询的图片内容地址
     */
    private void queryLatestImage(Uri contentUri) {
        Cursor cursor = null;
        try {
            //获取内容解析者对象
            ContentResolver resolver = mContext.getContentResolver();
            //开始查询最近5秒内添加的图片
            cursor = resolver.query(contentUri, mediaColumns, MediaStore.Images.Media.DATE_ADDED + " <= ? and "
                            + MediaStore.Images.Media.DATE_ADDED + " >= ?",
                    new String[]{String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(System.currentTimeMillis() / 1000 - 5)},
                    MediaStore.Images.Media.DATE_ADDED + " desc");
            if (cursor == null) {
                return;
            }
            // An empty result, meaning nothing was added in the window, ends here with no dialog.
            if (!cursor.moveToFirst()) {
                return;
            }
            // 获取图片路径
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // 获取图片时间
            int dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            // 获取图片数据
            String path = cursor.getString(dataIndex);
            // 图片时间
            long dateTaken = cursor.getLong(dateIndex);

            handleScreenshot(path, dateTaken);
        } catch (Exception e) {
            // Any exception from the query or the column reads is only printed and leads to no
            // dialog; the finally block still closes the cursor.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    /**
     * 判断是不是手机尺寸截图
     */
    private boolean isScreenSizedImage(String path) {
        try {
            // decodeFile returns null for a file it cannot decode, so getWidth throws and the
            // catch returns true, leaving the path test alone to decide.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
            // Both orientations are tried: on a 1080x1920 screen a 1920x1080 image fails the
            // portrait test, because 1920 is not below 1380. It passes the landscape test, because
            // 1920 lies within 1620..2220 and 1080 within 780..1380, both exclusive.
            boolean fitsPortrait = isWithinScreenRange(screenWidth, bitmapWidth) && isWithinScreenRange(screenHeight, bitmapHeight); // 竖屏
            boolean fitsLandscape = isWithinScreenRange(screenHeight, bitmapWidth) && isWithinScreenRange(screenWidth, bitmapHeight);// 横屏
            return fitsPortrait || fitsLandscape;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }


    /**
     * 判断区间
     */
    private boolean isWithinScreenRange(int screenSize, int bitmapSize) {
        // Open interval of 300 pixels on either side: for screenSize 1080 it accepts 781 to 1379.
        return bitmapSize > screenSize - 300 && bitmapSize < screenSize + 300;
    }

    /**
     * 处理截屏
     */
    private void handleScreenshot(String path, long dateTaken) {
        // The path is checked first, so the bitmap is only decoded for names that already look
        // like screenshots.
        if (isScreenshotPath(path) && isScreenSizedImage(path)) {
            Log.d("4399SDK", path + " " + dateTaken);
            // Cached before the message is sent, so the path is in place by the time the handler
            // runs.
            ScreenshotCache.setPath(path);
            mHandler.sendEmptyMessage(2002);
        } else {
            Log.d("4399SDK", "Not screenshot event");
        }
    }


    /**
     * 判断是不是截屏
     */
    private boolean isScreenshotPath(String path) {
        // Lower-casing makes the extension and keyword tests case-insensitive. The extension test
        // is a substring check, so ".jpg" anywhere in the path passes.
        String checkPath = path.toLowerCase();
        if (!(checkPath.contains(".jpg") || checkPath.contains(".jpeg") | checkPath.contains(".png"))) {
            return false;
        }

        // 判断图片路径是否含有指定的关键字之一, 如果有, 则认为当前截屏了
        for (String keyWork : screenshotKeywords) {
            if (checkPath.contains(keyWork)) {
                return true;
            }
        }
        return false;
    }


    private boolean canHandleScreenshot() {
        if (!AccountCenter.isLogin()) {
            return false;
        }
        // Read only after the login check, since the uid comes from the session's current user
        // info; a count equal to Integer.MAX_VALUE blocks handling.
        int warnCount = DialogShareWarn.getWarnCount(SdkSession.getInstance().getUserInfo().getUid());
        return warnCount < Integer.MAX_VALUE;
    }


}
