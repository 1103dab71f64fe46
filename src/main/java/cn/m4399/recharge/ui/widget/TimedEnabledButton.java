package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that turns itself on again 3 s after it is turned off by a tap; disable() keeps it off
 * until it is enabled.
 */
public class TimedEnabledButton extends Button {
    private final Runnable enabler = new Runnable() {
        @Override
        public void run() {
            // Calls the base setter so that re-enabling does not start another timer.
            TimedEnabledButton.super.setEnabled(true);
        }
    };

    public TimedEnabledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Drops a pending re-enable so an earlier timer cannot undo this call.
        removeCallbacks(enabler);
        super.setEnabled(enabled);
        if (!enabled) {
            // Any disabling through setEnabled, including by other code, ends 3000 ms later.
            postDelayed(enabler, 3000);
        }
    }

    public void disable() {
        removeCallbacks(enabler);
        super.setEnabled(false);
    }
}
