package cn.m4399.operate.ui.widget.captcha;

import android.graphics.Bitmap;

/**
 * Plain holder for the slide captcha's two images: the picture and the block slid over it.
 */
public class CaptchaBitmaps {
    public Bitmap block;
    public Bitmap image;
}
