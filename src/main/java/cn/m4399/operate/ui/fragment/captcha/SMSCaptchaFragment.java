/*
 * Collects a phone number and an SMS code and verifies them. Tapping send opens an
 * SMSCaptchaDialog for the typed number. When the dialog reports success through onVerified, a
 * 60-second countdown replaces the send button until it ends. Confirm passes the code and phone to
 * SmsCodeVerifier, whose callbacks show loading through the VerifyListener host and, on success,
 * close the host and finish the activity. Two text watchers keep confirm enabled only while the
 * phone has 11 characters and the code is non-empty.
 */
package cn.m4399.operate.ui.fragment.captcha;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.control.auth.SmsCodeVerifier;
import cn.m4399.operate.control.auth.VerifyListener;
import cn.m4399.operate.ui.widget.captcha.SMSCaptchaDialog;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 短信验证码
 */
public class SMSCaptchaFragment extends Fragment
        implements View.OnClickListener, SmsCodeVerifier.SmsVerifyListener, SMSCaptchaDialog.SmsDialogListener {

    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private Button confirmButton;
    private TextView countdownText;

    private SMSCaptchaDialog captchaDialog;
    private VerifyListener host;

    private SmsCodeVerifier smsPresenter;

    /**
     * Holds the number shown on the next tick. It is reset to 60 each time the countdown restarts
     * and goes down by one after each tick.
     */
    private int countdownSeconds = 60;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View root = inflater.inflate(
                ResourceUtils.getLayoutId("m4399_ope_verify_sms_fragment"), container, false);
        // Views, dialog and presenter are all created here, so every other method assumes
        // onCreateView has already run.
        bindViews(root);

        return root;
    }

    @Override public void onAttach(Context context) {
        // The host must implement VerifyListener, or this cast throws at attach.
        host = (VerifyListener) context;

        super.onAttach(context);
    }

    private void bindViews(View root) {
        phoneInput = (EditText) root.findViewById(ResourceUtils.getId("m4399_sms_verify_phone_number"));
        codeInput = (EditText) root.findViewById(ResourceUtils.getId("m4399_sms_verify_sms_code"));
        sendCodeButton = (Button) root.findViewById(ResourceUtils.getId("m4399_sms_verify_code_btn"));
        confirmButton = (Button) root.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_confirm_btn"));
        countdownText = (TextView) root.findViewById(ResourceUtils.getId("m4399_sms_verify_down_timer_text"));

        captchaDialog = new SMSCaptchaDialog(getContext());
        smsPresenter = new SmsCodeVerifier(this);

        // The length caps and number input make a valid phone exactly 11 digits and the code at
        // most 6. The checks elsewhere compare against 11.
        InputFilter[] filter = {new InputFilter.LengthFilter(11)};
        phoneInput.setFilters(filter);
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(phoneWatcher);

        InputFilter[] codeFilter = {new InputFilter.LengthFilter(6)};
        codeInput.setFilters(codeFilter);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.addTextChangedListener(codeWatcher);

        sendCodeButton.setOnClickListener(this);
        captchaDialog.setListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        // Stops the presenter, timer and dialog and removes the watchers, so the timer can't touch
        // countdownText after the view is gone. onHide is sent before host is cleared, so any
        // loading shown through it is hidden.
        smsPresenter.release();
        countdownTimer.cancel();
        captchaDialog.release();
        captchaDialog.dismiss();

        codeInput.removeTextChangedListener(codeWatcher);
        phoneInput.removeTextChangedListener(phoneWatcher);

        host.onHide();
        host = null;
    }

    private void onSendCode() {
        String phoneNumber = phoneInput.getText().toString();
        // Exactly 11 characters are required; for example, a 10-digit number toasts the phone
        // error and opens no dialog.
        if (phoneNumber.length() == 11) {
            captchaDialog.show();
            captchaDialog.setSmsPhone(phoneNumber);
        } else {
            ToastUtil.showToast(getContext(),
                    ResourceUtils.getString("m4399_ope_verify_sms_phone_number_err_text"));
        }
    }

    private void onConfirm() {
        String code = codeInput.getText().toString();
        String phoneNumber = phoneInput.getText().toString();

        // The phone is checked before the code, so when both are invalid only the phone error is
        // toasted.
        if (phoneNumber.length() != 11) {
            ToastUtil.showToast(getContext(),
                    ResourceUtils.getString("m4399_ope_verify_sms_phone_number_err_text"));
        } else if (code.isEmpty()) {
            ToastUtil.showToast(getContext(),
                    ResourceUtils.getString("m4399_ope_verify_sms_code_err_text"));
        } else {
            smsPresenter.verifySmsCode(code, phoneNumber);
        }
    }

    @Override public void onClick(View v) {
        int id = v.getId();

        // Ids are looked up by name through ResourceUtils and compared in turn; clicks from any
        // other view are ignored.
        if (id == ResourceUtils.getId("m4399_sms_verify_code_btn")) {
            onSendCode();
        } else if (id == ResourceUtils.getId("m4399_ope_sms_verify_confirm_btn")) {
            onConfirm();
        }
    }

    /**
     * Cancelling the dialog changes nothing here, and the send button stays visible.
     */
    @Override public void onCancelled() {
    }

    @Override public void onVerified() {
        countdownText.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.GONE);

        // Resetting to 60 makes the first tick show 60 again. Calling cancel before start restarts
        // a timer that is still running.
        countdownSeconds = 60;
        countdownTimer.cancel();
        countdownTimer.start();
    }

    @Override public void onSmsVerified() {
        // Closes the host and finishes the whole activity, not just this fragment.
        host.onClose();
        getActivity().finish();
    }

    @Override public void onSmsError(String error) {
        ToastUtil.showToast(getContext(), error);
    }

    @Override public void showLoading() {
        // Loading display is handed to the host's onShow and onHide.
        host.onShow();
    }

    @Override public void hideLoading() {
        host.onHide();
    }

    /**
     * 倒计时初始化
     */
    private CountDownTimer countdownTimer = new CountDownTimer(60000, 1000) {

        // The timer runs 60 s with a 1 s interval. Each tick formats countdownSeconds into the
        // text.
        @Override public void onTick(long millisUntilFinished) {
            String text = getString(
                    ResourceUtils.getStringId("m4399_ope_verify_sms_down_timer_text"),
                    countdownSeconds
            );
            countdownText.setText(text);
            // The decrement comes after the text is set, so the first tick shows 60, the next 59,
            // and so on.
            countdownSeconds--;
        }

        // When time runs out, the send button returns so that a new code can be requested.
        @Override public void onFinish() {
            countdownText.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Enables confirm only when the phone has exactly 11 characters and the code field is
     * non-empty. For example, an 11-digit phone with an empty code keeps it disabled. codeWatcher
     * applies the same rule, so editing either field updates the button.
     */
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override public void afterTextChanged(Editable s) {
            if (s.toString().length() == 11
                    && !codeInput.getText().toString().isEmpty()) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }
    };

    /**
     * Same rule as phoneWatcher, checked from the code field's side.
     */
    private TextWatcher codeWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override public void afterTextChanged(Editable s) {
            if (!s.toString().isEmpty()
                    && phoneInput.getText().toString().length() == 11) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }
    };
}
