package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;

/**
 * Receives the touch callback and the handler its timed events are posted on.
 */
public interface EventReceiverHost {
    void setEventReceiver(BallTouchHandler.TouchCallback callback, Handler handler);
}
