package cn.m4399.operate.ui.widget.captcha;

import android.graphics.Bitmap;

/**
 * Plain holder for a pair of thumb images, normal and fail.
 */
public class CaptchaBitmaps {
    public Bitmap thumb;
    public Bitmap thumbFail;
}
