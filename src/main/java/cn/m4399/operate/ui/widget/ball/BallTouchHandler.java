/*
 * Turns raw MotionEvents into TouchAction values for one TouchCallback. A press reports Touch, and
 * a release reports Click unless the press was consumed. Movement past the slop switches to
 * dragging. onInterceptTouchEvent tracks the down point and returns true once dragging starts.
 * After that, onTouchEvent reports Drag and Drop with raw screen coordinates and clears the
 * dragging flag. onLongPress stores the callback's answer in the same consumed flag that
 * suppresses Click.
 */
package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;
import android.view.MotionEvent;

/**
 * touch消息接收者
 *
 */
public class BallTouchHandler implements EventReceiverHost {
    // 移动最小距离
    private final int touchSlop = 35;
    /**
     * A single callback is held. The handler passed to setEventReceiver is ignored.
     */
    private TouchCallback callback;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * True when the callback returned true for Touch on press or for LongPress; a later release
     * without dragging then sends no Click.
     */
    private boolean touchConsumed;
    private boolean dragging;

    @Override
    public void setEventReceiver(TouchCallback callback, Handler handler) {
        this.callback = callback;
    }

    /**
     * Returns the dragging flag, so it stays false for taps and turns true on the first move past
     * the slop; ACTION_OUTSIDE returns early without touching any state.
     */
    protected boolean onInterceptTouchEvent(MotionEvent e) {
        final int action = e.getAction();
        if (action == MotionEvent.ACTION_OUTSIDE) {
            return false;
        }

        final float x = e.getX();
        final float y = e.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The down point is in view-local coordinates and is not updated on later moves,
                // so the slop distance is always measured from the press.
                mLastMotionX = x;
                mLastMotionY = y;
                touchConsumed = callback.onTouchAction(TouchAction.Touch);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    callback.onTouchAction(TouchAction.Drop);
                } else if (!touchConsumed) {
                    callback.onTouchAction(TouchAction.Click);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float dx = x - mLastMotionX;
                final float dy = y - mLastMotionY;
                // A move wider than 35 px on either axis from the down point starts a drag, which
                // stays set until ACTION_UP or ACTION_CANCEL in onTouchEvent.
                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    /**
     * Every move is reported as Drag at the raw screen position: a finger at (540, 1200) gives
     * Drag with getX 540 and getY 1200. The method always returns false.
     */
    protected boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();
                callback.onTouchAction(TouchAction.Drag.withPosition(x, y));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                x = (int) e.getRawX();
                y = (int) e.getRawY();
                callback.onTouchAction(TouchAction.Drop.withPosition(x, y));
                break;
            default:
                break;
        }

        return false;
    }

    protected void onLongPress() {
        touchConsumed = callback.onTouchAction(TouchAction.LongPress);
    }

    public interface TouchCallback {
        boolean onTouchAction(TouchAction action);
    }

    /** Touch actions passed to the state machine; x and y hold the raw screen position. */
    public enum TouchAction {
        Click,
        Touch,
        Drag,
        Drop,
        LongPress,
        Timeout;

        /**
         * Enum constants are single shared instances, so withPosition overwrites x and y on that
         * constant for every holder of it and returns the same object.
         */
        int x;
        int y;

        public TouchAction withPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }
}
