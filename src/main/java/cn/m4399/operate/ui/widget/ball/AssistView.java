/*
 * Floating ball view that lives in its own window and shows either a logo or a ping bubble, along
 * with a red dot, a lock icon and its screen position. attach() must run first. It looks up the
 * child views and adds the view to the activity's window through WindowManager. It also routes
 * long presses and touch events to the BallTouchHandler. When the game enables ping, it starts a
 * background loop whose results reach the main thread through mHandler and handlePingResult. Drag
 * ends go through onBallDragEnd and updatePosition, which clamp the ball on screen, push the new
 * coordinates to the window and store them in the shared BallPopLayout.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.widget.RotateTextView;
import cn.m4399.operate.ui.widget.ball.state.HideState;
import cn.m4399.operate.ui.widget.ball.state.LockedState;
import cn.m4399.operate.util.PingUtil;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 悬浮球视图，显示图标、气泡和ping值
 */

public class AssistView extends RelativeLayout {
    /**
     * Receives the ping value handlePingResult settles on, on the main thread; failures inside the
     * 3 s grace period are not passed on, because that method restores the previous value and
     * returns first.
     */
    public interface PingReceiver {
        void onPingResult(int pingValue);
    }

    /**
     * 浮点大小
     */
    private int mSize;

    /**
     * 悬浮球
     */
    private ImageView logoView;

    /**
     * 红点
     */
    private ImageView dotView;

    /**
     * ping数值
     */
    private RotateTextView pingTextView;
    /**
     * ping气泡
     */
    private RelativeLayout pingLayout;

    /**
     * 显示的的icon
     */
    private String iconResName = "";

    /**
     * ping结果
     */
    private int pingValue = -1;
    /**
     * ping失败开始时间
     */
    private long pingFailStartTime = 0;
    /**
     * Last animation given to startIconAnimation; handlePingResult reuses it when swapping between
     * logo and bubble.
     */
    private Animation mAnimation;

    private PingReceiver pingReceiver;

    public void setPingReceiver(PingReceiver pingReceiver) {
        this.pingReceiver = pingReceiver;
    }

    /**
     * True only when the game turns ping on and pingValue is above its initial -1; every show*
     * method returns early otherwise.
     */
    public boolean isPingEnabled() {
        return SdkSession.getInstance().getGameInfo().isPingEnabled() && pingValue > -1;
    }

    /**
     * Runs on the main thread after each ping, and a value of zero or less counts as a failure.
     * With no earlier success the logo shows at once; after a success the bubble keeps the last
     * good value for up to 3 s of failures, then falls back to the logo. For example, with a last
     * success of 45 and failures starting at t0, a failure at t0+2 s sets pingValue back to 45 and
     * returns. One at t0+3 s, with the bubble shown, hides the bubble and shows the logo.
     */
    private void handlePingResult() {
        if (pingValue <= 0) {
            // Only the first failure after a success sets the start time, and it is reset to 0
            // only on a success, so the 3 s window counts from that first failure.
            if (pingFailStartTime == 0) {
                pingFailStartTime = System.currentTimeMillis();
            }
            long currentTime = System.currentTimeMillis();
            // prePingValue is still -1 only when no ping has succeeded yet.
            if (prePingValue == -1) {
                // 显示logo
                pingLayout.clearAnimation();
                pingLayout.setVisibility(View.GONE);
                logoView.setVisibility(View.VISIBLE);
            } else {
                // Elapsed milliseconds are divided down to whole seconds, so 2999 ms gives 2 and
                // still counts as under 3.
                if ((currentTime - pingFailStartTime) / 1000 >= 3 && pingLayout.getVisibility() == View.VISIBLE) {
                    // 显示logo
                    Logger.d("AssistView 超过3s，mPrePingValue=" + prePingValue + "===mPingRe.getVisibility()=" + pingLayout.getVisibility());
                    pingLayout.clearAnimation();
                    pingLayout.setVisibility(View.GONE);
                    // pingValue is zero or less here, so startIconAnimation shows and animates the
                    // logo rather than the bubble.
                    startIconAnimation(mAnimation);

                    logoView.setVisibility(View.VISIBLE);
                } else if ((currentTime - pingFailStartTime) / 1000 < 3) {
                    // 显示bull
                    pingValue = prePingValue;
                    return;
                }

            }

        } else {
            // Remembering the success is what lets later failures get the 3 s grace period instead
            // of switching to the logo at once.
            prePingValue = pingValue;
            pingFailStartTime = 0;
            logoView.clearAnimation();
            // Swap only when the logo is showing; with pingValue above 0, startIconAnimation shows
            // and animates the bubble itself.
            if (logoView.getVisibility() == View.VISIBLE) {
                startIconAnimation(mAnimation);
                logoView.setVisibility(View.GONE);
                pingLayout.setVisibility(View.VISIBLE);
            }

            updatePingBackground();

            // The ball's position listener, if set, is called with this view after every
            // successful ping.
            if (SdkSession.getInstance().getBallView().getPositionListener() != null) {
                SdkSession.getInstance().getBallView().getPositionListener().onAttached(this);
            }
        }
        // Reached for every success, for failures with no earlier success, and for failures once 3
        // s have passed.
        if (pingReceiver != null) {
            pingReceiver.onPingResult(pingValue);
        }
    }

