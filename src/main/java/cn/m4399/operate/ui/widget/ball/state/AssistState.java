/*
 * Base for the floating ball's states. Each subclass maps a touch action to the next state in
 * nextState, applies its own view setup in enter, and plays the visuals for moving to a given
 * target in onTransition. The base holds the icon resource name (tag), the logo style read from
 * configuration and the timeout lengths the subclasses post. It also builds the three animations
 * they share: a delayed slide toward the screen edge, a quick slide back from it, and a dim.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig.PopWinPosition;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler;

public abstract class AssistState {

    /**
     * The constructors of the logo-showing states index this array by mStyle, so the configured
     * style must be 0 to 3.
     */
    public static String[] logoNames = {"m4399_ope_pop_logo_one_normal", "m4399_ope_pop_logo_two_normal",
            "m4399_ope_pop_logo_three_normal", "m4399_ope_pop_logo_four_normal"};

    /**
     * This is read from the configuration each time a state object is created, not once for the
     * class.
     */
    protected int mStyle = OperateCenter.getInstance().getConfig().getPopLogoStyle();
    /**
     * HideState waits 60 s before the ball locks, while ActiveState and LongPressState wait the 3
     * s lockTimeoutMillis.
     */
    protected final long timeoutMillis = 60 * 1000;
    protected final long lockTimeoutMillis = 3 * 1000;

    /**
     * Icon resource name the view shows for this state; each constructor sets it.
     */
    protected String tag;

    /**
     * Holds the posted timeout runnable for the states that store it.
     */
    protected Runnable timeoutRunnable;

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public interface StateCallback {
        void onTransitionStarted();
    }

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    public abstract AssistState nextState(BallTouchHandler.TouchAction action);

    public abstract void enter(AssistView assistView);

    public abstract void onTransition(AssistView assistView, AssistState next, StateCallback callback);

    /**
     * The set wraps only the slide-in. fillAfter keeps the ball at its shifted position after the
     * set ends. endListener fires when the set ends, that is after the slide's 3100 ms offset plus
     * its 75 ms run.
     */
    protected Animation buildAnimationSet(PopWinPosition position, int size, final AnimationEndListener endListener) {
        AnimationSet animationSet = new AnimationSet(true);
        Animation slideIn = createSlideInAnimation(position, size);
        animationSet.addAnimation(slideIn);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                endListener.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return animationSet;
    }

    /**
     * Dims from full opacity to 60% over 3100 ms, the same span as the slide-in offset, with no
     * repeat. reset clears any start state before the animation is handed out.
     */
    public Animation createFadeAnimation() {
        AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0.6f);
        fadeAnimation.setDuration(3100);
        fadeAnimation.setRepeatCount(0);
        fadeAnimation.reset();

        return fadeAnimation;
    }

    /**
     * Shifts the ball by half its size past the edge it is docked to: down for bottom, right for
     * right, up for top, and left otherwise. Because size is a float here, size 101 gives a 50.5
     * px shift.
     */
    private Animation createSlideInAnimation(PopWinPosition position, float size) {
        Animation slideAnimation;

        if (position == PopWinPosition.POS_BOTTOM) {
            slideAnimation = new TranslateAnimation(0, 0, 0, size / 2);
        } else if (position == PopWinPosition.POS_RIGHT) {
            slideAnimation = new TranslateAnimation(0, size / 2, 0, 0);
        } else if (position == PopWinPosition.POS_TOP) {
            slideAnimation = new TranslateAnimation(0, 0, 0, -(size / 2));
        } else {
            // left
            slideAnimation = new TranslateAnimation(0, -(size / 2), 0, 0);
        }

        // Starts 3100 ms after the set starts, matching the fade duration, and then takes 75 ms,
        // so the slide follows the dimming.
        slideAnimation.setStartOffset(3100);
        slideAnimation.setDuration(75);
        slideAnimation.setFillAfter(true);

        return slideAnimation;
    }

    /**
     * Reverses the slide-in: the ball starts at the half-size offset, moves back to 0 over 150 ms,
     * and then endListener is called. Because size is an int, the offset truncates: size 101 gives
     * 50, and -101 / 2 gives -50.
     */
    protected Animation createSlideOutAnimation (PopWinPosition position, int size, final AnimationEndListener endListener) {
        Animation slideAnimation;

        if (position == PopWinPosition.POS_BOTTOM) {
            slideAnimation = new TranslateAnimation(0, 0, size / 2, 0);
        } else if (position == PopWinPosition.POS_RIGHT) {
            slideAnimation = new TranslateAnimation(size / 2, 0, 0, 0);
        } else if (position == PopWinPosition.POS_TOP) {
            slideAnimation = new TranslateAnimation(0, 0, -size / 2, 0);
        } else {
            // left
            slideAnimation = new TranslateAnimation(-size / 2, 0, 0, 0);
        }

        slideAnimation.setDuration(150);
        slideAnimation.setFillAfter(true);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                endListener.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return slideAnimation;
    }
}
