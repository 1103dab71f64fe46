/*
 * Drives a floating ball overlay on an activity. create checks game config, login and user
 * verification, then inflates the ball, a close area and three pop views and attaches them.
 * onTouchAction receives each action from BallTouchHandler, asks the current AssistState for the
 * next state, handles drag and drop, runs the transition and moves any open pops along. A pop
 * shows only while all three are dismissed and auto-closes after 5000 ms through delayHandler;
 * closing one chains to the next prompt. Login-check results and coupon fetches feed the pending
 * message and the red dot.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.common.ActionResult;
import cn.m4399.common.BaseInitListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.EventReporter;
import cn.m4399.operate.api.LoginCheckHelper;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.model.PopInfo;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.ball.BallTouchHandler.TouchAction;
import cn.m4399.operate.ui.widget.ball.state.ActiveState;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class FloatBallController implements
        LoginCheckHelper.CheckCallback,
        BallTouchHandler.TouchCallback {
    private Activity mActivity;
    private AssistView assistView;
    private AssistPopView firstPopView;
    private AssistPopView secondPopView;
    private AssistPopView thirdPopView;
    private CloseAreaView closeAreaView;
    private LoginCheckHelper ballChecker;
    /**
     * Set once a drop inside the close area has destroyed the ball; it keeps onTouchAction from
     * running a transition on removed views until initViews clears it.
     */
    private boolean closedByDrop = false;
    private AssistState currentState;

    private BallStateStore stateStore;

    /**
     * Both handlers run on the main looper. mHandler is cleared on every touch action, in
     * openMessageCenter and in destroy. delayHandler holds only the pop auto-close tasks and is
     * cleared in releasePops.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Handler delayHandler = new Handler(Looper.getMainLooper());

    /**
     * The PopInfo from the last login-check result, shown as custom content in the second pop; set
     * to null once the user deletes, opens or closes that content.
     */
    private PopInfo pendingMessage;
    /**
     * A new-message prompt still waiting to be shown; showMsgPop consumes it.
     */
    private boolean hasMessage;
    /**
     * Makes the next run of closeSecondPopTask leave the pop open once, then clears itself.
     */
    private boolean secondPopPinned;
    /**
     * Limits the coupon pop to one showing per successful coupon fetch.
     */
    private boolean thirdPopShown = false;

    public FloatBallController(Activity activity) {
        this.mActivity = activity;
    }

    public AssistState getCurrentState() {

        return currentState;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * When a ball already exists this only restores visibility; otherwise nothing is built unless
     * canShowBall and isUserReady both pass.
     */
    public void create() {
        // 1.检测小球是否已经存在
        if (assistView != null) {
            show();
            return;
        }

        // 2.检测外层条件
        if (!canShowBall(mActivity)) {
            Logger.error("isContextAndConfigPermit is false,can't create");
            return;
        }

        // 3.用户登录状态检测
        if (!isUserReady()) {
            Logger.debug("isUserReady is false,can't create");
            return;
        }

        // 4.创建小球
        initViews();
    }

    /**
     * A logged-in user counts as ready only with both identity and mobile checks set. A vip state
     * of 2 also needs the VIP guide to have been shown.
     */
    private boolean isUserReady() {
        // 登录了就得有该用户身份证信息，否则认为登录状态无效
        boolean vipUnverified =
                SdkSession.getInstance().getUserInfo().getVipState() == 2
                        && !SdkSession.getInstance().isVipGuideShown();
        boolean hasIdentity = SdkSession.getInstance().getUserInfo().isIdChecked();
        boolean hasMobile = SdkSession.getInstance().getUserInfo().isActivated();
        return hasIdentity && hasMobile && !vipUnverified;
    }

    /**
     * Clears the per-ball flags and makes a fresh LoginCheckHelper and a BallStateStore keyed by
     * the current uid before any view is inflated.
     */
    private void initViews() {
        // -- reset inner fields
        hasMessage = false;
        closedByDrop = false;
        secondPopPinned = false;
        ballChecker = new LoginCheckHelper();
        String uid = SdkSession.getInstance().getUserInfo().getUid();
        stateStore = new BallStateStore(uid);

        closeAreaView = (CloseAreaView) LayoutInflater.from(mActivity)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_ball_close_area_view"), null);

        assistView = (AssistView) LayoutInflater.from(mActivity)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_ball_assist_view"), null);
        firstPopView = (AssistPopView) LayoutInflater.from(mActivity)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);
        secondPopView = (AssistPopView) LayoutInflater.from(mActivity)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);
        thirdPopView = (AssistPopView) LayoutInflater.from(mActivity)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);

        // 触摸事件接收者
        BallTouchHandler touchHandler = new BallTouchHandler();
        // The handler argument is ignored by BallTouchHandler; only this controller is kept as its
        // callback.
        touchHandler.setEventReceiver(this, mHandler);
        if (mActivity == null || mActivity.isFinishing()) {
            Logger.error("activity is null or finished,can not create for activity invalid");
            return;
        }
        try {
            // The close area is added first and hidden at once, so its position is available when
            // the ball attaches, and it shows only during a drag.
            closeAreaView.show(mActivity);
            hideCloseArea();
            assistView.attach(mActivity,
                    touchHandler,
                    closeAreaView.getPosition(),
                    new AssistView.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            onAssistFinish();
                        }
                    });
            resetAssistState();
            updateAssistView();
        } catch (Exception e) {
            Logger.error("WARNING: create AssistFSM error for: %s", e.getMessage());
        }
    }

    /**
     * Always starts from a fresh ActiveState, whatever the previous state, and restarts its icon
     * and fade animation; used on creation and on activity start and resume.
     */
    private void resetAssistState() {
        currentState = new ActiveState();
        assistView.setIconResName(currentState.getTag());
        assistView.clearAnimations();
        ((EventReceiverHost) currentState).setEventReceiver(this, mHandler);
        assistView.startIconAnimation(currentState.createFadeAnimation());
    }

    /**
     * Runs when the ball's attach animation ends. The login check starts only after the coupon
     * fetch returns, whether or not it succeeded. A successful fetch re-allows the coupon pop, and
     * a successful device report shows the dot if the ball still exists.
     */
    private void onAssistFinish() {
        // 第一次启动游戏时弹出
        if (stateStore.isFistStart()) {
            stateStore.clearFistStart();
            showClockPrompt(
                    ResourceUtils.getString("m4399_ope_pop_close_prompt"),
                    ResourceUtils.getString("m4399_ope_pop_close_prompt_content"));
        }
        SdkSession.getInstance().getCouponManager().fetchCoupons(new BaseInitListener() {
            @Override
            public void onResult(ActionResult result) {
                ballChecker.check(FloatBallController.this);
                if (result.isSuccess()) {
                    thirdPopShown = false;
                    showDelayPrompt();
                }
            }
        });
        ballChecker.reportDevice(new BaseInitListener() {
            @Override
            public void onResult(ActionResult result) {
                if (result.isSuccess() && assistView != null) {
                    assistView.showDot();
                }
            }
        });
    }

    @Override
    public boolean onTouchAction(TouchAction action) {
        // The next state is taken from the state before this action; the click check below also
        // uses that earlier state.
        final AssistState next = currentState.nextState(action);

        Logger.debug("mCurrentState=" + currentState.getClass() + ",newState=" + next.getClass());

        openUserCenterIfClick(action);
        // Drops every pending mHandler callback, so each new touch action cancels what earlier
        // ones scheduled.
        mHandler.removeCallbacksAndMessages(null);
        if (assistView == null || closeAreaView == null) {
            Logger.debug("accept mAssistView has been destroy");
            return false;
        }

        if (next instanceof EventReceiverHost) {
            ((EventReceiverHost) next).setEventReceiver(this, mHandler);
        }

        // States are compared with equals. An equal result means the action is rejected and false
        // goes back to BallTouchHandler. For example, a rejected Touch leaves the press
        // unconsumed, so its release becomes a Click.
        final boolean stateChanged = !next.equals(currentState);
        if (stateChanged) {
            // Drag and drop handling runs only on a real transition; a drop into the close area
            // destroys the views and sets closedByDrop, which skips the transition below.
            handleDragDrop(action);
        }
        if (!closedByDrop && stateChanged) {
            // As the transition starts, each pop still open is moved to the new state's position.
            currentState.onTransition(assistView, next, new AssistState.StateCallback() {
                @Override
                public void onTransitionStarted() {
                    if (!firstPopView.isDismissed()) {
                        firstPopView.updatePosition(next);
                    }
                    if (!secondPopView.isDismissed()) {
                        secondPopView.updatePosition(next);
                    }
                    if (!thirdPopView.isDismissed()) {
                        thirdPopView.updatePosition(next);
                    }
                }
            });
            currentState = next;
        }

        if (stateChanged) {
            currentState = next;
        } else {
            System.out.println("--------- State machine reject event ---------- \n");
        }

        return stateChanged;
    }

    /**
     * Places the second pop for the current state; called after activity start or resume has reset
     * the state.
     */
    private void syncSecondPop() {
        secondPopView.updatePosition(currentState);
    }

    private void closeAllPops() {
        firstPopView.close();
        secondPopView.close();
        thirdPopView.close();
    }

    /**
     * Drag hides all pops and shows the close area, highlighting it while the raw touch point lies
     * inside the close area rect. A drop inside that rect destroys the ball.
     */
    private void handleDragDrop(TouchAction action) {
        // 判断拖拽小球销毁
        BallPopLayout position = assistView.getPosition();
        // Action coordinates are raw screen values from getRawX and getRawY, and they are tested
        // against the close area rect on every drag step to switch its highlight.
        if (action == TouchAction.Drag) {
            EventReporter.reportEvent(1);
            closeAllPops();
            showCloseArea();
            if (position.getCloseAreaRect().contains(action.getX(), action.getY())) {
                closeAreaView.showInArea();
            } else {
                closeAreaView.showOutArea();
            }
            assistView.updatePosition(action.getX(), action.getY());
        } else if (action == TouchAction.Drop) {
            hideCloseArea();
            if (position.getCloseAreaRect().contains(action.getX(), action.getY())) {
                EventReporter.reportEvent(2);
                // destroy nulls the ball and the pops, so closedByDrop is set to stop
                // onTouchAction from animating a transition on them.
                destroy();
                closedByDrop = true;
                ToastUtil.showToast(mActivity,
                        ResourceUtils.getString("m4399_ope_pop_close_warning"));
            } else {
                assistView.onBallDragEnd(action.getX(), action.getY());
                // The first drop recorded for this user marks the ball as dragged and shows the
                // clock prompt, unless a click was recorded earlier. Every later drop tries the
                // message pop instead.
                if (!stateStore.isDraggedBall()) {
                    stateStore.setDraggedBall();
                    if (!stateStore.isClickedBall()) {
                        showClockPrompt(
                                ResourceUtils.getString("m4399_ope_pop_clock_prompt"),
                                ResourceUtils.getString("m4399_ope_pop_clock_prompt_content"));
                    }
                } else {
                    showMsgPop();
                }
            }
        }
    }

    private void openUserCenterIfClick(TouchAction action) {
        // Only a Click while the pre-transition state is ActiveState opens the user center. Any
        // non-zero vip state is then marked as seen, so updateAssistView stops forcing the dot.
        if (currentState instanceof ActiveState && action == TouchAction.Click) {
            EventReporter.reportEvent(5);
            assistView.clearAnimations();
            // 点击打开用户中心
            openUserCenter();
            firstPopView.close();
            assistView.hideDot();
            if (SdkSession.getInstance().getUserInfo().getVipState() != 0) {
                SdkSession.getInstance().getUserInfo().setVipPopShown(true);
            }
        }
    }

    Runnable closeFirstPopTask = new Runnable() {
        @Override
        public void run() {
            firstPopView.close();
        }
    };
    /**
     * Handles a pinned pop. A message pop shows at t=0 with a close task at 5000 ms. At 2000 ms,
     * Next pins it and posts another task for 7000 ms. At 5000 ms the pop stays open and is
     * unpinned, and at 7000 ms it closes.
     */
    Runnable closeSecondPopTask = new Runnable() {
        @Override
        public void run() {
            if (!secondPopPinned) {
                secondPopView.close();
            }
            secondPopPinned = false;
        }
    };

    /**
     * Does nothing without a pending message. Otherwise it swaps the second pop's content to that
     * message and re-arms its timer; it never calls show on the pop.
     */
    private void showCustomPop() {
        if (pendingMessage == null) {
            return;
        }
        secondPopPinned = true;
        secondPopView.setCustomContent(pendingMessage);
        secondPopView.setViewClickListener(customPopListener);
        delayHandler.postDelayed(closeSecondPopTask, 5000);
    }

    /**
     * Removes the ball and the close area from their window managers and nulls them, then clears
     * mHandler and releases the pops. The close area is removed only while the activity is alive;
     * otherwise its field stays set. Exceptions are logged, so destroy does not throw.
     */
    public void destroy() {
        try {
            if (assistView != null && assistView.getWindowManager() != null) {
                assistView.release();
                assistView.getWindowManager().removeViewImmediate(assistView);
                assistView = null;
            }
            if (closeAreaView != null
                    && closeAreaView.getWindowManager() != null
                    && mActivity != null && !mActivity.isFinishing()) {
                closeAreaView.getWindowManager().removeViewImmediate(closeAreaView);
                closeAreaView = null;
            }
            mHandler.removeCallbacksAndMessages(null);
            releasePops();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("destroy mAssistView and mCloseArea and popView fail");
        }
        Logger.debug("destroy mAssistView and mCloseArea and popView");
    }

    /**
     * Pending close tasks are removed before the pops are nulled, so no timer runs against a null
     * pop afterwards.
     */
    private void releasePops() {
        hasMessage = false;
        pendingMessage = null;
        delayHandler.removeCallbacksAndMessages(null);
        if (firstPopView != null) {
            firstPopView.close();
            firstPopView = null;
        }
        if (secondPopView != null) {
            secondPopView.close();
            secondPopView = null;
        }
        if (thirdPopView != null) {
            thirdPopView.close();
            thirdPopView = null;
        }
    }

    /**
     * Only pops that are not dismissed change visibility, so show never brings back a pop that was
     * closed.
     */
    public void hide() {
        if (assistView != null) {
            assistView.setVisibility(View.GONE);
        }
        if (firstPopView != null && !firstPopView.isDismissed()) {
            firstPopView.setVisibility(View.GONE);
        }
        if (secondPopView != null && !secondPopView.isDismissed()) {
            secondPopView.setVisibility(View.GONE);
        }
        if (thirdPopView != null && !thirdPopView.isDismissed()) {
            thirdPopView.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (assistView != null) {
            assistView.setVisibility(View.VISIBLE);
        }
        if (firstPopView != null && !firstPopView.isDismissed()) {
            firstPopView.setVisibility(View.VISIBLE);
        }
        if (secondPopView != null && !secondPopView.isDismissed()) {
            secondPopView.setVisibility(View.VISIBLE);
        }
        if (thirdPopView != null && !thirdPopView.isDismissed()) {
            thirdPopView.setVisibility(View.VISIBLE);
        }
    }

    private void showCloseArea() {
        if (closeAreaView != null) {
            closeAreaView.setVisibility(View.VISIBLE);
        }
    }

    private void hideCloseArea() {
        if (closeAreaView != null) {
            closeAreaView.setVisibility(View.GONE);
        }
    }

    /**
     * Missing game info or config means no ball. Otherwise it needs the game's ball flag, a
     * logged-in session and an unfinished activity.
     */
    private boolean canShowBall(Activity activity) {
        if (SdkSession.getInstance().getGameInfo() == null
                || OperateCenter.getInstance().getConfig() == null) {
            return false;
        }
        boolean cfgPermitted = SdkSession.getInstance().getGameInfo().isBallEnabled();
        boolean contextValid =
                activity != null && !activity.isFinishing();
        return cfgPermitted && OperateCenter.getInstance().isLogin() && contextValid;
    }

    /**
     * Result of the login check started in onAssistFinish. hasNew lights the dot and queues the
     * message prompt, and popInfo, even null, replaces the pending custom message before the
     * message pop is tried.
     */
    @Override
    public void onResult(boolean hasNew, PopInfo popInfo) {
        // 判断条件
        if (!canShowBall(mActivity) || assistView == null) {
            return;
        }
        if (hasNew) {
            assistView.showDot();
        }
        hasMessage = hasNew;
        pendingMessage = popInfo;
        showMsgPop();
    }

    /**
     * Shows the first pop with a 5000 ms auto-close; closing it chains to the coupon prompt
     * through firstPopListener.
     */
    private void showClockPrompt(String title, String content) {
        if (assistView == null) {
            return;
        }
        firstPopView.show(mActivity, assistView);
        firstPopView.setViewClickListener(firstPopListener);
        delayHandler.postDelayed(closeFirstPopTask, 5000);
        setFirstPopContent(title, content);
    }

    /**
     * Shows only when all three pops exist and are dismissed, coupons are available and the coupon
     * pop has not shown since the last successful fetch.
     */
    private void showDelayPrompt() {
        if (assistView == null
                || firstPopView == null
                || secondPopView == null
                || thirdPopView == null) {
            return;
        }
        if (!firstPopView.isDismissed()
                || !secondPopView.isDismissed()
                || !thirdPopView.isDismissed()) {
            return;
        }
        if (SdkSession.getInstance().getCouponManager().hasCoupons()
                && !thirdPopShown) {
            thirdPopShown = true;
            thirdPopView.show(mActivity, assistView);
            thirdPopView.setViewClickListener(thirdPopListener);
            delayHandler.postDelayed(closeThirdPopTask, 5000);
            // The coupon manager's minimum delay is read as seconds; zero or less picks the
            // immediate text.
            int time = getDelaySeconds();
            // 没有时间就是立即查看
            if (time <= 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(ResourceUtils.getString("m4399_ope_pop_delay_prompt_righnow"));
                sb.append("<font color='#ff9515'>");
                sb.append(ResourceUtils.getString("m4399_ope_pop_click_look"));
                sb.append("</font>");
                thirdPopView.setContent(Html.fromHtml(sb.toString()));
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(ResourceUtils.getString("m4399_ope_pop_delay_prompt"));
                sb.append("<font color='#ff9515'>");
                sb.append(ResourceUtils.getString("m4399_ope_pop_click_look"));
                sb.append("</font>");
                // 获取延迟的分钟数，最小为1分钟
                int minutes = time / 60 == 0 ? 1 : time / 60;
                thirdPopView.setContent(Html.fromHtml(
                        String.format(sb.toString(), minutes)));
            }
        }
    }

    Runnable closeThirdPopTask = new Runnable() {
        @Override
        public void run() {
            thirdPopView.close();
        }
    };

    private int getDelaySeconds() {
        return SdkSession.getInstance().getCouponManager().getMinDelay();
    }

    /**
     * Waits until every pop is dismissed. A queued new-message prompt wins and is consumed. Its
     * next count is 1 when a custom message also waits and 0 otherwise, and Next switches to that
     * message through showCustomPop. With no new message, a pending custom message shows directly.
     */
    private void showMsgPop() {
        if (firstPopView == null || secondPopView == null || thirdPopView == null) {
            return;
        }
        if (!firstPopView.isDismissed()
                || !secondPopView.isDismissed()
                || !thirdPopView.isDismissed()) {
            return;
        }
        if (hasMessage) {
            hasMessage = false;
            secondPopView.show(mActivity, assistView, currentState);
            secondPopView.setViewClickListener(messagePopListener);

            StringBuilder sb = new StringBuilder();
            sb.append(ResourceUtils.getString("m4399_ope_pop_msg_prompt"));
            sb.append("<font color='#ff9515'>");
            sb.append(ResourceUtils.getString("m4399_ope_pop_click_look"));
            sb.append("</font>");
            if (pendingMessage == null) {
                setSecondPopContent(
                        "",
                        Html.fromHtml(String.format(sb.toString())),
                        0);
            } else {
                setSecondPopContent(
                        "",
                        Html.fromHtml(String.format(sb.toString())),
                        1);
            }
            delayHandler.postDelayed(closeSecondPopTask, 5000);
        } else {
            if (pendingMessage != null) {
                secondPopView.show(mActivity, assistView, currentState);
                secondPopView.setViewClickListener(customPopListener);
                secondPopView.setCustomContent(pendingMessage);
                delayHandler.postDelayed(closeSecondPopTask, 5000);
            }
        }
    }

    /**
     * A content click reports, refreshes the dot and opens the message center. With a custom
     * message pending, the pop stays open at the ActiveState position and the ball icon is reset;
     * otherwise the pop closes. Closing the pop tries the message pop again.
     */
    private AssistPopView.PopClickListener messagePopListener =
            new AssistPopView.PopClickListener() {
                @Override
                public void onDeleteClick() {
                    secondPopView.close();
                }

                @Override
                public void onNextClick() {
                    showCustomPop();
                }

                @Override
                public void onContentClick() {
                    EventReporter.reportEvent(3);
                    updateAssistView();
                    if (pendingMessage == null) {
                        secondPopView.close();
                    } else {
                        assistView.clearAnimations();
                        assistView.setIconResName(new ActiveState().getTag());
                        secondPopView.updatePosition(new ActiveState());
                    }
                    openMessageCenter();
                }

                @Override
                public void onClose() {
                    showMsgPop();
                }
            };

    /**
     * Every way out of the custom pop clears pendingMessage, so that content is not offered again.
     */
    private AssistPopView.PopClickListener customPopListener =
            new AssistPopView.PopClickListener() {
                @Override
                public void onDeleteClick() {
                    pendingMessage = null;
                    secondPopView.close();
                }

                @Override
                public void onNextClick() {
                    // nothing
                }

                @Override
                public void onContentClick() {
                    EventReporter.reportEvent(4);
                    // openCustomUrl reads pendingMessage, so it must run before the field is
                    // cleared.
                    openCustomUrl();
                    pendingMessage = null;
                    secondPopView.close();
                }

                @Override
                public void onClose() {
                    pendingMessage = null;
                }
            };

    /**
     * A content click opens UserCenterActivity with FRG_TYPE 1; closing this pop chains to the
     * message pop.
     */
    private AssistPopView.PopClickListener thirdPopListener =
            new AssistPopView.PopClickListener() {
                @Override
                public void onDeleteClick() {
                    thirdPopView.close();
                }

                @Override
                public void onNextClick() {
                    // nothing
                }

                @Override
                public void onContentClick() {
                    Intent intent = new Intent(mActivity, UserCenterActivity.class);
                    intent.putExtra("FRG_TYPE", 1);
                    mActivity.startActivity(intent);
                    thirdPopView.close();
                }

                @Override
                public void onClose() {
                    showMsgPop();
                }
            };

    /**
     * Closing the first pop chains to the coupon prompt.
     */
    private AssistPopView.PopClickListener firstPopListener =
            new AssistPopView.PopClickListener() {
                @Override
                public void onDeleteClick() {
                    firstPopView.close();
                }

                @Override
                public void onNextClick() {
                    // nothing
                }

                @Override
                public void onContentClick() {
                    // nothing
                }

                @Override
                public void onClose() {
                    showDelayPrompt();
                }
            };

    private void setFirstPopContent(String title, String content) {
        firstPopView.setTitle(title);
        firstPopView.setContent(content);
        firstPopView.setNext(0);
    }

    private void setSecondPopContent(String title, Spanned content, int nextNum) {
        secondPopView.setTitle(title);
        secondPopView.setContent(content);
        secondPopView.setNext(nextNum);
    }

    /**
     * A queued new message always shows the dot. Otherwise the dot is hidden for vip state 0 or
     * once the vip pop was seen, and shown for any other vip state.
     */
    private void updateAssistView() {
        if (hasMessage) {
            assistView.showDot();
        } else if (SdkSession.getInstance().getUserInfo().getVipState() == 0
                || SdkSession.getInstance().getUserInfo().isVipPopShown()) {
            assistView.hideDot();
        } else {
            assistView.showDot();
        }
    }

    public BallStateStore getStateStore() {
        return stateStore;
    }

    /**
     * Re-keys the existing store to another uid; initViews must have run first, since stateStore
     * is created there.
     */
    public BallStateStore bindUser(String uid) {
        stateStore.setKeyPrefix(uid);
        return stateStore;
    }

    private void openUserCenter() {
        Intent intent = new Intent(mActivity, UserCenterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivityForResult(intent, 0);
        Logger.info(intent.toString());
    }

    /**
     * Drops pending mHandler callbacks first, then opens UserCenterActivity with FRG_TYPE 2 and
     * the resolved message URL once the navigator reports back.
     */
    private void openMessageCenter() {
        mHandler.removeCallbacksAndMessages(null);
        AccountNavigator.open(mActivity, ApiUrls.gameGeturlUrl,
                ApiUrls.complaintListTag, new AccountNavigator.NavigateCallback() {
                    @Override
                    public void onNavigate(String msgUrl, String msgTag) {
                        Intent i = new Intent(mActivity, UserCenterActivity.class);
                        i.putExtra("MSG_URL", msgUrl);
                        i.putExtra("FRG_TYPE", 2);
                        mActivity.startActivity(i);
                    }
                });
    }

    /**
     * Opens the pending PopInfo URL with an ACTION_VIEW intent; does nothing when no message is
     * pending.
     */
    private void openCustomUrl() {
        if (pendingMessage == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(pendingMessage.getUrl());
        intent.setData(uri);
        mActivity.startActivity(intent);
    }

    /**
     * Resets to ActiveState. On the first resume recorded for the user, it marks the ball as
     * clicked and shows the clock prompt unless a drag was already recorded.
     */
    public void onActivityResume() {
        if (assistView == null) {
            return;
        }
        resetAssistState();
        if (!stateStore.isClickedBall()) {
            stateStore.setClickedBall();
            if (!stateStore.isDraggedBall()) {
                showClockPrompt(
                        ResourceUtils.getString("m4399_ope_pop_clock_prompt"),
                        ResourceUtils.getString("m4399_ope_pop_clock_prompt_content"));
            }
        }
        syncSecondPop();
    }

    /**
     * Resets to ActiveState, re-pins the custom content in the second pop if one is pending, then
     * places the second pop again.
     */
    public void onActivityStart() {
        if (assistView == null) {
            return;
        }
        resetAssistState();
        showCustomPop();
        syncSecondPop();
    }

    /**
     * Refreshes the dot from the pending message and vip flags.
     */
    public void updateInboxIcon() {
        if (assistView != null) {
            updateAssistView();
        }
    }

    /**
     * The message center was closed: the new messages count as read.
     */
    public void hideMessageEntry() {
        hasMessage = false;
        updateInboxIcon();
    }

    public interface PositionListener {
        void onAttached(AssistView view);
    }

    /**
     * When the ping bubble replaces the logo, the pops still on screen are placed again.
     */
    private final PositionListener positionListener = new PositionListener() {
        @Override
        public void onAttached(AssistView view) {
            if (firstPopView != null && !firstPopView.isDismissed()) {
                firstPopView.updatePosition(currentState);
            }
            if (secondPopView != null && !secondPopView.isDismissed()) {
                secondPopView.updatePosition(currentState);
            }
            if (thirdPopView != null && !thirdPopView.isDismissed()) {
                thirdPopView.updatePosition(currentState);
            }
        }
    };

    public PositionListener getPositionListener() {
        return positionListener;
    }

    /**
     * Ignored while no ball exists, so it must be called after create has built the views.
     */
    public void setPingListener(AssistView.PingReceiver onPingListener) {
        if (assistView != null) {
            assistView.setPingReceiver(onPingListener);
        }
    }
}