    /**
     * Picks the bubble colour by comparing pingValue with the game's two thresholds, each a strict
     * upper bound: with thresholds of 100 and 200, a ping of 99 is green, 150 orange and 200 red.
     */
    private void updatePingBackground() {
        if (pingValue < SdkSession.getInstance().getGameInfo().getPingFluentThreshold()) {
            pingTextView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_green"));
        } else if (pingValue < SdkSession.getInstance().getGameInfo().getPingNormalThreshold()) {
            pingTextView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_orange"));
        } else {
            pingTextView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_red"));
        }
    }

    /**
     * Set by attach; every touch event and long press is passed to it, so attach must come before
     * any touch reaches the view.
     */
    private BallTouchHandler touchHandler;

    private ImageView lockView;

    /**
     * Window manager of the activity given to attach; the view is added to it there and moved
     * within it by updatePosition.
     */
    private WindowManager mWindowManager;

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    private OnFinishListener finishListener;

    /**
     * Shows the unrotated value with an ms line below it and drops any lock icon. It also draws
     * the background fully opaque, where the other show* methods use alpha 180.
     */
    public void showPingMs() {
        if (!isPingEnabled()) return;
        if (lockView != null) {
            pingLayout.removeView(lockView);
            lockView = null;
        }

        pingTextView.setDegrees(0);
        pingTextView.setPadding(0, 0, 0, 0);
        pingTextView.setText(pingValue + "\nms");
        if (pingTextView.getBackground() != null) {
            pingTextView.getBackground().setAlpha(255);
        }
    }

    /**
     * Shows the bare number, rotated 90 degrees on the left edge, 270 on the right and not at all
     * at top or bottom, with padding chosen per edge.
     */
    public void showPingNumber() {
        if (!isPingEnabled()) return;
        if (lockView != null) {
            pingLayout.removeView(lockView);
            lockView = null;
        }

        pingTextView.setText(pingValue + "");
        if (position.getPopPosition() == OperateCenterConfig.PopWinPosition.POS_LEFT) {
            pingTextView.setDegrees(90);
            pingTextView.setPadding(0, 0, 0, ResourceUtils.dp2px(18f));
        } else if (position.getPopPosition() == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            pingTextView.setDegrees(270);
            pingTextView.setPadding(0, 0, 0, ResourceUtils.dp2px(18f));
        } else if (position.getPopPosition() == OperateCenterConfig.PopWinPosition.POS_TOP) {
            pingTextView.setPadding(0, ResourceUtils.dp2px(12f), 0, 0);
        } else if (position.getPopPosition() == OperateCenterConfig.PopWinPosition.POS_BOTTOM) {
            pingTextView.setPadding(0, 0, 0, ResourceUtils.dp2px(18f));
        }
        if (pingTextView.getBackground() != null) {
            pingTextView.getBackground().setAlpha(180);
        }
    }

