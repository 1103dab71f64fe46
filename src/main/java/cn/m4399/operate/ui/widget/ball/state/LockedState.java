/*
 * Models the locked ball, which shows only the lock icon and posts no timeout. It stays locked
 * until a long press shows the unlock prompt and returns to ActiveState. A touch keeps it locked
 * and may show the touch prompt, gated by the ball view's state store. onTransition handles only
 * the move to ActiveState: it sets the logo and enters at once, then slides the ball out and dims
 * it.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.view.animation.Animation;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class LockedState extends AssistState {

    public LockedState() {
        setTag("m4399_ope_pop_logo_lock");
    }

    @Override
    public AssistState nextState(BallTouchHandler.TouchAction action) {
        switch (action) {
            case LongPress:
                ToastUtil.showToast(SdkSession.getInstance().getBallView().getActivity(), ResourceUtils.getString("m4399_ope_pop_unlock_prompt"));
                return new ActiveState();
            case Touch:
                // The touch prompt appears at most three times a day; each showing is counted
                // right after.
                if (SdkSession.getInstance().getBallView().getStateStore() != null && SdkSession.getInstance().getBallView().getStateStore().isClickAllowedToday()) {
                    ToastUtil.showToast(SdkSession.getInstance().getBallView().getActivity(), ResourceUtils.getString("m4399_ope_pop_lock_touch_prompt"));
                    SdkSession.getInstance().getBallView().getStateStore().recordClickToday();
                }
                // A touch never leaves the locked state; the break leads to returning this.
                break;
            default:
        }

        return this;
    }

    @Override
    public void enter(AssistView assistView) {
        assistView.showLockOnly();
    }

    @Override
    public void onTransition(final AssistView assistView, final AssistState state, StateCallback callback) {
        if (state instanceof ActiveState) {
            assistView.setIconResName(state.getTag());
            state.enter(assistView);
            // Unlike in HideState, enter has already run, so only the dim waits for the 150 ms
            // slide. The dim is taken from the target state, though every state builds the same
            // one.
            Animation slideOut = createSlideOutAnimation(assistView.getPosition().getPopPosition(), assistView.getSize(), new AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    assistView.startIconAnimation(state.createFadeAnimation());
                }
            });
            assistView.startIconAnimation(slideOut);
            callback.onTransitionStarted();
        }
    }
}
