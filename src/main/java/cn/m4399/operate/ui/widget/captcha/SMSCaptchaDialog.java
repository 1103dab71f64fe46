/*
 * A dialog that checks a picture captcha code before an SMS step, using a PhoneCaptchaVerifier
 * that calls back into it. Showing it clears the input and loads a picture; tapping the picture or
 * the failure text loads another. Confirm sends the typed code and the stored phone to the
 * verifier, and a spinner replaces the button until onVerified, onError or onPhoneError answers.
 * Success and cancel are passed on to SmsDialogListener, and release hands the verifier's cleanup
 * to the host.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.control.auth.PhoneCaptchaVerifier;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class SMSCaptchaDialog extends Dialog implements
        View.OnClickListener,
        PhoneCaptchaVerifier.PhoneCaptchaListener {

    private EditText codeInput;
    private ImageView picView;
    private TextView loadingText;
    private View errorText;
    private SmsDialogListener listener;
    private PhoneCaptchaVerifier controller;
    private String smsPhone;
    private View confirmLoading;
    private Button confirmButton;

    public SMSCaptchaDialog(Context context) {
        this(context, ResourceUtils.getStyleId("m4399_verify_dialog_style"));
    }

    private SMSCaptchaDialog(Context context, int themeResId) {
        super(context, themeResId);

        View rootView = LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId("m4399_ope_verify_sms_dialog"), null);
        bindViews(rootView);
        setContentView(rootView);
        setCanceledOnTouchOutside(false); // 禁止点击非dialog区域，关闭dialog
    }

    private void bindViews(View rootView) {
        codeInput = rootView.findViewById(ResourceUtils.getId(
                "m4399_ope_sms_verify_dialog_editor"));
        picView = rootView.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_pic_view"));
        loadingText = rootView.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_loading_view"));
        errorText = rootView.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_err_text"));
        confirmButton = rootView.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_dialog_confirm_btn"));
        confirmLoading = rootView.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_dialog_confirm_loading"));

        // The dialog itself receives the verifier's callbacks for picture loading and code
        // checking.
        controller = new PhoneCaptchaVerifier(this);

        rootView.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_dialog_cancel_btn"))
                .setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        picView.setOnClickListener(this);
        // The loading text is clickable so a failed load can be retried; it only responds while
        // enabled.
        loadingText.setOnClickListener(this);
    }

    private void requestCaptcha() {
        controller.loadCaptcha();
        showCaptchaLoading();
    }

    private void showConfirmLoading() {
        confirmLoading.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    private void hideConfirmLoading() {
        confirmLoading.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    private void showCaptchaPic() {
        picView.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
    }

    private void showCaptchaLoading() {
        picView.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        // Disabled while loading, so taps on the text cannot start another request until a load
        // fails.
        loadingText.setEnabled(false);
        loadingText.setText(ResourceUtils.getString("m4399_ope_verify_loading_text"));
    }

    private void showCaptchaLoadFailed() {
        picView.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        // Enabled again here, which lets a tap on the failure text call requestCaptcha.
        loadingText.setEnabled(true);
        loadingText.setText(ResourceUtils.getString("m4399_ope_verify_loading_fail_text"));
    }

    @Override
    public void show() {
        // Each show starts fresh: empty input, hidden error and a new picture request.
        super.show();

        codeInput.setText("");
        errorText.setVisibility(View.INVISIBLE);
        requestCaptcha();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceUtils.getId("m4399_ope_sms_verify_dialog_confirm_btn")) {
            // The spinner takes the button's place, so the code cannot be sent twice until a
            // callback hides it.
            showConfirmLoading();
            // smsPhone is whatever setSmsPhone last stored, and null if it was never called.
            controller.requestSmsCode(codeInput.getText().toString(), smsPhone);
        } else if (id == ResourceUtils.getId("m4399_ope_sms_verify_dialog_cancel_btn")) {
            // Dismisses first and only then tells the listener the user gave up.
            dismiss();
            if (listener != null) {
                listener.onCancelled();
            }
        } else if (id == ResourceUtils.getId("m4399_ope_sms_verify_pic_view") ||
                id == ResourceUtils.getId("m4399_ope_sms_verify_loading_view")) {
            requestCaptcha();
        }
    }

    @Override
    public void onVerified() {
        // Spinner is hidden and the listener told before the dialog closes.
        hideConfirmLoading();

        if (listener != null) {
            listener.onVerified();
        }

        dismiss();
    }

    @Override
    public void onError(String errorMessage) {
        hideConfirmLoading();
        // After a rejected code the old picture is replaced and the input cleared, so the next
        // attempt uses a new captcha.
        requestCaptcha();

        errorText.setVisibility(View.VISIBLE);
        codeInput.setText("");

        // The message must not be null; an empty one shows the error text without a toast.
        if (!errorMessage.isEmpty()) {
            ToastUtil.showToast(getContext(), errorMessage);
        }
    }

    @Override
    public void onCaptchaLoaded(Bitmap bitmap) {
        showCaptchaPic();
        picView.setImageBitmap(bitmap);
    }

    @Override
    public void onCaptchaError(String errorMessage) {
        // The error message is not shown; the tappable failure text takes the picture's place.
        showCaptchaLoadFailed();
    }

    @Override
    public void onPhoneError(String errorMessage) {
        // A phone error ends the dialog without calling the listener.
        ToastUtil.showToast(getContext(), errorMessage);
        hideConfirmLoading();
        dismiss();
    }

    public void setListener(SmsDialogListener listener) {
        this.listener = listener;
    }

    public void release() {
        controller.release();
    }

    public void setSmsPhone(String smsPhone) {
        this.smsPhone = smsPhone;
    }

    public interface SmsDialogListener {
        void onCancelled();
        void onVerified();
    }
}
