/*
 * Models the ball while it is being dragged. Each further drag yields a new DragState and a drop
 * returns to ActiveState. No timeout runs here, since this state posts none. Entering does
 * nothing, so the drop transition alone starts the dim and enters the active state.
 */
package cn.m4399.operate.ui.widget.ball.state;

import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler;

public class DragState extends AssistState {

    public DragState() {
        this.setTag(logoNames[mStyle]);
    }

    @Override
    public AssistState nextState(BallTouchHandler.TouchAction action) {
        switch (action) {
            case Drag:
                return new DragState();
            case Drop:
                return new ActiveState();
            default:
        }

        return this;
    }

    @Override
    public void enter(AssistView assistView) {
    }

    @Override
    public void onTransition(AssistView assistView, AssistState state, StateCallback callback) {
        // Dropping starts the dim and enters the active state; the icon was already set while
        // dragging.
        if (state instanceof ActiveState) {
            assistView.startIconAnimation(createFadeAnimation());
            state.enter(assistView);

        } else if (state instanceof DragState) {
            // For a drag that follows a drag, the logo tag is set again on each move.
            assistView.setIconResName(this.getTag());
        }
    }
}