    /**
     * Shows the number unrotated with 8dp top padding, under an 8dp lock icon centred horizontally
     * 20dp from the top; an existing lock view is reused and only given new params.
     */
    public void showLockIcon() {
        if (!isPingEnabled()) return;
        RelativeLayout.LayoutParams lockLayoutParams = new LayoutParams(ResourceUtils.dp2px(8f),
                ResourceUtils.dp2px(8f));
        lockLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lockLayoutParams.setMargins(0, ResourceUtils.dp2px(20f), 0, 0);
        if (lockView != null) {
            lockView.setLayoutParams(lockLayoutParams);
        } else {
            lockView = new ImageView(getContext());
            lockView.setLayoutParams(lockLayoutParams);
            lockView.setImageResource(ResourceUtils.getDrawableId("m4399_ope_ping_lock"));
            pingLayout.addView(lockView);
        }

        pingTextView.setText(pingValue + "");
        pingTextView.setDegrees(0);

        pingTextView.setPadding(0, ResourceUtils.dp2px(8f), 0, 0);
        if (pingTextView.getBackground() != null) {
            pingTextView.getBackground().setAlpha(180);
        }
    }

    /**
     * Clears the number and shows only the lock, placed by edge. At the top it sits centred 33dp
     * down, and on the left it is centred vertically 33dp in. On the right it is centred
     * vertically 20dp in, and otherwise centred 20dp down.
     */
    public void showLockOnly() {
        if (!isPingEnabled()) return;
        pingTextView.setText("");

        RelativeLayout.LayoutParams lockLayoutParams = new LayoutParams(ResourceUtils.dp2px(8f),
                ResourceUtils.dp2px(8f));
        // A lock view is added only when none exists; the params made above are then filled in by
        // edge and applied at the end to the new or reused view.
        if (lockView == null) {
            lockView = new ImageView(getContext());
            lockView.setLayoutParams(lockLayoutParams);
            lockView.setImageResource(ResourceUtils.getDrawableId("m4399_ope_ping_lock"));
            pingLayout.addView(lockView);
        }

        if (position.getPopPosition() == OperateCenterConfig.PopWinPosition.POS_TOP) {
            lockLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lockLayoutParams.setMargins(0, ResourceUtils.dp2px(33f), 0, 0);
        } else if (position.getPopPosition() == OperateCenterConfig.PopWinPosition.POS_LEFT) {
            lockLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lockLayoutParams.setMargins(ResourceUtils.dp2px(33f), 0, 0, 0);
        } else if (position.getPopPosition() == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            lockLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lockLayoutParams.setMargins(ResourceUtils.dp2px(20f), 0, 0, 0);
        } else {
            lockLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lockLayoutParams.setMargins(0, ResourceUtils.dp2px(20f), 0, 0);
        }

        lockView.setLayoutParams(lockLayoutParams);

        if (pingTextView.getBackground() != null) {
            pingTextView.getBackground().setAlpha(180);
        }
    }

    /**
     * Sets up everything the other methods rely on. position supplies the window params for the
     * activity's window token and the starting x and y. Each call with ping enabled starts a new
     * background thread.
     */
    public void attach(Activity activity, BallTouchHandler touchHandler,
                       final BallPopLayout position, OnFinishListener finishListener) {
        this.touchHandler = touchHandler;
        this.position = position;
        // Children are looked up before the view is added, since onMeasure and the show methods
        // read them.
        logoView = (ImageView) findViewById(ResourceUtils
                .getViewId("pop_window_logo"));
        dotView = (ImageView) findViewById(ResourceUtils
                .getViewId("pop_dot"));
        pingTextView = (RotateTextView) findViewById(ResourceUtils.getViewId("ping_num_tv"));
        pingLayout = (RelativeLayout) findViewById(ResourceUtils.getViewId("ping_re"));

        mWindowManager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = this.position
                .createLayoutParams(activity.getWindow().getDecorView()
                        .getWindowToken());
        params.x = this.position.getX();
        params.y = this.position.getY();
        mWindowManager.addView(this, params);
        this.finishListener = finishListener;

        // Long presses on the logo and on the bubble both reach the same listener.
        logoView.setOnLongClickListener(longClickListener);
        pingLayout.setOnLongClickListener(longClickListener);

        if (SdkSession.getInstance().getGameInfo().isPingEnabled()) {
            // mRunnable is cleared by release() or replaced by a later attach. The loop runs while
            // it still holds this runnable, so at most one ping result is sent after that. A
            // blocking ping delays the exit.
            mRunnable = new Runnable() {

                @Override
                public void run() {
                    while (mRunnable == this) {
                        // The ping runs on this background thread; its result is written to
                        // pingValue and read on the main thread by handlePingResult.
                        pingValue = PingUtil.ping(getContext(), SdkSession.getInstance().getGameInfo().getPingHost());

                        try {
                            // Sleeping before posting spaces results about one second plus the
                            // ping time apart.
                            Thread.sleep(1 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mHandler.sendEmptyMessage(PING_RESULT_CODE);
                    }
                }
            };
            new Thread(mRunnable).start();
        }
    }

    /**
     * Returns true so the long press counts as handled by touchHandler.
     */
    View.OnLongClickListener longClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            touchHandler.onLongPress();
            return true;
        }
    };

