/*
 * Shows a timed banner above the current session activity, as a sub-window added through that
 * activity's WindowManager. create() inflates the banner layout and binds its labels and click
 * handlers in init(). It calls show() only when no banner is marked as shown. show() waits 1.5 s,
 * adds the view and starts a background countdown thread, whose per-second messages reach a
 * main-looper Handler that updates the close label. Each exit path (the count reaching zero, the
 * close label or the get label) goes through destroy(), which removes the window, clears pending
 * messages and resets the static shown flag.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Must be inflated from a layout whose root element is this class, because create() casts the
 * inflated root; the three labels are looked up by id inside that layout.
 */
public class HintBannerView extends LinearLayout {

    private TextView getTv;
    private TextView commonTv;
    private TextView closeTv;
    /**
     * Bound to the main looper, so ticks posted from the countdown thread update the views on the
     * UI thread; the delayed show task also runs on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent once per second by the countdown thread with the remaining count in arg1;
                // the close label shows it, and reaching zero tears the banner down. Ticks that
                // come after the banner was torn down are dropped.
                case 999:
                    if (mRunnable == null) {
                        break;
                    }
                    closeTv.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), msg.arg1));
                    if (msg.arg1 < 1) {
                        destroy();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private Activity mActivity;
    private WindowManager mWindowManager;
    /**
     * Static, so every banner in the process shares it: while one banner is up, later create()
     * calls still inflate and init a banner but never show it.
     */
    private static boolean sShown = false;

    /**
     * Holds the seconds left plus one: init shows count-1, which is 5, and the countdown thread
     * decrements it from 6 to 0, so the banner stays up about six seconds.
     */
    private int count = 6;
    /**
     * Volatile because the countdown thread reads it on each loop pass while destroy() clears it
     * on the main thread; null means the banner has been torn down.
     */
    private volatile Runnable mRunnable;

    @TargetApi(11)
    public HintBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.d("GetWarnView constructor");

    }

    /**
     * Shows on the session activity; with no live activity there is nothing to show it on.
     */
    public static void create() {
        Activity activity = SdkSession.getInstance().getActivity();
        if(activity == null || activity.isFinishing()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        HintBannerView banner = (HintBannerView) inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_get_coupon"), null);
        banner.init(activity);
        if (!sShown) {
            banner.show();
            sShown = true;
        }
    }

    public void init(Context context) {
        Logger.d("GetWarnView create");
        // The context is cast to Activity; create() passes the session activity here.
        mActivity = (Activity) context;
        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);

        getTv = (TextView) findViewById(ResourceUtils.getId("get_tv"));
        commonTv = (TextView) findViewById(ResourceUtils.getId("common_tv"));
        closeTv = (TextView) findViewById(ResourceUtils.getId("close_tv"));
        closeTv.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), count-1));
        commonTv.setText(ResourceUtils.getString("m4399_ope_coupon_to_get"));
        getTv.setText(ResourceUtils.getString("m4399_ope_coupon_go_get"));

        getTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, UserCenterActivity.class);
                // The extra FRG_TYPE set to 1 travels with the intent to UserCenterActivity, and
                // the banner is removed right after the activity is started.
                intent.putExtra("FRG_TYPE", 1);
                mActivity.startActivity(intent);
                destroy();
            }
        });

        closeTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
            }
        });
    }

    /**
     * The view is added after 1.5 s, unless the activity is finishing by then; mRunnable is
     * assigned below, before that delay ends, so the posted task sees it set.
     */
    private void show() {
        // The decor view's window token ties the sub-window to this activity; it is read now,
        // before the delay starts.
        final WindowManager.LayoutParams layoutParams = createLayoutParams(mActivity.getWindow().getDecorView().getWindowToken());
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // If the activity finished during the delay, the flag is reset so that a later
                // create() can show a banner again.
                if (mActivity.isFinishing()) {
                    sShown = false;
                    return;
                }
                // The view is added first and the countdown thread starts after it, so the first
                // tick arrives about one second after the banner appears.
                mWindowManager.addView(HintBannerView.this, layoutParams);
                new Thread(mRunnable).start();
            }
        }, 1500);
        mRunnable = new Runnable() {

            @Override
            public void run() {
                // Runs off the main thread; each pass decrements, sleeps 1 s and posts a tick with
                // the count, so six ticks show 5,4,3,2,1,0. It stops once the banner is torn down.
                while (count > 0 && mRunnable != null) {
                    try {
                        count--;
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.obtainMessage(999, count, 0).sendToTarget();
                }
            }
        };
    }

    protected WindowManager.LayoutParams createLayoutParams(IBinder windowToken) {

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.flags = adjustFlags(params.flags);
        params.token = windowToken;
        params.windowAnimations = -1;


        // These assignments are the ones that take effect: width becomes the computed share of the
        // screen and the animation becomes the toast style.
        params.width = getWindowWidth();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.x = 0;
        // With top gravity, y = 40 places the banner 40 px below the top of the parent window.
        params.y = 40;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // FIRST_SUB_WINDOW makes it a sub-window of the window that owns the token set above.
        params.type = WindowManager.LayoutParams.FIRST_SUB_WINDOW;
        params.format = PixelFormat.TRANSLUCENT;
        params.setTitle("GameAssistantWindow:" + Integer.toHexString(this.hashCode()));
        params.windowAnimations = android.R.style.Animation_Toast;
        return params;
    }

    protected int adjustFlags(int flags) {
        // Clears a fixed set of flag bits and adds FLAG_NOT_FOCUSABLE, so the banner never takes
        // key focus and the activity below keeps key input.
        return (flags & ~0x68418) | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    private int getWindowWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Uses 90% of the width in portrait and two thirds in landscape: 1080x1920 gives 972 px,
        // and 1920x1080 gives (int)(1920 × 0.667) = 1280 px.
        float screenWidthSacle = 0.90f;
        if (dm.widthPixels > dm.heightPixels) {
            screenWidthSacle = 0.667f;
        }
        return (int) (dm.widthPixels * screenWidthSacle);
    }

    /**
     * Safe to call more than once: a second removeViewImmediate throws and is only logged. Clearing
     * mRunnable stops the countdown thread and drops its later ticks.
     */
    private void destroy() {
        sShown = false;
        try {
            mWindowManager.removeViewImmediate(this);
            mHandler.removeCallbacks(mRunnable);
            mHandler.removeMessages(999);
            // Passing null drops every pending callback and message on this handler.
            mHandler.removeCallbacksAndMessages(null);
            mRunnable = null;
        } catch (Exception e) {
            Logger.i(e.toString());
        }
    }
}
