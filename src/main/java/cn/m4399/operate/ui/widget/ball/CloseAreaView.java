/*
 * Close target for the floating ball, shown as its own window centred horizontally near the bottom
 * of the screen. show() must run first: it looks up the image and text, takes sizes from a new
 * BallPopLayout and adds the view. showInArea and showOutArea then switch image, text colour and
 * text between the inside and outside states.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * ball的关闭区域
 */

public class CloseAreaView extends RelativeLayout {

    /**
     * Width, height and bottom margin are read from the BallPopLayout in show; width and height
     * are applied again in onAttachedToWindow.
     */
    private int areaWidth;

    private int areaHeight;

    private ImageView closeImageView;

    private TextView closeTextView;

    private BallPopLayout position;

    private WindowManager mWindowManager;

    private int bottomMargin;

    public BallPopLayout getPosition() {
        return position;
    }

    public CloseAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after show has added the view, so areaWidth and areaHeight are already set; the
        // layout params are replaced with a RelativeLayout params of that size.
        RelativeLayout.LayoutParams lp = new LayoutParams(areaWidth, areaHeight);
        this.setLayoutParams(lp);
    }

    /**
     * 显示关闭区域
     */
    public void show(Activity activity) {
        closeImageView = (ImageView) findViewById(ResourceUtils.getViewId("ball_close_img"));
        closeTextView = (TextView) findViewById(ResourceUtils.getViewId("ball_close_tv"));
        // Each call builds a new BallPopLayout from the activity and keeps it for getPosition.
        position = new BallPopLayout(activity);
        areaWidth = position.getCloseAreaWidth();
        areaHeight = position.getCloseAreaHeight();
        bottomMargin = position.getCloseAreaMargin();
        mWindowManager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = this.position
                .createLayoutParams(activity.getWindow().getDecorView()
                        .getWindowToken());
        // Centres the area horizontally and leaves bottomMargin below it: with a 1080-wide screen
        // and a 300-wide area, x is 540 - 150 = 390.
        params.x = (position.getScreenWidth() >> 1) - (areaWidth >> 1);
        params.y = position.getScreenHeight() - areaHeight - bottomMargin;
        mWindowManager.addView(this, params);
    }

    public void showInArea() {
        closeImageView.setImageResource(ResourceUtils.getDrawableId("m4399_ope_ball_rubbish_in"));
        closeTextView.setTextColor(this.getContext().getResources()
                .getColor(ResourceUtils.getColorId("m4399_ope_ball_tv_in")));
        closeTextView.setText(ResourceUtils.getString("m4399_ope_pop_close_area_content_in"));
    }

    public void showOutArea() {
        closeImageView.setImageResource(ResourceUtils.getDrawableId("m4399_ope_ball_rubbish"));
        closeTextView.setTextColor(this.getContext().getResources()
                .getColor(ResourceUtils.getColorId("m4399_ope_usercenter_white")));
        closeTextView.setText(ResourceUtils.getString("m4399_ope_pop_close_area_content"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public WindowManager getWindowManager() {
        return mWindowManager;
    }


}
