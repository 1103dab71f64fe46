/*
 * Sets the image the share dialog will show. prepare stores a given path in ScreenshotCache. With
 * a null path it first draws the current activity's window into a PNG in the app's cache folder
 * and stores that file's path. When there is no activity, the window has no size, or the write
 * fails, the cache gets null.
 */
package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.m4399.operate.api.SdkSession;

/**
 * 准备要分享的截图
 */
public class ScreenshotHelper {

    /**
     * Sets the image to share; with no path, the game's screen as it is now is drawn to a file.
     */
    public static void prepare(String path) {
        if (path == null) {
            path = capture(SdkSession.getInstance().getActivity());
        }
        ScreenshotCache.setPath(path);
    }

    private static String capture(Activity activity) {
        if (activity == null) {
            return null;
        }
        View view = activity.getWindow().getDecorView();
        // A window not yet laid out reports zero width or height, and Bitmap.createBitmap rejects
        // a zero size, so the capture is skipped.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The millisecond time in the name gives each capture its own file.
        File file = new File(activity.getCacheDir(), "m4399_share_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }
}
