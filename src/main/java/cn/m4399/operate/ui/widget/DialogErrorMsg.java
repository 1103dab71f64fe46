/*
 * Shows an error from the update check, with the result code and message, and offers two choices:
 * the left button quits the process and the right one runs the update check again. The dialog
 * cannot be cancelled by back, by touching outside or by cancel calls, so one of the two buttons
 * has to close it. Both actions first dismiss the dialog and then go through a main-thread
 * handler.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.m4399.operate.control.update.UpdateController;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class DialogErrorMsg extends DialogCommon {
    /**
     * Message 1 ends the process with System.exit(0); message 2 starts another update check
     * through UpdateController. Any other code is ignored.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 1) {
                System.exit(0);
            } else if (msg.what == 2) {
                UpdateController.getInstance().checkUpdate();
            }
            return false;
        }
    });

    public DialogErrorMsg(Context context, int errorCode, String errorMsg) {
        super(context);

        // Touching outside and cancelling are both turned off, so the error can only leave through
        // its buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        bindAll(buildParams(errorCode, errorMsg),
                new OnRightClickListener() {
                    //retry check update
                    @Override
                    public void onRightClick() {
                        dismiss();
                        mHandler.sendEmptyMessage(2);
                    }
                }
                , new OnLeftClickListener() {
                    //exit application
                    @Override
                    public void onLeftClick() {
                        dismiss();
                        // The exit is posted 100 ms later instead of being run inside the click
                        // handler.
                        mHandler.sendEmptyMessageDelayed(1, 100);
                    }
                });
    }

    private DialogParams buildParams(int code, String errorMsg) {
        DialogParams params = new DialogParams();

        params.title = getString("m4399_ope_check_error");
        // Index 0, the quit label, becomes the left button and index 1, the retry label, the right
        // one, which matches the listeners passed to bindAll.
        params.buttons = new String[]{
                getString("m4399_ope_update_quit_game"),
                getString("m4399_ope_update_retry_check")
        };
        params.iconRes = ResourceUtils.getDrawableId("m4399_ope_account_type_sina_weibo");

        // The message has two lines: the code, formatted with the result-code string, and the
        // text, formatted with the result-message string.
        params.message = String.format(
                getString("m4399_ope_result_code"), code) + "\n" + String.format(
                getString("m4399_ope_result_msg"), errorMsg
        );
        return params;
    }

    private String getString(String resName) {
        return ResourceUtils.getString(resName);
    }

    /**
     * Back presses are swallowed, so the buttons are the only way out.
     */
    @Override
    public void onBackPressed() {
    }
}
