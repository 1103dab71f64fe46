/*
 * Shows a short greeting banner at the top of the screen. The banner is a toast-style panel window
 * that appears after a delay and closes itself a few seconds later. showGreeting sets the text,
 * applies the window layout and posts both the show and the dismiss timers to a handler. The
 * banner also closes on any touch it receives.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class DialogGreeting extends Dialog {
    private TextView greetingView;
    /**
     * Bound to the looper of the thread that builds the dialog, so the delayed show and dismiss
     * run on that thread.
     */
    private Handler mHandler = new Handler(Looper.myLooper());

    public DialogGreeting(Context context) {
        super(context, ResourceUtils.getStyleId("m4399GreetingDialogStyle"));

        LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId("m4399_ope_dialog_greeting"), null, false);

        greetingView = (TextView) contentView.findViewById(ResourceUtils.getId("tv_greeting"));

        setContentView(contentView);
    }

    /**
     * Does nothing for a null or empty string. The show is posted for 1.5 s after the call and the
     * dismiss for 6 s after it, so the banner stays up about 4.5 s. Each call posts another pair
     * of timers.
     */
    public void showGreeting(String str) {
        if (greetingView != null && !TextUtils.isEmpty(str)) {
            greetingView.setText(str);
            applyWindowParams();
            // show after 1.5 seconds
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        DialogGreeting.this.show();
                    } catch (Exception e) {
                        Logger.e("DialogGreeting cannot show for invalid window");
                    }
                }
            }, 1500);

            // The isShowing check skips the dismiss when the show failed or the banner was already
            // closed by a touch.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (DialogGreeting.this.isShowing()) {
                        try {
                            DialogGreeting.this.dismiss();
                        } catch (Exception e) {
                            Logger.e("DialogGreeting cannot show for invalid window");
                        }
                    }
                }
            }, 6000);
        }
    }

    /**
     * Puts the banner at the top center, 40 px from the top, at a width that depends on
     * orientation, with height wrapping its content. It uses the system toast animation and a
     * translucent pixel format.
     */
    private void applyWindowParams() {
        Window w = getWindow();
        // set window animation
        w.setWindowAnimations(android.R.style.Animation_Toast);

        // set window params
        WindowManager.LayoutParams params = w.getAttributes();
        params.width = getWindowWidth();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.x = 0;
        params.y = 40;

        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // set window type
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

        params.format = PixelFormat.TRANSLUCENT;
        w.setAttributes(params);
    }

    /**
     * Uses two thirds of the screen width in landscape and 90% in portrait. For example, 1920x1080
     * gives (int)(1920 * 0.667) = 1280 px, and 1080x1920 gives 972 px.
     */
    private int getWindowWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        float scale;

        if (dm.widthPixels > dm.heightPixels) {
            scale = 0.667f;
        } else {
            scale = 0.9f;
        }
        return (int) (dm.widthPixels * scale);
    }

    /**
     * Any touch that reaches the dialog closes it before the normal handling runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return super.onTouchEvent(event);
    }
}
