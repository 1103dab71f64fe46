/*
 * Shows a small top-right banner after a screenshot, offering to share it. The banner closes by
 * itself after a nine-second countdown, when tapped, or through its share or no-warn actions.
 * showIfNeeded builds the banner for the session's current activity, and startCountdown shows it
 * after 600 ms and starts a background thread. That thread sends one message per second to a
 * main-thread handler, which updates the close label and closes the banner at zero. A static flag
 * keeps a second countdown from starting while one is active, and a per-user counter in the
 * session properties records how many times the banner was closed by touch.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class DialogShareWarn extends Dialog {
    /**
     * Shared by all instances. It is set when a countdown starts, and cleared by dismiss or when
     * the activity is finishing at show time.
     */
    private static boolean sShowing = false;

    private TextView mMessageView, mShareView, mCloseView, mNoWarnView;

    /**
     * Seconds left in the countdown. It is decremented only by the background thread and sent to
     * the UI in each message.
     */
    private int count = 9;

    private Activity mActivity;
    private String mUid;

    /**
     * Each 999 message refreshes the close label with the count in arg1; once it reaches 0 the
     * dialog closes and all pending work is dropped. Ticks after a dismiss are dropped.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 999:
                    if (mRunnable == null) {
                        break;
                    }
                    mCloseView.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), msg.arg1));
                    if (msg.arg1 < 1) {
                        dismiss();
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.removeMessages(999);
                        mHandler.removeCallbacksAndMessages(null);
                        mRunnable = null;
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    public DialogShareWarn(Context context) {
        super(context, ResourceUtils.getStyleId("m4399GreetingDialogStyle"));
        mActivity = (Activity) context;
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId("m4399_ope_dialog_share_banner"), null, false);

        mMessageView = (TextView) contentView.findViewById(ResourceUtils.getId("common_tv"));
        mShareView = (TextView) contentView.findViewById(ResourceUtils.getId("get_tv"));
        mCloseView = (TextView) contentView.findViewById(ResourceUtils.getId("close_tv"));
        mNoWarnView = (TextView) contentView.findViewById(ResourceUtils.getId("no_warn"));

        // The first label shows 8, one below the starting count, matching the value the first tick
        // will carry.
        mCloseView.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), count - 1));
        setContentView(contentView);
        mMessageView.setText(ResourceUtils.getString("m4399_ope_has_already_screenshot"));
        mShareView.setText(ResourceUtils.getString("m4399_ope_screenshot_click_share"));
        mShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ShareDialog.show(mActivity, false);
            }
        });

        // The per-user warning counter is keyed by this uid.
        mUid = SdkSession.getInstance().getUserInfo().getUid();

        setupNoWarn();
    }

    /**
     * Returns early while a share is in progress or when there is no live activity. A dialog
     * object is still built when a banner is already showing, but only the first one gets a
     * countdown and is ever displayed.
     */
    public static void showIfNeeded() {
        if (ShareDialog.sSharing) return;
        Activity activity = SdkSession.getInstance().getActivity();
        DialogShareWarn dialog;
        if (activity != null && !activity.isFinishing()) {
            dialog = new DialogShareWarn(activity);
        } else {
            return;
        }
        if (!sShowing) {
            dialog.startCountdown();
            sShowing = true;
        }
    }

    /**
     * Reads the stored close count for the user, defaulting to 0 when nothing has been saved yet.
     */
    public static int getWarnCount(String uid) {
        return Integer.parseInt(SdkSession.getInstance().get("USER_SCREEN_WARN" + uid, "0"));
    }

    private void setupNoWarn() {
        // The no-warn option and its divider appear only after the user has closed the banner by
        // touch more than twice, that is, from the third close on.
        if (!TextUtils.isEmpty(mUid) && getWarnCount(mUid) > 2) {
            mNoWarnView.setVisibility(View.VISIBLE);
            findViewById(ResourceUtils.getId("center_line")).setVisibility(View.VISIBLE);
            mNoWarnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Storing Integer.MAX_VALUE marks the choice, and it also stops onTouchEvent
                    // from counting any further closes.
                    SdkSession.getInstance().setProperty("USER_SCREEN_WARN" + mUid,
                            String.valueOf(Integer.MAX_VALUE));
                }
            });
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the static flag lets the next showIfNeeded start a new banner; clearing
        // mRunnable stops this one's countdown, so it can't clear the flag under a newer banner.
        sShowing = false;
        mRunnable = null;
    }

    private volatile Runnable mRunnable;

    /**
     * Must be called once per dialog, and it needs mActivity to be non-null. The banner is shown
     * 600 ms later on the main thread, and only then does the counting thread start.
     */
    public void startCountdown() {
        applyWindowParams();
        // show after 600 ms, unless the activity is finishing by then
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) {
                    sShowing = false;
                    return;
                }
                show();
                // This reads mRunnable when the delayed show runs, not when it was posted, which
                // is why the assignment below can follow the post.
                new Thread(mRunnable).start();
            }
        }, 600);

        // Assigned synchronously, well before the 600 ms post fires. A dismiss sets it to null,
        // which both ends the loop and makes the handler ignore later ticks.
        mRunnable = new Runnable() {

            @Override
            public void run() {
                // Runs on a background thread until the count ends or the dialog is dismissed; each
                // decrement is followed by one UI message per second carrying the count.
                while (count > 0 && mRunnable != null) {
                    try {
                        count--;
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Each message carries the count after that second: 8, 7, ... down to 0 about
                    // nine seconds in, and the 0 triggers the close in the handler.
                    mHandler.obtainMessage(999, count, 0).sendToTarget();
                }
            }
        };
    }

    private void applyWindowParams() {
        Window w = getWindow();
        // set window animation
        w.setWindowAnimations(ResourceUtils.getStyleId("m4399DialogAnimation"));

        // set window params
        WindowManager.LayoutParams params = w.getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.x = 10;
        params.y = 10;

        // Pinned 10 px from the top and right edges, sized to its content, as a translucent
        // application panel using the SDK's own animation style.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        // setting window type
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

        params.format = PixelFormat.TRANSLUCENT;
        w.setAttributes(params);
    }

    /**
     * Each tap closes the banner and adds one to the user's stored close count, unless the count
     * is already at the no-warn marker. For example, a stored 2 becomes 3, which makes the no-warn
     * option appear on the next banner.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        int closeCount = getWarnCount(mUid);
        if (closeCount < Integer.MAX_VALUE) {
            closeCount++;
            Logger.log("share warn dialog closed count：" + closeCount);
            SdkSession.getInstance().setProperty("USER_SCREEN_WARN" + mUid, closeCount + "");
        }
        return super.onTouchEvent(event);
    }
}
