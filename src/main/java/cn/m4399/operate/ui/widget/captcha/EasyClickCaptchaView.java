/*
 * An ImageView that stamps numbered circular markers where the user touches. Each press adds a
 * marker with the next number and redraws; the fourth press maps all four markers from view pixels
 * to a 544x306 image and hands them to ClickListener.onPointsSelected. Further presses are ignored
 * until reset clears the markers and the numbering.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class EasyClickCaptchaView extends ImageView {

    private List<Marker> marks = new ArrayList<>();
    private Paint mPaint = new Paint();
    final float density;
    final float scaledDensity;
    private ClickListener listener;

    /**
     * Number given to the next marker; it starts at 1 and only reset puts it back.
     */
    int nextMarkNumber = 1;

    public EasyClickCaptchaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyClickCaptchaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Pixel sizes of 1 dp and 1 sp on this display, used to scale the marker radii and the
        // number's text size.
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        mPaint.setTextSize(14f * scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Marker m : marks) {
            drawMarker(canvas, m.x, m.y, m.number);
        }
    }

    private void drawMarker(Canvas canvas, int x, int y, int number) {
        mPaint.setColor(Color.WHITE);
        // A white 10 dp disc under a green 8.5 dp disc leaves a 1.5 dp white ring around each
        // marker.
        canvas.drawCircle(x, y, 10 * density, mPaint);

        mPaint.setColor(Color.parseColor("#54ba3d"));
        canvas.drawCircle(x, y, 8.5f * density, mPaint);

        mPaint.setColor(Color.WHITE);

        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        // Centres the digit vertically on y: ascent is negative, so with ascent -13 and descent 3
        // the baseline is y + 5.
        float baseline = y - (fontMetrics.ascent + fontMetrics.descent) / 2;
        canvas.drawText(String.valueOf(number), x, baseline, mPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN adds a marker, so a drag or release never places a second one.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (marks.size() >= 4) {
                return true;
            }
            System.out.println(event.getX() + "," + (int) event.getY());
            addMarker((int) event.getX(), (int) event.getY(), nextMarkNumber++);

            if (marks.size() == 4) {
                if (listener != null) {
                    List<Pair<Integer, Integer>> points = new ArrayList<>();
                    for (Marker m : marks) {
                        // map view coordinates onto the 544x306 captcha image
                        int x = 544 * m.x / getWidth();
                        // With a 272x153 view, a touch at (100, 50) maps to (544 * 100 / 272, 306
                        // * 50 / 153) = (200, 100).
                        int y = 306 * m.y / getHeight();
                        points.add(new Pair(x, y));
                    }
                    listener.onPointsSelected(points);
                }
            }
        }
        // Returning true for every event keeps the view receiving the rest of each gesture, even
        // after four markers.
        return true;
    }

    public void addMarker(int x, int y, int number) {
        marks.add(new Marker(x, y, number));
        invalidate();
    }

    public void reset() {
        marks.clear();
        nextMarkNumber = 1;
        invalidate();
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    static class Marker {
        /**
         * Touch position in view pixels and the 1-based tap order shown in the circle.
         */
        int x, y, number;

        Marker(int x, int y, int number) {
            this.x = x;
            this.y = y;
            this.number = number;
        }
    }

    public interface ClickListener {
        void onPointsSelected(List<Pair<Integer, Integer>> points);
    }
}
