/*
 * An ImageView that shows the captcha picture and draws the puzzle block over it at a horizontal
 * offset. Its width and height come from its own layout attributes, which the block layout reads
 * through getW and getH before any measuring. moveTo turns seek-bar progress into that offset, and
 * resetWithAnimation slides the block back to 0 over 300 ms and then calls a listener.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EasySeekCaptchaView extends ImageView {

    private int blockWidth;
    private int blockHeight;
    private CaptchaBitmaps blocks;
    private int mOffset;
    private ValueAnimator animator = ValueAnimator.ofInt();
    private int startOffset;

    public EasySeekCaptchaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasySeekCaptchaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final int[] attrsArray = new int[]{
                android.R.attr.layout_width,  // 0
                android.R.attr.layout_height, // 1
        };

        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
        // Layout sizes in pixels read straight from the attributes, -1 when an attribute is
        // absent.
        blockWidth = ta.getDimensionPixelSize(0, -1);
        blockHeight = ta.getDimensionPixelSize(1, -1);
        ta.recycle();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each animation frame writes the offset and redraws, so the block slides during
                // resetWithAnimation.
                mOffset = (int) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(300);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draws the block over the picture, left edge at mOffset and top at 0; it reads blocks, so
        // setBlocks must have run first.
        canvas.drawBitmap(blocks.block, mOffset, 0, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    public int getH() {
        return blockHeight;
    }

    public int getW() {
        return blockWidth;
    }

    /**
     * Recycles the bitmaps of the previous set before showing the new one and puts the block back
     * at offset 0.
     */
    public void setBlocks(CaptchaBitmaps blocks) {
        if (this.blocks != null) {
            this.blocks.block.recycle();
            this.blocks.image.recycle();
        }

        setImageBitmap(blocks.image);

        this.blocks = blocks;
        mOffset = 0;
        invalidate();
    }

    /**
     * Clamps progress into [startOffset, width - width / 12] and makes it relative to the start:
     * with width 600 and start 50, progress 30 gives 0, and 600 is clamped to 550, giving 500.
     */
    public void moveTo(int offset) {
        if (offset < startOffset) {
            offset = startOffset;
        } else if (offset > blockWidth - blockWidth / 12) {
            offset = blockWidth - blockWidth / 12;
        }

        mOffset = offset - startOffset;

        invalidate();
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getOffset() {
        return mOffset;
    }

    public void resetWithAnimation(final SlideFinishListener listener) {
        // Listeners are removed before cancelling so the cancel cannot fire the previous call's
        // onAnimationEnd and report a finish twice; the update listener added in the constructor
        // is kept.
        animator.removeAllListeners();
        animator.cancel();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
        animator.setIntValues(mOffset, 0);
        animator.start();
    }

    public interface SlideFinishListener {
        void onFinish();
    }
}