    /**
     * Only message code mHandler acts on; any other is ignored.
     */
    private final static int PING_RESULT_CODE = 1001;
    /**
     * Bound to the main looper, so handlePingResult and its view changes run on the UI thread even
     * though the ping loop posts from a background thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PING_RESULT_CODE:
                    handlePingResult();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Last successful ping value, -1 until the first success; handlePingResult uses it to tell
     * first failures from later ones and to restore the bubble value.
     */
    private int prePingValue = -1;
    /**
     * Volatile so the ping thread sees the change made by release or a later attach and leaves its
     * loop.
     */
    private volatile Runnable mRunnable;

    /**
     * When the current icon is the LockedState tag and the new one is the HideState tag, the call
     * is ignored and the locked icon stays; any other name is looked up as a drawable and becomes
     * current.
     */
    public void setIconResName(String icResName) {
        Logger.i("icResName=" + icResName);
        if (this.iconResName.equals(new LockedState().getTag())
                && icResName.equals(new HideState().getTag())) {
            Logger.i("this bug comes:mPreIconName=" + this.iconResName + ",icResName=" + icResName);
            return;
        }
        logoView.setImageResource(ResourceUtils.getDrawableId(icResName));
        this.iconResName = icResName;
    }

    /**
     * Shared placement data: edge, screen size, window params and the coordinates that
     * updatePosition writes back.
     */
    private BallPopLayout position;

    public BallPopLayout getPosition() {
        return position;
    }

    public void setPosition(BallPopLayout position) {
        this.position = position;
    }

    /**
     * Logo width in pixels, 0 until onMeasure first finds a positive width.
     */
    public int getSize() {
        return mSize;
    }

    /**
     * Acts only when the dot is not already visible, clearing any running animation before showing
     * it; hideDot mirrors this for gone.
     */
    public void showDot() {
        if (dotView.getVisibility() != View.VISIBLE) {
            dotView.clearAnimation();
            dotView.setVisibility(View.VISIBLE);
        }
    }

    public void hideDot() {
        if (dotView.getVisibility() != View.GONE) {
            dotView.clearAnimation();
            dotView.setVisibility(View.GONE);
        }
    }

    /**
     * Both touch hooks hand every event to touchHandler, which decides interception and
     * consumption.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchHandler.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchHandler.onTouchEvent(ev);
    }

    /**
     * Snaps the released ball to the edge position picks for the drop point, keeping the other
     * coordinate, and marks the position for saving. Top is the fallback, so y becomes 0 for any
     * edge other than left, right and bottom.
     */
    public void onBallDragEnd(int currX, int currY) {
        OperateCenterConfig.PopWinPosition edge = position.pickPosition(currX, currY);
        if (edge == OperateCenterConfig.PopWinPosition.POS_LEFT) {
            currX = 0;
        } else if (edge == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            currX = position.getScreenWidth();
        } else if (edge == OperateCenterConfig.PopWinPosition.POS_BOTTOM) {
            currY = position.getScreenHeight();
        } else {
            currY = 0;
        }
        positionPending = true;
        updatePosition(currX, currY);
    }

