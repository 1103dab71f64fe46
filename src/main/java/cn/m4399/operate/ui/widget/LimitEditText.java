/*
 * Filters keyboard input into an EditText by wrapping its input connection, so each committed or
 * composing chunk is checked before it reaches the text. checkInput() decides by limitType. Type 1
 * checks only the incoming chunk against a pattern of letters and apostrophes. Type 2 builds the
 * text the field would hold after the edit and checks it as an 18-character ID. A rejected chunk
 * shows a toast and is refused by returning false to the keyboard.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.RegexUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class LimitEditText extends EditText {

    /**
     * 1 allows only Latin letters, CJK ideographs and apostrophe; 2 enforces an 18-character
     * ID layout; other values accept anything.
     */
    private int limitType = 1;

    public LimitEditText(Context context) {
        super(context);
    }

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When the base class offers no connection, nothing is wrapped and null goes back to the
     * system.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionFilter(connection, true);
    }

    /**
     * Applies only to later input; text already in the field is not checked again.
     */
    public void setLimitType(int type) {
        this.limitType = type;
    }

    /**
     * @return true then stop input, false then continue input
     */
    private boolean checkInput(CharSequence input) {
        boolean result = false;
        switch (limitType) {
            case 1:
                // An empty chunk passes, so committing nothing is never refused; for example
                // "Li'an" passes, while "Li3" is refused with a toast.
                if (!TextUtils.isEmpty(input.toString()) && !RegexUtils.matches("^[A-Za-z\\u4e00-\\u9fa5\']+$", input.toString())) {
                    result = true;
                    ToastUtil.showToast(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                }
                break;
            case 2:
                // The first 17 characters must be digits, the 18th a digit or X/x, and anything past 18
                // is refused with a max-length toast. The input replaces the composing text, or else
                // the selection, as the input connection will.
                Editable current = getText();
                int start = BaseInputConnection.getComposingSpanStart(current);
                int end = BaseInputConnection.getComposingSpanEnd(current);
                // Negative span bounds mean there is no composing text, so the selection is used
                // instead, and a missing selection counts as position 0.
                if (start < 0 || end < 0) {
                    start = Math.max(getSelectionStart(), 0);
                    end = Math.max(getSelectionEnd(), 0);
                }
                // Example: the field holds "1234567890123456" with the cursor at the end. Input
                // "7" gives 17 digits and passes. A following "X" gives 18 characters with a valid
                // last one and passes. One more "1" gives 19 characters and is refused with the
                // max-length toast.
                String text = new StringBuilder(current)
                        .replace(Math.min(start, end), Math.max(start, end), input.toString()).toString();
                // An empty result, such as clearing the field, matches no branch and passes.
                if (text.length() > 0 && text.length() <= 17) {
                    result = checkDigits(text);
                } else if (text.length() == 18) {
                    result = checkDigits(text.substring(0, 17));
                    if (!result) {
                        if (!RegexUtils.matches("[0-9Xx]", text.substring(17, 18))) {
                            result = true;
                            ToastUtil.showToast(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                        }
                    }
                } else if (text.length() > 18) {
                    result = checkDigits(text.substring(0, 17));
                    if (!result) {
                        if (!RegexUtils.matches("[0-9Xx]", text.substring(17, 18))) {
                            result = true;
                            ToastUtil.showToast(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                        } else {
                            result = true;
                            ToastUtil.showToast(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_max"));
                        }
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns true, meaning reject, and shows the digits-only toast when the string does not match
     * the digit pattern.
     */
    private boolean checkDigits(String string) {
        boolean result = false;
        if (!RegexUtils.matches("[0-9]+", string)) {
            result = true;
            ToastUtil.showToast(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_limit"));
        }
        return result;
    }

    /**
     * Returning false from either override tells the keyboard the text was not applied, and the
     * wrapped connection never receives it.
     */
    private class InputConnectionFilter extends InputConnectionWrapper {

        public InputConnectionFilter(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (checkInput(text)) {
                return false;
            }
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (checkInput(text)) {
                return false;
            }
            return super.setComposingText(text, newCursorPosition);
        }
    }
}
