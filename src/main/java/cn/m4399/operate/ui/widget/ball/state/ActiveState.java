/*
 * Models the floating ball while it is fully shown. A click keeps this state, a drag moves to
 * DragState, a long press shows a prompt and moves to LongPressState, and a timeout moves to
 * HideState. The timeout comes from setEventReceiver, which posts a runnable that reports Timeout
 * after lockTimeoutMillis (3 s). onTransition then plays the visuals for the target: hiding waits
 * for a delayed slide toward the screen edge before it swaps the icon, while a long press swaps to
 * the lock icon at once.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;
import android.view.animation.Animation;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler;
import cn.m4399.operate.ui.widget.ball.EventReceiverHost;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class ActiveState extends AssistState implements EventReceiverHost{

    /**
     * The icon is the configured logo style, so mStyle must be a valid index into logoNames or
     * construction throws.
     */
    public ActiveState() {
        this.setTag(logoNames[mStyle]);
    }

    @Override
    public AssistState nextState(BallTouchHandler.TouchAction action) {
        switch (action) {
            case Click:
                return this;
            case Drag:
                return new DragState();
            case LongPress:
                ToastUtil.showToast(SdkSession.getInstance().getBallView().getActivity(), ResourceUtils.getString("m4399_ope_pop_lock_touch_prompt"));
                return new LongPressState();
            case Timeout:
                return new HideState();
            default:
                break;
        }

        return this;
    }

    @Override
    public void enter(AssistView assistView) {
        assistView.showPingMs();
    }

    @Override
    public void onTransition(final AssistView assistView, final AssistState state, StateCallback callback) {
        if (state instanceof HideState) {
            // The icon swap and HideState.enter run only when the set ends, about 3175 ms later
            // (the 3100 ms offset plus the 75 ms slide), so the ball keeps its logo while it
            // slides half its size toward the edge.
            Animation animation = buildAnimationSet(assistView.getPosition().getPopPosition(), assistView.getSize(), new AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    assistView.setIconResName(state.getTag());
                    state.enter(assistView);
                }
            });
            Logger.log("enter the thread is:"+Thread.currentThread().getName());
            assistView.startIconAnimation(animation);
            // This is reported right after the animation starts, not when it ends, so the caller
            // hears of the transition while the slide is still pending.
            callback.onTransitionStarted();
        } else if (state instanceof LongPressState) {
            // Running animations are cleared before the lock icon is set and LongPressState is
            // entered, with no animation of its own.
            assistView.clearAnimations();
            assistView.setIconResName(state.getTag());
            state.enter(assistView);
        } else {
            Logger.log("assist not change");
        }
    }

    @Override
    public void setEventReceiver(final BallTouchHandler.TouchCallback callback, final Handler handler) {
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.log("setEventReceiver the thread is:"+Thread.currentThread().getName());
                if (callback != null) {
                    callback.onTouchAction(BallTouchHandler.TouchAction.Timeout);
                    handler.removeCallbacks(this);
                }
            }
        };
        // The runnable is stored in the inherited timeoutRunnable field and fires once after 3 s.
        // A null callback makes the timer do nothing.
        handler.postDelayed(timeoutRunnable, lockTimeoutMillis);
    }
}
