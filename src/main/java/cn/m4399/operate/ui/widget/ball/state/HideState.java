/*
 * Models the ball tucked against the screen edge with the hide icon. A touch returns to
 * ActiveState, a drag or long press moves to those states, and a timeout after timeoutMillis (60
 * s) moves to LockedState. Entering shows the ping number. onTransition sets the target's icon
 * and, for a locked or long-press target, enters it at once. For an active target it first slides
 * the ball back out and then dims it.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;
import android.view.animation.Animation;

import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler;
import cn.m4399.operate.ui.widget.ball.EventReceiverHost;

public class HideState extends AssistState implements EventReceiverHost{
    public HideState() {
        this.setTag("m4399_ope_pop_logo_hide");
    }

    @Override
    public AssistState nextState(BallTouchHandler.TouchAction action) {
        switch (action) {
            case Touch:
                return new ActiveState();
            case Drag:
                return new DragState();
            case LongPress:
                return new LongPressState();
            case Timeout:
                return new LockedState();
            default:
                break;
        }

        return this;
    }

    @Override
    public void enter(AssistView assistView) {
        assistView.showPingNumber();
    }

    @Override
    public void onTransition(final AssistView assistView, final AssistState state,
                             StateCallback callback) {
        if (state instanceof LockedState) {
            assistView.setIconResName(state.getTag());
            state.enter(assistView);
        } else if (state instanceof ActiveState) {
            // The logo is set before the slide, so the ball comes out showing it. The dim and
            // enter wait for the 150 ms slide to end, while the caller is told at once that the
            // transition started.
            assistView.setIconResName(state.getTag());
            Animation animation = createSlideOutAnimation(assistView.getPosition().getPopPosition(), assistView.getSize(), new AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    assistView.startIconAnimation(createFadeAnimation());
                    state.enter(assistView);

                }
            });
            assistView.startIconAnimation(animation);
            callback.onTransitionStarted();
        } else if (state instanceof LongPressState) {
            // As from the active state, the slid-in look is dropped and the lock icon shows.
            assistView.clearAnimations();
            assistView.setIconResName(state.getTag());
            state.enter(assistView);
        }
    }

    @Override
    public void setEventReceiver(final BallTouchHandler.TouchCallback callback, Handler handler) {
        // The runnable is stored in timeoutRunnable and fires once. A null callback makes the
        // timer do nothing.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onTouchAction(BallTouchHandler.TouchAction.Timeout);
                }
            }
        };
        handler.postDelayed(timeoutRunnable, timeoutMillis);
    }
}
