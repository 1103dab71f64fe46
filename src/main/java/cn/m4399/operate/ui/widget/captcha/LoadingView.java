/*
 * A spinning refresh icon: the drawable is rotated about the view's centre by an angle driven by a
 * linear ValueAnimator. start disables the view, so a tap cannot repeat the action, and runs the
 * animator if it is idle. stop re-enables the view and lets the spin go on until it reaches about
 * 0 degrees, then cancels it.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LoadingView extends ImageView implements ValueAnimator.AnimatorUpdateListener {

    private ValueAnimator animator = ValueAnimator.ofInt(214748364);
    private float mSpeed = 5f;
    private int angle = 0;
    private boolean mStopped = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.setDuration(Integer.MAX_VALUE);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Angle is the animated value times mSpeed, modulo 360: value 71 at speed 5 gives 355,
        // which once stopped is within 10 degrees of 0, so it snaps to 0 and the animator is
        // cancelled.
        angle = (int) (((int) valueAnimator.getAnimatedValue()) * mSpeed % 360);
        if (mStopped) {
            if (angle < 10 || angle > 350) {
                angle = 0;
                valueAnimator.cancel();
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Rotation is applied before the ImageView draws and undone afterwards, so only the
        // drawable turns.
        canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    public void start() {
        setEnabled(false);
        mStopped = false;

        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void setSpeed(float speed) {
        this.mSpeed = speed;
    }

    /**
     * Does not cancel at once; onAnimationUpdate ends the spin at the next frame near 0 degrees.
     */
    public void stop() {
        setEnabled(true);
        mStopped = true;
    }
}
