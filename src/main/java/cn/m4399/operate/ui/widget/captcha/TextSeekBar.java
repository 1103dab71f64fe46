/*
 * Draws the pill-shaped slider for the slide captcha. It paints a progress-colored segment from
 * the left cap to the thumb, a remainder in indeterminateColor up to the right cap, centered text,
 * and a thumb bitmap over a blurred shadow. Every size comes from layout_width and layout_height
 * read at construction, so the view measures nothing itself. Touch drags move the thumb in pixels
 * and report progress scaled by setMax. animateTo glides the thumb with a 300 ms animator and
 * shows the fail color and fail thumb while it runs. The mState value (0 idle, 1 dragging, 2
 * animating) selects colors and thumb image in onDraw.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TextSeekBar extends View {

    /**
     * Thumb's left offset in pixels from the start of the track, measured after onDraw's
     * blurRadius translation; 0 is fully left. Listeners receive it multiplied by scale.
     */
    private int mProgress = 0;
    private Paint mPaint;
    private int indeterminateRadius;
    /**
     * thumbStart and thumbFail fall back to the very same bitmap as thumb when their attributes
     * are absent; thumbShadow is the thumb's alpha mask, used for the drop shadow.
     */
    private Bitmap thumb, thumbShadow, thumbStart, thumbFail;
    // 滑块缩进
    private int barRadius;
    // 控件宽高
    private int barWidth;
    private int barHeight;

    private int progressColor;
    private int progressFailColor;
    // 进度条未至之处颜色
    private int indeterminateColor;
    // 文字颜色
    private int mTextColor;

    private OnSeekListener listener;
    private String text;
    private boolean touchable = true;

    public TextSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        // 控件高度要比滑块的高要大，以便留出阴影的空间
        blurRadius = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
                .getDisplayMetrics()) * 3);

        // 全局默认参数
        int[] attrIds = {android.R.attr.layout_width, android.R.attr.layout_height};
        TypedArray baseArray = context.obtainStyledAttributes(attrs, attrIds);
        // Layout size in pixels, defaulting to -1; every later size is derived from these two
        // values, not from measurement.
        barWidth = baseArray.getDimensionPixelSize(0, -1);
        barHeight = baseArray.getDimensionPixelSize(1, -1);
        baseArray.recycle();

        // 自定义参数
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextSeekBar);
        progressColor = typedArray.getColor(R.styleable.TextSeekBar_progressColor, Color.RED);
        progressFailColor = typedArray.getColor(R.styleable.TextSeekBar_progressFailColor,
                Color.RED);
        indeterminateColor = typedArray.getColor(R.styleable.TextSeekBar_indeterminateColor,
                Color.GRAY);
        mTextColor = typedArray.getColor(R.styleable.TextSeekBar_textColor, Color.BLACK);
        // Defaults to a third of barHeight. It is the end-cap radius, half the track stroke width,
        // and the base for the text size.
        indeterminateRadius = typedArray
                .getDimensionPixelOffset(R.styleable.TextSeekBar_indeterminateRadius,
                        barHeight / 3);


        // 将滑块图片绘制成与滑块直径等大的位图
        barRadius = barHeight / 2 - blurRadius;
        // With barHeight 120 and density 2, blurRadius is 6 and barRadius 54, so every thumb
        // bitmap is 108 by 108, leaving blurRadius above and below for the shadow.
        Drawable thumbDrawable = typedArray.getDrawable(R.styleable.TextSeekBar_thumb);
        thumb = createThumb(thumbDrawable, barRadius * 2, barRadius * 2);
        Drawable thumbStartDrawable = typedArray.getDrawable(R.styleable.TextSeekBar_thumbStart);
        if (thumbStartDrawable == null) {
            thumbStart = thumb;
        } else {
            thumbStart = createThumb(thumbStartDrawable, barRadius * 2, barRadius * 2);
        }
        Drawable thumbFailDrawable = typedArray.getDrawable(R.styleable.TextSeekBar_thumbFail);
        if (thumbFailDrawable == null) {
            thumbFail = thumb;
        } else {
            thumbFail = createThumb(thumbFailDrawable, barRadius * 2, barRadius * 2);
        }

        // extractAlpha keeps only the alpha channel, so the shadow follows the thumb's shape and
        // takes its color from shadowPaint.
        thumbShadow = thumb.extractAlpha();
        text = typedArray.getString(R.styleable.TextSeekBar_text);
        typedArray.recycle();

        // Reserves blurRadius at each end for the shadow, matching onDraw's translate; a width of
        // 600 becomes 588.
        barWidth -= blurRadius * 2;

        // The stroke is as thick as the caps are wide, so caps and lines join into one pill; the
        // text is 1.5 times the cap radius.
        mPaint.setStrokeWidth(indeterminateRadius * 2);
        mPaint.setTextSize((float) (indeterminateRadius * 1.5));
        mPaint.setTextAlign(Paint.Align.CENTER);
        // SOLID keeps the shape opaque and adds a blurred rim outside it.
        shadowPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID));
        shadowPaint.setColor(Color.BLACK);
        // BlurMaskFilter is not supported by hardware-accelerated drawing, so this view draws in
        // software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Each frame sets the animating state and copies the animated pixel offset straight into
        // mProgress, without scale.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mState = 2;
                mProgress = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mState = 2;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs when the animation is cancelled, so the idle look returns either way.
                mState = 0;
            }
        });
        animator.setDuration(300);
    }

    /**
     * Three density-independent pixels in pixels, used both as end padding and as the shadow blur
     * radius.
     */
    private final int blurRadius;
    private Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    public interface OnSeekListener {
        /**
         * 触摸到目标位置时回调<p/>
         */
        void onTouchStart();

        /**
         * 拖动滑块时回调<p/>
         */
        void onProgressChanged(int progress);

        /**
         * 抬手离开时回调
         */
        void onTouchEnd();
    }

    /**
     * Progress units per pixel of thumb travel, set by setMax; 1 until then.
     */
    private float scale = 1;

    protected void onDraw(Canvas canvas) {
        int centerY = getHeight() / 2;

        canvas.save();
        // 留出左起的padding
        canvas.translate(blurRadius, 0);

        // 绘制两侧半圆和当前设定进度颜色，看起来就像实在进度条上一样
        if (mState == 2) {
            mPaint.setColor(progressFailColor);
        } else {
            mPaint.setColor(progressColor);
        }
        // The left cap is centered at barRadius, the thumb center at progress 0; the filled line
        // runs from there to the thumb's current center.
        canvas.drawCircle(barRadius, centerY, indeterminateRadius, mPaint);
        canvas.drawLine(barRadius, centerY, barRadius + mProgress, centerY, mPaint);

        // 绘制分割线下的颜色
        mPaint.setColor(indeterminateColor);
        // The unfilled part runs on to the right cap, whose center is the thumb center at full
        // travel.
        canvas.drawLine(barRadius + mProgress, centerY, barWidth - barRadius, centerY, mPaint);
        canvas.drawCircle(barWidth - barRadius, centerY, indeterminateRadius, mPaint);

        // 绘制文字
        mPaint.setColor(mTextColor);
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        float top = fontMetrics.top;
        float bottom = fontMetrics.bottom;
        // Centers the font's top-to-bottom box on the view: top is negative, so with top -30 and
        // bottom 8 the baseline sits 11 pixels below center.
        int baseLineY = (int) (getHeight() / 2 - top / 2 - bottom / 2);
        canvas.drawText(text, barWidth / 2, baseLineY, mPaint);

        // 绘制阴影及缩略图
        Bitmap finalThumb = thumb;
        if (mState == 1) {
            finalThumb = thumbStart;
        } else if (mState == 2) {
            finalThumb = thumbFail;
        }
        // Shadow first and thumb over it, both at the same top-left, so only the blurred rim of
        // the shadow shows.
        canvas.drawBitmap(thumbShadow, mProgress, centerY - barRadius, shadowPaint);
        canvas.drawBitmap(finalThumb, mProgress, centerY - barRadius, null);

        canvas.restore();
    }

    /**
     * Rasterizes the drawable stretched to width by height, so onDraw blits a fixed bitmap each
     * frame.
     */
    private static Bitmap createThumb(Drawable drawable, int width, int height) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        Canvas canvas = new Canvas(bm);
        drawable.draw(canvas);
        return bm;
    }

    /**
     * 0 idle, 1 dragging after a press on the thumb, 2 while the animator runs.
     */
    private int mState = 0;
    private boolean dragging = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the event go to other views while touch is turned off.
        if (!touchable) return false;
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int width = getWidth();
        // position of center of the thumb
        final int center = getHeight() / 2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starts a drag only when the press lands on the thumb's square, shifted by
                // blurRadius just as onDraw's translate shifts it.
                if (x > mProgress + blurRadius && x < mProgress + 2 * barRadius + blurRadius
                        && y > center - barRadius && y < center + barRadius) {
                    dragging = true;
                    mState = 1;
                    if (listener != null) {
                        listener.onTouchStart();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the travel range are ignored, not clamped, so the thumb stays at
                // its last accepted spot.
                if (dragging && x >= barRadius + blurRadius && x <= width - barRadius
                        - blurRadius) {
                    // Puts the thumb center under the finger: with barRadius 54, blurRadius 6 and
                    // scale 100/480, x = 300 gives mProgress 240 and reports 50.
                    mProgress = x - barRadius - blurRadius;
                    if (listener != null) {
                        listener.onProgressChanged((int) (mProgress * scale));
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A cancel (a parent took the gesture) ends the drag as a lift does.
                if (dragging) {
                    if (listener != null) {
                        listener.onTouchEnd();
                    }
                }
                // Both flags reset even if no drag started; the thumb keeps its position until
                // reset or animateTo moves it.
                dragging = false;
                mState = 0;
        }
        // Consuming every event while touchable makes MOVE and UP arrive after any DOWN in the
        // view.
        return true;
    }

    /**
     * animateTo supplies the values; the constructor's listeners copy them into mProgress and
     * mState.
     */
    private ValueAnimator animator = ValueAnimator.ofInt();

    @Override
    protected void onDetachedFromWindow() {
        // Stops update callbacks from invalidating a view that is no longer attached.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(OnSeekListener listener) {
        this.listener = listener;
    }

    /**
     * progress is a pixel offset like mProgress, not a scaled value; the run starts from wherever
     * the thumb is now.
     */
    public void animateTo(int progress) {
        animator.cancel();
        animator.setIntValues(mProgress, progress);
        animator.start();
    }

    /**
     * Cancelling first keeps a running animation from overwriting the new position.
     */
    public void reset(int progress) {
        animator.cancel();
        setProgress(progress);
    }

    public void setProgress(int progress) {
        // Converts scaled units back to pixels, the inverse of the report in onTouchEvent: with
        // scale 100/480, progress 50 becomes 240.
        mProgress = (int) (progress / scale);
        invalidate();
    }

    public void setMax(int max) {
        // The travel span is the thumb's: barWidth minus its diameter. setMax must be called after
        // construction, and a span of 0 would make the scale infinite.
        this.scale = (float) max / (barWidth - 2 * barRadius);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }
}
