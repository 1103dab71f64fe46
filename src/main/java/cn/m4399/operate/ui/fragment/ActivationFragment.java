/*
 * Lets the user type or fetch a game activation code and submit it. The "get code" row opens
 * GetActivationCodeActivity for a result, and a non-empty "qrCode" extra that comes back is copied
 * to the clipboard and put in the edit field. The confirm button shows loading, locks the inputs
 * and passes the typed text to GameActivator. Its callback unlocks the inputs, toasts the message
 * and, on success, finishes the host activity. When the fragment is destroyed it calls create() on
 * the session's ball view.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.AccountGuide;
import cn.m4399.operate.control.accountcenter.GameActivator;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.operate.ui.activity.GetActivationCodeActivity;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Game activation code fragment.
 */
public class ActivationFragment extends Fragment {
  
  private EditText codeEdit;
  private SureButtonView sureButton;
  private LinearLayout getCodeLayout;

  /**
   * Built in onCreateView, so submitActivation relies on the view having been created first.
   */
  private GameActivator activationPresenter;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 matches the one passed to startActivityForResult in bindClickListeners;
    // results for any other code are ignored.
    switch (requestCode) {
      case 1:
        if (data != null) {
          String qrCode = data.getStringExtra("qrCode");
          // A missing or empty extra leaves the field as it was, so a cancelled scan does not
          // clear a typed code.
          if (!TextUtils.isEmpty(qrCode)) {
            copyToClipboard(qrCode);
            codeEdit.setText(qrCode);
            // Puts the cursor after the last character, e.g. index 8 for an 8-character code.
            codeEdit.setSelection(qrCode.length());
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // The inflated view is not attached here (attachToRoot false), because the fragment manager
    // adds the returned view to the container itself.
    View view =
        inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_activation_code_fragment"),
            container, false);

    getCodeLayout = (LinearLayout) view.findViewById(ResourceUtils.getId("activation_go_code_wap"));
    codeEdit = (EditText) view.findViewById(ResourceUtils.getId("activation_code_edit"));
    sureButton = (SureButtonView) view.findViewById(ResourceUtils.getId("activation_sure"));
    sureButton.setMessage(ResourceUtils.getString("m4399_ope_activation_sure"));

    // A new presenter is made each time the view is created.
    activationPresenter = new GameActivator();

    bindClickListeners();

    return view;
  }

  private void bindClickListeners() {
    getCodeLayout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), GetActivationCodeActivity.class);
        startActivityForResult(intent, 1);
      }
    });

    sureButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitActivation();
      }
    });
  }

  private void submitActivation() {
    sureButton.showLoading();
    // The code field and "get code" row stay locked until the callback re-enables them, so the
    // code cannot change while the request is pending.
    disableInputs();
    String activationCode = codeEdit.getText().toString();
    activationPresenter.activateGame(activationCode, new GameActivator.ActivationListener() {
      @Override
      public void onActivationResult(boolean isSuccess, String msg) {
        // The callback can arrive after the fragment has left its activity; getActivity() is then
        // null, so no view or toast is touched.
        if (getActivity() == null) {
          return;
        }
        sureButton.hideLoading();
        enableInputs();
        if (isSuccess) {
          ToastUtil.showToast(getActivity(), msg);
          getActivity().finish();
          // The guide is shown only when the session user's VIP state equals 2, using the activity
          // whose finish() has only been requested.
          if (SdkSession.getInstance().getUserInfo().getVipState() == 2) {
            AccountGuide.showVipGuide(getActivity());
          }
        } else {
          ToastUtil.showToast(getActivity(), msg);
        }
      }
    });
  }

  private void disableInputs() {
    codeEdit.setEnabled(false);
    getCodeLayout.setEnabled(false);
  }

  private void enableInputs() {
    codeEdit.setEnabled(true);
    getCodeLayout.setEnabled(true);
  }

  @SuppressLint("NewApi")
  private void copyToClipboard(String qrCode) {
    ClipboardManager cbManager =
        (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    // ClipData and setPrimaryClip need API 11, which the @SuppressLint covers; older devices fall
    // back to ClipboardManager.setText.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      cbManager.setPrimaryClip(ClipData.newPlainText("Copy the qrCode on clipboard", qrCode));
    } else {
      cbManager.setText(qrCode);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    SdkSession.getInstance().getBallView().create();
  }
}
