/*
 * A slide-to-fit captcha widget: a TextSeekBar moves the puzzle block in an EasySeekCaptchaView,
 * and releasing the thumb reports the block offset, scaled to a 544-pixel-wide image, through
 * CaptchaListener.onSlide. The host calls showLoading while fetching, showCaptcha with the
 * bitmaps, and resetSeek after an attempt, which ends by asking the listener for a refresh. The
 * refresh button can spin through startLoading/stopLoading or be swapped for a three-second
 * countdown label that the shared timer field swaps back.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class EasyBlockCaptchaLayout extends RelativeLayout implements View.OnClickListener,
        TextSeekBar.OnSeekListener {

    private TextSeekBar seekBar;
    private EasySeekCaptchaView seekView;
    private View loadingView;
    private LoadingView refreshView;
    private CaptchaListener listener;
    private int initialOffset;
    private int countdown = 3;
    private TextView countdownText;

    public EasyBlockCaptchaLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyBlockCaptchaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(getContext())
                .inflate(ResourceUtils.getLayoutId("m4399_ope_easy_block_captcha_view"), this);
        seekBar = view.findViewById(ResourceUtils.getId("seek_captcha_bar"));
        seekView = view.findViewById(ResourceUtils.getId("seek_captcha_view"));
        loadingView = view.findViewById(ResourceUtils.getId("seek_captcha_loading_view"));
        refreshView = view.findViewById(ResourceUtils.getId("seek_captcha_refresh_progress"));
        countdownText = view.findViewById(ResourceUtils.getId("seek_captcha_refresh_countdown"));
        refreshView.setOnClickListener(this);

        seekBar = findViewById(ResourceUtils.getId("seek_captcha_bar"));
        // The block starts one twelfth of the view width in: for a 600 px width, start is 50,
        // initialOffset 30 and the bar's max 550, so bar progress maps directly onto view pixels
        // and moveTo clamps it into [50, 550].
        final int start = seekView.getW() / 12;
        seekView.setStartOffset(start);
        initialOffset = start - 20;
        seekBar.setMax(seekView.getW() - start);
        seekBar.setProgress(initialOffset);
        seekBar.setListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the refresh view registers this listener; onRefresh(true) marks the refresh as
        // started by the user.
        if (v.getId() == ResourceUtils.getId("seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling keeps pending ticks from writing to the countdown label after the view has
        // left the window.
        timer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onProgressChanged(int progress) {
        seekView.moveTo(progress);
    }

    @Override
    public void onTouchStart() {

    }

    /**
     * On release, converts the block's drawn offset from view pixels to image pixels: offset 300
     * in a 600 px view gives 544 * 300 / 600 = 272, multiplying first so integer division
     * truncates once.
     */
    @Override
    public void onTouchEnd() {
        // map the view offset onto the 544px-wide captcha image
        int offset = 544 * seekView.getOffset() / seekView.getW();
        if (listener != null) {
            listener.onSlide(offset);
        }
    }

    /**
     * Fetching state: the placeholder replaces the picture, the thumb goes to 0 and touch stays
     * blocked until showCaptcha enables it.
     */
    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        seekView.setVisibility(INVISIBLE);
        seekBar.reset(0);
        seekBar.setTouchable(false);
    }

    /**
     * Returns the thumb to initialOffset, instantly or animated, and slides the block back to 0
     * over 300 ms; only after that slide ends does the listener get onRefresh(false), a refresh
     * the user did not ask for.
     */
    public void resetSeek(boolean hasAnimation) {
        if (!hasAnimation) {
            seekBar.reset(initialOffset);
        } else {
            seekBar.animateTo(initialOffset);
        }

        seekView.resetWithAnimation(new EasySeekCaptchaView.SlideFinishListener() {
            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onRefresh(false);
                }
            }
        });
    }

    public void startLoading() {
        refreshView.start();
    }

    public void stopLoading() {
        refreshView.stop();
    }

    /**
     * Only the picture gets the 6dp rounded corners. setBlocks recycles the previous bitmaps,
     * so a CaptchaBitmaps must not be shown twice.
     */
    public void showCaptcha(CaptchaBitmaps blocks) {
        loadingView.setVisibility(INVISIBLE);
        seekView.setVisibility(VISIBLE);
        blocks.image = CaptchaBitmapUtils.scaleToHeight(blocks.image, seekView.getH());
        blocks.image = CaptchaBitmapUtils
                .toRoundCorner(blocks.image, CaptchaBitmapUtils.dip2px(getContext(), 6.0F));
        blocks.block = CaptchaBitmapUtils.scaleToHeight(blocks.block, seekView.getH());
        seekView.setBlocks(blocks);
        seekBar.setProgress(initialOffset);
        seekBar.setTouchable(true);
    }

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

    public void setListener(CaptchaListener listener) {
        this.listener = listener;
    }

    /**
     * Three-second timer with one-second ticks; each tick shows the current value and then
     * decrements it, so the label starts at 3.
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

    public interface CaptchaListener {
        void onSlide(int pos);

        void onRefresh(boolean byUser);
    }
}
