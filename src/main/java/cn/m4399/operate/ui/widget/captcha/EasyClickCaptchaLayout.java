/*
 * A tap-the-points captcha widget: it shows a picture in an EasyClickCaptchaView, a text bar with
 * the instruction, and a refresh button that can spin or give way to a three-second countdown. The
 * view reports four tapped points in image pixels, which are forwarded to
 * ClickCaptchaListener.onPoints; taps on the refresh button become onRefresh(true). The host moves
 * it between showLoading, showCaptcha and showVerifyFailed, and the timer field restores the
 * refresh button when the countdown ends or is stopped.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class EasyClickCaptchaLayout extends RelativeLayout implements View.OnClickListener,
        EasyClickCaptchaView.ClickListener {

    private LoadingView refreshView;
    private EasyClickCaptchaView captchaView;
    private View loadingView;
    private TextView textBar;
    private TextView countdownText;
    private ClickCaptchaListener listener;
    private int countdown = 3;

    public EasyClickCaptchaLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyClickCaptchaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(getContext())
                .inflate(ResourceUtils.getLayoutId("m4399_ope_easy_click_captcha_view"), this);
        loadingView = view.findViewById(ResourceUtils.getId("click_captcha_loading_view"));
        refreshView = view.findViewById(ResourceUtils.getId("seek_captcha_refresh_progress"));
        captchaView = view.findViewById(ResourceUtils.getId("click_captcha_view"));
        countdownText = view.findViewById(ResourceUtils.getId("seek_captcha_refresh_countdown"));
        textBar = view.findViewById(ResourceUtils.getId("click_captcha_bar"));

        captchaView.setListener(this);
        refreshView.setOnClickListener(this);

        // Begins in the loading state, so no empty picture or text shows before the first
        // showCaptcha.
        showLoading();
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        captchaView.setVisibility(INVISIBLE);
        // Clears any instruction or failure text and restores the normal bar background that
        // showVerifyFailed replaces.
        textBar.setText("");
        textBar.setBackgroundResource(
                ResourceUtils.getDrawableId("m4399_ope_click_catpcha_text_bar_bg"));
    }

    public void showCaptcha(Bitmap bitmap, String text) {
        loadingView.setVisibility(INVISIBLE);
        captchaView.setVisibility(VISIBLE);

        textBar.setText(text);
        textBar.setTextColor(Color.parseColor("#999999"));
        textBar.setBackgroundResource(
                ResourceUtils.getDrawableId("m4399_ope_click_catpcha_text_bar_bg"));

        // Scales to the view's current on-screen height and rounds 5 dp corners; reset then clears
        // the markers from the previous picture so numbering starts again at 1.
        bitmap = CaptchaBitmapUtils.scaleToHeight(bitmap, captchaView.getHeight());
        bitmap = CaptchaBitmapUtils.toRoundCorner(bitmap, CaptchaBitmapUtils.dip2px(getContext(), 5.0F));
        captchaView.setImageBitmap(bitmap);
        captchaView.reset();
    }

    /**
     * Failure only restyles the text bar with a failure message in white; the tapped markers
     * remain until showCaptcha resets the view.
     */
    public void showVerifyFailed() {
        textBar.setText("验证失败");
        textBar.setTextColor(Color.WHITE);
        textBar.setBackgroundResource(
                ResourceUtils.getDrawableId("m4399_ope_click_catpcha_text_bar_fail_bg"));
    }

    @Override
    public void onClick(View v) {
        // The refresh view is the only view given this listener; true tells the host the user
        // asked for a new captcha.
        if (v.getId() == ResourceUtils.getId("seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops pending ticks so the countdown label is not updated once the view has left the
        // window.
        timer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> points) {
        if (listener != null) {
            listener.onPoints(points);
        }
    }

    public void setListener(ClickCaptchaListener listener) {
        this.listener = listener;
    }

    public void startLoading() {
        refreshView.start();
    }

    public void stopLoading() {
        refreshView.stop();
    }

    /**
     * Shows a label counting down from 3 in place of the refresh button; the timer's onFinish or
     * stopCountdown puts the button back.
     */
    public void startCountdown() {
        countdown = 3;
        countdownText.setVisibility(VISIBLE);
        refreshView.setVisibility(GONE);
        timer.start();
    }

    public void stopCountdown() {
        timer.cancel();
        countdownText.setVisibility(GONE);
        refreshView.setVisibility(VISIBLE);
    }

    /**
     * Each one-second tick writes the current value before decrementing it, so the label reads 3
     * first.
     */
    private CountDownTimer timer = new CountDownTimer(3 * 1000, 1 * 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String content = String.valueOf(countdown);
            countdownText.setText(content);
            countdown--;
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(GONE);
            refreshView.setVisibility(VISIBLE);
        }
    };


    public interface ClickCaptchaListener {
        void onPoints(List<Pair<Integer, Integer>> points);

        void onRefresh(boolean byUser);
    }
}
