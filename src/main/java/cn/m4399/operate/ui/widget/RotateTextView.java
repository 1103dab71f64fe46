/*
 * A TextView that draws its content rotated by a set number of degrees around its centre. Only
 * drawing is rotated: measuring is unchanged, so the view keeps the size of the unrotated text.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotateTextView extends TextView {

    /**
     * Measured in degrees, clockwise on screen for positive values, and 0 by default.
     */
    private int degrees;

    public RotateTextView(Context context) {
        super(context, null);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // call rotate before super.onDraw(canvas)
        canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);

        super.onDraw(canvas);
        // Restoring undoes the rotation, so anything drawn after this on the same canvas is not
        // rotated.
        canvas.restore();
    }

    // Customize the rotation
    public void setDegrees(int degrees) {
        // Nothing here invalidates the view, so the new angle appears on the next redraw.
        this.degrees = degrees;
    }
}
