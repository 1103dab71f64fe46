/*
 * Models the ball just after a long press, showing the lock icon. A second long press shows the
 * unlock prompt and returns to ActiveState, and a touch may show the touch prompt while staying
 * here. A Timeout posted after lockTimeoutMillis (3 s) moves to LockedState. On that timeout the
 * ball slides toward the edge after the delay while LockedState is entered at once. Unlocking sets
 * the logo, dims the ball and enters ActiveState.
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

public class LongPressState extends AssistState implements EventReceiverHost {
    public LongPressState () {
        this.setTag("m4399_ope_pop_logo_lock");
    }

    @Override
    public AssistState nextState(BallTouchHandler.TouchAction action) {
        switch (action) {
            case LongPress:
                ToastUtil.showToast(SdkSession.getInstance().getBallView().getActivity(), ResourceUtils.getString("m4399_ope_pop_unlock_prompt"));
                return new ActiveState();
            case Timeout:
                return new LockedState();
            case Touch:
                // The prompt shows only when the ball view has a state store that allows it today,
                // and each showing is recorded straight after.
                if (SdkSession.getInstance().getBallView().getStateStore() != null && SdkSession.getInstance().getBallView().getStateStore().isClickAllowedToday()) {
                    ToastUtil.showToast(SdkSession.getInstance().getBallView().getActivity(), ResourceUtils.getString("m4399_ope_pop_lock_touch_prompt"));
                    SdkSession.getInstance().getBallView().getStateStore().recordClickToday();
                }
                break;
            default:
                break;
        }

        return this;
    }

    @Override
    public void enter(AssistView assistView) {
        assistView.showLockIcon();
    }

    @Override
    public void setEventReceiver(final BallTouchHandler.TouchCallback callback, Handler handler) {
        // Reports Timeout once after 3 s, unless callback is null.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onTouchAction(BallTouchHandler.TouchAction.Timeout);
                }
            }
        };
        handler.postDelayed(runnable, lockTimeoutMillis);
    }

    @Override
    public void onTransition(final AssistView assistView, final AssistState state, StateCallback callback) {
        if (state instanceof LockedState) {
            // The icon is left as it is until the set ends (3100 ms offset plus 75 ms slide).
            // LockedState uses the same lock tag, so the swap at the end shows the same image.
            Animation animation = buildAnimationSet(assistView.getPosition().getPopPosition(), assistView.getSize(), new AssistState.AnimationEndListener() {

                @Override
                public void onAnimationEnd() {
                    assistView.setIconResName(state.getTag());
                }
            });
            assistView.startIconAnimation(animation);
            // LockedState is entered before the animation ends, so showLockOnly takes effect while
            // the slide is still pending.
            state.enter(assistView);
            callback.onTransitionStarted();
        } else if (state instanceof ActiveState) {

            assistView.setIconResName(state.getTag());
            // No slide-out runs here, because ActiveState and HideState clear animations when
            // moving into this state; only the dim runs.
            assistView.startIconAnimation(createFadeAnimation());
            state.enter(assistView);
        } else {
            Logger.log("assist not change");
        }
    }
}
