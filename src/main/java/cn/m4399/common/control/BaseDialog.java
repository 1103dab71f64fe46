/*
 * An AlertDialog whose nested Builder collects title, message, content view, buttons, cancel
 * rules, window size and dismiss listener, then create() copies them onto a new dialog. Buttons
 * appear only when they have text and are named in the builder's button pair. The window size is
 * kept on the dialog and applied in onStart, once the dialog is being shown.
 */
package cn.m4399.common.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;

/**
 * The SDK's alert dialog: a title, a message or a content view, and up to two buttons.
 */
public class BaseDialog extends AlertDialog {
    /**
     * Copied from the builder in create(); null leaves the window at its default layout.
     */
    private Pair<Integer, Integer> size;

    protected BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (size != null) {
            // Applied on every start, after the window exists, so the same size holds each time
            // the dialog is shown again.
            getWindow().setLayout(size.first, size.second);
        }
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private View contentView;
        private Pair<Integer, Integer> size;
        /**
         * Both buttons allowed unless setButtons narrows it; the pair only filters, it does not
         * add a button without text.
         */
        private Pair<Integer, Integer> buttons = new Pair<Integer, Integer>(BUTTON_POSITIVE, BUTTON_NEGATIVE);
        private boolean cancelable = true;
        /**
         * Only takes effect while cancelable is true; create() ANDs the two.
         */
        private boolean cancelableOutside = true;
        private String positiveText;
        private OnClickListener positiveListener;
        private String negativeText;
        private OnClickListener negativeListener;
        private OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * @param cancelableOutside Whether a touch outside the dialog closes it.
         */
        public Builder setTitle(String title, boolean cancelableOutside) {
            // Stored before delegating, so the plain setTitle still sets the title and returns
            // this builder.
            this.cancelableOutside = cancelableOutside;
            return setTitle(title);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        /**
         * @param size Width and height of the dialog window, in pixels or ViewGroup.LayoutParams
         *             MATCH_PARENT/WRAP_CONTENT.
         */
        public Builder setDialogSize(Pair<Integer, Integer> size) {
            this.size = size;
            return this;
        }

        /**
         * Sets the same window size as setDialogSize; it does not size the content view itself.
         */
        public Builder setContentSize(Pair<Integer, Integer> size) {
            return setDialogSize(size);
        }

        /**
         * @param buttons The buttons shown (DialogInterface.BUTTON_POSITIVE/BUTTON_NEGATIVE);
         *                a button not named here stays hidden even if set. Both by default.
         */
        public Builder setButtons(Pair<Integer, Integer> buttons) {
            // Example: Pair(BUTTON_POSITIVE, BUTTON_POSITIVE) shows only the positive button, and
            // a negative button set with text is skipped in create().
            this.buttons = buttons;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public BaseDialog create() {
            BaseDialog dialog = new BaseDialog(context);
            dialog.size = size;
            // Set even when null, so a builder without a title gives a dialog with a null title.
            dialog.setTitle(title);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (contentView != null) {
                dialog.setView(contentView);
            }
            // Both conditions are needed: text from setPositiveButton and the button named in the
            // pair.
            if (positiveText != null && shows(BUTTON_POSITIVE)) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null && shows(BUTTON_NEGATIVE)) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            // Example: setCancelable(false) turns off outside-touch closing too, whatever
            // setTitle(title, true) asked for.
            dialog.setCanceledOnTouchOutside(cancelable && cancelableOutside);
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }

        private boolean shows(int which) {
            // Checks both slots, so order in the pair does not matter.
            return buttons.first == which || buttons.second == which;
        }
    }
}