    /**
     * Takes the ball's centre, clamps it so the whole ball stays on screen, and turns it into the
     * window's top-left corner. With a 1080-wide screen and mSize 120, halfSize is 60. A centre of
     * 1080 is clamped to 1020, giving x 960; a centre of 0 becomes 60, giving x 0.
     */
    public void updatePosition(int currX, int currY) {
        int screenWidth = position.getScreenWidth();
        int screeHeight = position.getScreenHeight();

        Logger.i("updatePos：screenWidth=" + screenWidth + ",screeHeight="
                + screeHeight);
        int halfSize = mSize >> 1;


        // Y轴
        if (currY > screeHeight - halfSize) {
            currY = screeHeight - halfSize;
        } else if (currY < halfSize) {
            currY = halfSize;
        }

        Logger.i("updatePos：currX=" + currX + ",currY=" + currY);
        // X轴
        if (currX > screenWidth - halfSize) {
            currX = screenWidth - halfSize;
        } else if (currX < halfSize) {
            currX = halfSize;
        }

        int x = Math.max(0, currX - halfSize);
        int y = currY - halfSize;
        Logger.i("updatePos：x=" + x + ",y=" + y);

        if ((OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                && DeviceUtils.isSpecialDevice(getContext())) {
            // 横屏的刘海屏设备，x不超过屏宽减去刘海高度
            x = Math.max(0, Math.min(currX - halfSize, screenWidth - DeviceUtils.getNotchHeight(getContext())));
            y = currY - halfSize;
            Logger.i("special device updatePos：x=" + x + ",y=" + y);
        }

        // 更新位置
        boolean flush = false;
        // These are the WindowManager params from attach. The window is updated only if position,
        // animations or flags changed, so repeated calls with the same values cost no layout
        // update.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        if (layoutParams.x != x) {
            layoutParams.x = x;
            flush = true;
        }
        if (layoutParams.y != y) {
            layoutParams.y = y;
            flush = true;
        }
        // Window animations are set to -1 on the first call and stay so.
        if (-1 != layoutParams.windowAnimations) {
            layoutParams.windowAnimations = -1;
            flush = true;
        }
        int flags = position.applyWindowFlags(layoutParams.flags);
        if (flags != layoutParams.flags) {
            layoutParams.flags = flags;
            flush = true;
        }
        if (flush) {
            mWindowManager.updateViewLayout(this, layoutParams);
        }

        // 记录当前位置。
        position.setX(x);
        position.setY(y);

        // 如果松手，则记录持久化状态。
        if (positionPending) {
            position.saveState();
            positionPending = false;
        }
    }

    /**
     * Set only by onBallDragEnd, so updatePosition saves state for drag ends and not for every
     * move.
     */
    private boolean positionPending = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    /**
     * The first measure that finds a logo width above 0 stores it as mSize and calls
     * finishListener once; later measures skip this because mSize is no longer 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mSize == 0) {
            mSize = logoView.getWidth();
            if (mSize > 0) {
                finishListener.onFinish();
            }
        }
    }

    public interface OnFinishListener {
        public abstract void onFinish();
    }

    public AssistView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the animation for reuse by handlePingResult, shows the bubble when pingValue is above
     * 0 and the logo otherwise, and animates the one shown. The dot joins in unless the animation
     * is an AlphaAnimation or the dot is gone.
     */
    public void startIconAnimation(Animation animation) {
        this.mAnimation = animation;
        if (pingValue > 0) {
            logoView.setVisibility(View.GONE);
            pingLayout.setVisibility(View.VISIBLE);
            pingLayout.startAnimation(animation);
        } else {
            pingLayout.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
            logoView.startAnimation(animation);
        }
        if (!(animation instanceof AlphaAnimation) && dotView.getVisibility() != View.GONE) {
            dotView.startAnimation(animation);
        }
    }

    /**
     * Stops animations on the logo, dot and bubble, leaving their visibility as it is.
     */
    public void clearAnimations() {
        logoView.clearAnimation();
        dotView.clearAnimation();
        pingLayout.clearAnimation();
    }

    /**
     * Clearing mRunnable also stops the ping loop. removeCallbacksAndMessages(null)
     * already covers the two calls before it.
     */
    public void release() {
        mHandler.removeCallbacks(mRunnable);
        mHandler.removeMessages(PING_RESULT_CODE);
        mHandler.removeCallbacksAndMessages(null);
        mRunnable = null;
    }
}
