package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers for the captcha views: scale to the view height, round the corners, dp to px.
 */
public class CaptchaBitmapUtils {

    /**
     * Keeps the aspect ratio. A height of 0 or less (view not laid out yet) returns the bitmap as is.
     */
    public static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        // A null bitmap is returned as null, and a bitmap already at the height is returned as the
        // same instance.
        if (bitmap == null || height <= 0 || bitmap.getHeight() == height) {
            return bitmap;
        }
        // Multiplying before dividing keeps precision: 300x100 scaled to height 40 gives width
        // 120. The width never drops below 1 for a very narrow bitmap, because createScaledBitmap
        // rejects 0.
        int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap toRoundCorner(Bitmap bitmap, float radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rect is drawn first as a mask. SRC_IN then keeps bitmap pixels only inside
        // it, so the corners of the ARGB_8888 output stay transparent.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
