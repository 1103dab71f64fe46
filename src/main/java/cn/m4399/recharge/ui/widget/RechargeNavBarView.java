/*
 * Builds the recharge top bar in code as a single row: a left title that takes all the spare width
 * and a right text sized to its content. Taps on either one go to the single NavBarListener set
 * through setOnClickListener. Until a listener is set, taps do nothing.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The top bar of the recharge pages: a back title on the left and an optional action on the
 * right.
 */
public class RechargeNavBarView extends LinearLayout {
    private final TextView leftView;
    private final TextView rightView;
    /**
     * Each setOnClickListener call replaces this listener; while it is null, taps are ignored.
     */
    private NavBarListener listener;

    public RechargeNavBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        leftView = new TextView(context);
        leftView.setTextSize(17);
        // Zero width with weight 1 lets the left title fill the remaining width, which pushes the
        // right text to the end of the row.
        addView(leftView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightView = new TextView(context);
        rightView.setTextSize(15);
        addView(rightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLeftClick();
                }
            }
        });
        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightClick();
                }
            }
        });
    }

    public void setLeftText(String text) {
        // Prefixes "< " as a back arrow, so "Confirm" shows as "< Confirm".
        leftView.setText("< " + text);
    }

    public void setRightText(String text) {
        rightView.setText(text);
    }

    public void setRightVisible(boolean visible) {
        // GONE, unlike INVISIBLE, frees the space, so the weighted left title widens over it.
        rightView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * This overload takes a NavBarListener and leaves the bar's own View.OnClickListener
     * untouched.
     */
    public void setOnClickListener(NavBarListener listener) {
        this.listener = listener;
    }

    public interface NavBarListener {
        void onLeftClick();

        void onRightClick();
    }
}
