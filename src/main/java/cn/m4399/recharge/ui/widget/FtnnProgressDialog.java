/*
 * Wraps ProgressDialog so a caller can set the message and show the dialog in one call, either on
 * an existing dialog or by creating a new one. The static show returns the dialog so the caller
 * can dismiss it later.
 */
package cn.m4399.recharge.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The SDK's plain "please wait" dialog: a spinner with a message.
 */
public class FtnnProgressDialog extends ProgressDialog {

    public FtnnProgressDialog(Context context) {
        super(context);
    }

    public FtnnProgressDialog(Context context, String message) {
        super(context);
        setMessage(message);
    }

    public void show(String message) {
        setMessage(message);
        show();
    }

    public static FtnnProgressDialog show(Context context, String message) {
        FtnnProgressDialog dialog = new FtnnProgressDialog(context, message);
        dialog.show();
        return dialog;
    }
}
