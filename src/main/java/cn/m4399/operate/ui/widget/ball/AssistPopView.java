/*
 * Shows a small bubble beside the floating assist view as its own window on the host activity. A
 * show call records the activity and the view's BallPopLayout, which supplies the background,
 * size, window parameters and offset. initViews then binds the child views, adds the bubble
 * through the WindowManager and routes taps to a PopClickListener. The text setters need show to
 * have run first, because they use the child views it looks up.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.model.PopInfo;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class AssistPopView extends RelativeLayout {

    private WindowManager mWindowManager;
    private int         backgroundRes;
    private Activity mActivity;
    private AssistView assistView;

    private TextView contentView;
    private TextView nextView;
    private TextView titleView;
    private RelativeLayout closeView;
    private PopClickListener viewClickListener;
    private BallPopLayout position;
    private WindowManager.LayoutParams layoutParams;
    //popView的大小
    private int      width;
    private int      height;
    /**
     * Starts true and turns false only after addView succeeds, so after a failed add, close and
     * updatePosition leave the window manager alone.
     */
    private boolean dismissed = true;

    public AssistPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDismissed() {
        return dismissed;
    }

    @Override
    protected void onAttachedToWindow() {
        // Runs during addView, after addToWindow has set width and height from the position, so
        // the bubble takes the size the position chose.
        setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        super.onAttachedToWindow();
    }

    @Override
    public void onWindowSystemUiVisibilityChanged(int visible) {
        super.onWindowSystemUiVisibilityChanged(visible);
    }

    /**
     * Also lets the position shift the bubble for the given assist state before it is added; the
     * other overload keeps the position's current offset.
     */
    public void show(Activity activity, AssistView assistView, AssistState assistState) {
        mActivity = activity;
        this.assistView = assistView;
        position = assistView.getPosition();
        backgroundRes = position.resolvePopBackground(assistView);
        //根据position来调整popView的位置，特殊处理
        position.adjustPopForAssist(assistState);
        initViews();
    }

    public void show(Activity activity, AssistView assistView) {
        mActivity = activity;
        this.assistView = assistView;
        this.position = assistView.getPosition();
        backgroundRes = position.resolvePopBackground(assistView);
        initViews();
    }

    private void initViews() {

        contentView = (TextView) findViewById(ResourceUtils.getResId("pop_content"));
        titleView = (TextView) findViewById(ResourceUtils.getResId("pop_title"));
        nextView = (TextView) findViewById(ResourceUtils.getResId("pop_next"));
        closeView = (RelativeLayout) findViewById(ResourceUtils.getResId("pop_del"));
        //动态的设置资源， 取出对应的背景
        setBackgroundResource(backgroundRes);
        // The bubble is added before the listeners are wired; each tap reads viewClickListener at
        // that moment, so a listener set later still receives clicks.
        addToWindow();
        closeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewClickListener != null)
                    viewClickListener.onDeleteClick();
            }
        });
        nextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewClickListener != null)
                    viewClickListener.onNextClick();
            }
        });
        contentView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewClickListener != null)
                    viewClickListener.onContentClick();
            }
        });
    }


    public void setViewClickListener(PopClickListener listener) {
        viewClickListener = listener;
    }

    @SuppressWarnings("deprecation")
    private void addToWindow() {
        width = position.getPopWidth();
        height = position.getPopHeight();


        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);

        // Window parameters are tied to the activity's decor window token, and the x and y offsets
        // come from the position.
        layoutParams = position.createLayoutParams(mActivity.getWindow().getDecorView().getWindowToken());
        layoutParams.x = position.getPopX();
        layoutParams.y = position.getPopY();

        // The bubble is added only while the activity is not finishing; any exception from addView
        // is logged and the view stays marked dismissed.
        if (mActivity != null && !mActivity.isFinishing()) {
            try {
                mWindowManager.addView(this, layoutParams);
                dismissed = false;
            } catch (Exception e) {
                Logger.error("WARNING: update AssistPopView error for: %s", e.getMessage());
            }
        } else {
            Logger.error("WARNING: update AssistPopView error for activity invalid");
        }
    }


    /**
     * Removes the view at most once per successful show, using removeViewImmediate; onClose is
     * reported even when nothing was on screen.
     */
    public void close() {
        if (!dismissed) {
            dismissed = true;
            if (mWindowManager != null) {
                mWindowManager.removeViewImmediate(this);
            }
        }
        if (viewClickListener != null)
            viewClickListener.onClose();

    }

    public void updatePosition(AssistState assistState) {
        if (!dismissed) {
            //根据position来调整popView的位置，特殊处理
            position.adjustPopForAssist(assistState);
            // Reuses the same layout parameters and changes only x and y, so the size and flags
            // stay as created.
            layoutParams.x = position.getPopX();
            layoutParams.y = position.getPopY();
            mWindowManager.updateViewLayout(this, layoutParams);
        }
    }

    public void setCustomContent(PopInfo popInfo) {
        // An empty title leaves the title view's visibility as it was instead of hiding it.
        if (!TextUtils.isEmpty(popInfo.getTitle())) {
            titleView.setVisibility(View.VISIBLE);
            setTitle(popInfo.getTitle());
        }
        if (!TextUtils.isEmpty(popInfo.getContent())) {
            // Content longer than 20 characters is cut to its first 20 plus "...", so a
            // 25-character text keeps characters 0 to 19. The m4399_ope_pop_click_look string is
            // then appended in a font color and the result is parsed as HTML.
            String content = popInfo.getContent().length() > 20 ? popInfo.getContent().substring(0, 20) + "..." : popInfo.getContent();
            Spanned s = Html.fromHtml(content + "<font color='#ff9515'>" + ResourceUtils.getString("m4399_ope_pop_click_look") + "</font>");
            setContent(s);
        }
        nextView.setVisibility(View.GONE);
    }

    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public void setContent(String content) {
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        }
    }

    public void setContent(Spanned content) {
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        }
    }

    /**
     * A positive count is shown through the m4399_ope_pop_next format string; zero or a negative
     * count hides the counter.
     */
    public void setNext(int count) {
        if (count > 0) {
            nextView.setVisibility(View.VISIBLE);
            nextView.setText(String.format(ResourceUtils.getString("m4399_ope_pop_next"), count));
        } else {
            nextView.setVisibility(View.GONE);
        }
    }

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    public static interface PopClickListener {
        void onDeleteClick();

        void onNextClick();

        void onContentClick();

        void onClose();
    }
}
