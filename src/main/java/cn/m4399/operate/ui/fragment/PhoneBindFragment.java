/*
 * Lets the user bind or change a phone number by entering the number, solving an image code,
 * requesting an SMS code and submitting. A single SmsApi instance is passed to the image-code
 * view, the send-SMS button and the submit call. A new image code is requested when the view is
 * created, when the image is tapped, and when the SMS countdown ends. During a submit the inputs
 * are locked and the confirm button shows loading until the callback returns.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.m4399.operate.control.accountcenter.SmsApi;
import cn.m4399.operate.ui.widget.PicCodeView;
import cn.m4399.operate.ui.widget.SendSmsButton;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 手机-绑定/更换
 */
public class PhoneBindFragment extends Fragment implements View.OnClickListener {
  private EditText phoneEdit;//手机号
  private EditText codeEdit;//图形验证码
  private EditText msgCodeEdit;//短信验证码
  private Button cancelButton;
  private SendSmsButton sendSmsButton;
  private SureButtonView sureButton;
  private PicCodeView picCodeView;

  /**
   * Shared by picCodeView, sendSmsButton and submitBind; it is created once per view creation.
   */
  private SmsApi bindPresenter;

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_phone_bind_fragment"), container, false);
    //bind widgets
    phoneEdit = v.findViewById(ResourceUtils.getId("phone_bind_phone"));
    codeEdit = v.findViewById(ResourceUtils.getId("phone_bind_code"));
    msgCodeEdit = v.findViewById(ResourceUtils.getId("phone_bind_msg_code"));
    picCodeView = v.findViewById(ResourceUtils.getId("phone_bind_pic_code"));
    sendSmsButton = v.findViewById(ResourceUtils.getId("phone_bind_send_msg_code"));
    sureButton = v.findViewById(ResourceUtils.getId("phone_bind_sure"));
    sureButton.setMessage(ResourceUtils.getString("m4399_ope_bind_sure"));
    cancelButton = v.findViewById(ResourceUtils.getId("phone_bind_cancel"));

    bindPresenter = new SmsApi();
    bindClickListeners();
    // The first image code is requested as soon as the view is built, before the user taps
    // anything.
    picCodeView.requestPicCode(bindPresenter);

    return v;
  }

  private void bindClickListeners() {
    sendSmsButton.setOnClickListener(this);
    sureButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    picCodeView.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == ResourceUtils.getId("phone_bind_cancel")) {
      getActivity().finish();
      // Cancel closes the screen and also calls the static SmsApi.release.
      SmsApi.release();
    } else if (v.getId() == ResourceUtils.getId("phone_bind_pic_code")) {
      picCodeView.requestPicCode(bindPresenter);
    } else if (v.getId() == ResourceUtils.getId("phone_bind_send_msg_code")) {
      String phone = phoneEdit.getText().toString();
      String code = codeEdit.getText().toString();

      sendSmsButton.sendSms(bindPresenter, phone, code, new SendSmsButton.OnCountdownEndListener() {
        @Override
        public void onCountdownEnd() {
          // When the countdown ends, the stored image-code id is cleared to an empty string before
          // a fresh image code is requested.
          bindPresenter.setPicCodeId("");
          picCodeView.requestPicCode(bindPresenter);
        }
      });
    } else if (v.getId() == ResourceUtils.getId("phone_bind_sure")) {
      submitBind();
    }
  }

  /**
   * Sends the phone and SMS code, not the image code. The callback returns early if the fragment
   * has lost its activity. Otherwise it re-enables the inputs, then closes the screen on success
   * or shows the server message on failure.
   */
  private void submitBind() {
    sureButton.showLoading();
    disableInputs();

    String phone = phoneEdit.getText().toString();
    String msgCode = msgCodeEdit.getText().toString();
    bindPresenter.submit(phone, msgCode, new SmsApi.Callback() {
      @Override
      public void onSubmitted(boolean success, String message) {
        if (null == getActivity()) {
          return;
        }

        sureButton.hideLoading();
        enableInputs();
        if (success) {
          getActivity().finish();
        } else {
          ToastUtil.showToast(getActivity(), message);
        }
      }
    });
  }

  private void disableInputs() {
    phoneEdit.setEnabled(false);
    codeEdit.setEnabled(false);
    msgCodeEdit.setEnabled(false);
    sendSmsButton.setEnabled(false);
    cancelButton.setEnabled(false);
  }

  private void enableInputs() {
    phoneEdit.setEnabled(true);
    codeEdit.setEnabled(true);
    msgCodeEdit.setEnabled(true);
    sendSmsButton.setEnabled(true);
    cancelButton.setEnabled(true);
  }

  @Override
  public void onDestroy() {
    // 退出页面时停止计时
    sendSmsButton.stopTimer();
    super.onDestroy();
  }
}
