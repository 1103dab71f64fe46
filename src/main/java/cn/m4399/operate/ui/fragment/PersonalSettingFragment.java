/*
 * Shows the user center's personal settings screen: rows for profile info, phone binding, ID
 * verification, password change and logout, plus a radio switch between production and test
 * environments. Binding state is read from the session's UserInfo when the view is created and
 * cached in phoneBound and idBound, and onClick uses those flags to decide what a tap does. Phone
 * binding and password change go through AccountNavigator.navigateWithAuth into openWebPage, which
 * shows a CustomWebFragment and runs a per-flow WebPageCallback when a loaded URL contains
 * result=success. ID verification starts CommonActivity for a result, and the fragment registers
 * itself as the host UserCenterActivity's result callback so onResult can update the ID row.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.m4399.operate.User;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.EventReporter;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.AccountErrorListener;
import cn.m4399.operate.control.accountcenter.AccountJsHandler;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.control.accountcenter.LoginStateManager;
import cn.m4399.operate.control.accountcenter.UserValidator;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.UserCenterItemView;
import cn.m4399.operate.util.ExpiryChecker;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Fragment of user center
 *
 * 用户中心-个人设置
 */
public class PersonalSettingFragment extends Fragment implements
    View.OnClickListener, UserCenterActivity.ResultCallback {
  private CommonNavView navView;
  private UserCenterItemView personalInfoItem;
  private UserCenterItemView bindPhoneItem;
  private UserCenterItemView bindIdItem;
  private UserCenterItemView changePwdItem;
  private UserCenterItemView logoutItem;

  /**
   * Session user captured in initItems; refreshPhoneBind and refreshIdBind read this object, not
   * the session, so it must be set before either of them runs.
   */
  private UserInfo userData;
  /**
   * Cached binding flags: when phoneBound is true a phone-row tap shows a toast instead of opening
   * the bind page, and when idBound is true an ID-row tap only checks expiry and reports its
   * event.
   */
  private boolean phoneBound = false, idBound = false;

  private RadioGroup environSwitch;
  private RadioButton productRadio, testRadio;

  /**
   * Reads the ID state from the session again and applies the same rule as refreshIdBind, where
   * any state other than 0 or 4 counts as verified. It then locks the row and re-validates the
   * user. When the state is still 0 or 4, nothing changes and the row keeps its prompt text.
   */
  @Override
  public void onResult() {
    if (SdkSession.getInstance().getUserInfo().getIdCardState() != 0
        && SdkSession.getInstance().getUserInfo().getIdCardState() != 4) {
      idBound = true;
      bindIdItem.setRightContent(
          ResourceUtils.getString("m4399_ope_setting_has_checked"));
      bindIdItem.hideArrow();
      bindIdItem.setEnabled(false);

      // The re-validation result is only logged on success. The success callback first checks that
      // the activity still exists and is not finishing, because it can arrive after the screen has
      // closed.
      new UserValidator().validate(getActivity(), true,
          new UserValidator.Callback() {
            @Override
            public void onSuccess(User user) {
              if (null == getActivity() || getActivity().isFinishing()) {
                Logger.debug("PersonalSettingFragment is finished!");
                return;
              }

              Logger.debug("reValidateUser finished");
            }

            @Override
            public void onFailure(int code, String msg, String data) {

            }
          });
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The view is inflated with attachToRoot false, because the fragment manager attaches the
    // returned view itself.
    View v = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_personal_setting"), container, false);
    //绑定控件
    personalInfoItem = v.findViewById(ResourceUtils.getId("personal_info"));
    bindPhoneItem = v.findViewById(ResourceUtils.getId("personal_bind_phone"));
    bindIdItem = v.findViewById(ResourceUtils.getId("personal_bind_id"));
    changePwdItem = v.findViewById(ResourceUtils.getId("personal_pwd"));
    logoutItem = v.findViewById(ResourceUtils.getId("personal_logout"));
    navView = v.findViewById(ResourceUtils.getId("personal_nav"));

    navView.setLeftText(ResourceUtils.getString("m4399_ope_usercenter_nav_title"));
    navView.setRightButton(ResourceUtils.getString("m4399_ope_usercenter_back_to_game"));
    navView.setINavListener(new CommonNavView.NavListener() {
      @Override
      public void onLeftClick() {
        getActivity().getSupportFragmentManager().getFragments();
        // The left nav button goes back to the previous fragment in the back stack.
        getActivity().getSupportFragmentManager().popBackStack();
      }

      @Override
      public void onRightClick() {
        // The right button closes the whole user center. It returns early when the fragment is no
        // longer attached to an activity.
        if (null == getActivity()) {
          return;
        }
        getActivity().finish();
      }
    });

    //set result callback
    ((UserCenterActivity) getActivity()).setResultCallback(this);

    // initItems must run before the listeners are bound, because it sets userData and the binding
    // flags that onClick reads.
    initItems();
    bindClickListeners();
    initEnvironSwitch(v);

    return v;
  }

  /**
   * Preselects the radio that matches ApiUrls.debug (test when true, production otherwise) before
   * attaching the listener. This keeps the initial setChecked calls from triggering a write or a
   * toast.
   */
  private void initEnvironSwitch(View v) {
    environSwitch = v.findViewById(ResourceUtils.getId("environ_switch"));
    productRadio = v.findViewById(ResourceUtils.getId("product_radio"));
    testRadio = v.findViewById(ResourceUtils.getId("test_radio"));

    if (ApiUrls.debug) {
      testRadio.setChecked(true);
      productRadio.setChecked(false);
    } else {
      testRadio.setChecked(false);
      productRadio.setChecked(true);
    }

    environSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The choice is only persisted through DeviceUtils; ApiUrls.debug and the running session
        // are left as they are. That is why the toast tells the user to restart the game.
        if (checkedId == ResourceUtils.getId("product_radio")) {
          DeviceUtils.setTestEnvironment(PersonalSettingFragment.this.getActivity(), false);
        } else if (checkedId == ResourceUtils.getId("test_radio")) {
          DeviceUtils.setTestEnvironment(PersonalSettingFragment.this.getActivity(), true);
        }

        ToastUtil.showToast(PersonalSettingFragment.this.getActivity(), "重启游戏才生效~");
      }
    });
  }

  private void initItems() {
    userData = SdkSession.getInstance().getUserInfo();

    personalInfoItem.setTitle(ResourceUtils.getString("m4399_ope_perfect_info_title"));
    bindPhoneItem.setTitle(
        ResourceUtils.getString("m4399_ope_usercenter_action_bind_phone"));
    bindIdItem.setTitle(ResourceUtils.getString("m4399_ope_setting_id_bind"));
    changePwdItem.setTitle(ResourceUtils.getString("m4399_ope_usercenter_action_change_pwd"));
    logoutItem.setTitle(ResourceUtils.getString("m4399_ope_usercenter_action_logout"));

    // The profile row is made visible only for a nonzero VIP state; otherwise it keeps the
    // visibility set in the layout.
    if (userData.getVipState() != 0) {
      personalInfoItem.setVisibility(View.VISIBLE);
    }

    //手机绑定
    refreshPhoneBind();
    //身份证绑定
    refreshIdBind();
  }

  /**
   * An empty or null bound phone shows the "not bound" text in one color and clears phoneBound.
   * Any other value shows the number itself in the content color and sets phoneBound.
   */
  public void refreshPhoneBind() {
    if (TextUtils.isEmpty(userData.getBindedPhone())) {
      phoneBound = false;
      bindPhoneItem.setRightContentWithColor(
          ResourceUtils.getString("m4399_ope_usercenter_no_bind"),
          getContext().getResources()
              .getColor(ResourceUtils.getColorId("m4399_ope_ball_tv_in")));
    } else {
      phoneBound = true;
      bindPhoneItem.setRightContentWithColor(userData.getBindedPhone(),
          getContext().getResources()
              .getColor(ResourceUtils.getColorId("m4399_ope_right_content_color")));
    }
  }

  public void refreshIdBind() {
    // ID states 0 and 4 mean not verified, so the row shows a prompt and is enabled. Every other
    // state shows the "checked" text, hides the arrow and disables the row.
    if (userData.getIdCardState() != 0 && userData.getIdCardState() != 4) {
      idBound = true;
      bindIdItem.setRightContent(
          ResourceUtils.getString("m4399_ope_setting_has_checked"));
      bindIdItem.hideArrow();
      bindIdItem.setEnabled(false);
    } else {
      idBound = false;
      bindIdItem.setRightContent(
          ResourceUtils.getString("m4399_ope_setting_click_upd"));
      bindIdItem.setEnabled(true);
    }
  }

  private void bindClickListeners() {
    personalInfoItem.setOnClickListener(this);
    bindPhoneItem.setOnClickListener(this);
    bindIdItem.setOnClickListener(this);
    changePwdItem.setOnClickListener(this);
    logoutItem.setOnClickListener(this);
  }

  /**
   * Dispatches on view ids resolved at runtime through ResourceUtils. Every branch except logout
   * first calls ExpiryChecker.finishIfExpired and drops the tap when it returns true. Each branch
   * then reports its own event number before acting.
   */
  @Override
  public void onClick(View v) {
    if (v.getId() == ResourceUtils.getId("personal_info")) {
      if (ExpiryChecker.finishIfExpired(getActivity())) {
        return;
      }

      EventReporter.reportEvent(26);

      //个人资料界面
      AccountNavigator.addFragment(getActivity(),
          new PerfectInfoFragment());
    } else if (v.getId() == ResourceUtils.getId("personal_bind_phone")) {
      if (ExpiryChecker.finishIfExpired(getActivity())) {
        return;
      }

      EventReporter.reportEvent(22);

      //手机绑定
      if (phoneBound) {
        ToastUtil.showToast(getActivity(),
            ResourceUtils.getString("m4399_ope_usercenter_action_bind_phone_exist"));
      } else {
        // The confirmed callback receives a URL with the nickname and a default URL, and both are
        // passed on so openWebPage can fall back to the default if the first fails to load.
        AccountNavigator.navigateWithAuth(getActivity(),
            ApiUrls.oauthGetUrl,
            ApiUrls.bindPhoneAction,
            new AccountNavigator.NavCallback() {
              @Override
              public void onConfirmed(String urlWithNickname, String defaultUrl) {
                // 绑定手机号回调
                bindPhone(urlWithNickname, defaultUrl);
              }
            });
      }
    } else if (v.getId() == ResourceUtils.getId("personal_bind_id")) {
      if (ExpiryChecker.finishIfExpired(getActivity())) {
        return;
      }

      EventReporter.reportEvent(25);

      //身份证绑定
      if (!idBound) {
        // The intent is built with the session's activity as context. It is started through the
        // host activity, so the result for request code 1001 is delivered to that activity, not to
        // this fragment.
        Intent intent = new Intent(SdkSession.getInstance().getActivity(), CommonActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("fragment_type", 1);
        extras.putBoolean("is_ban_close", false);
        extras.putBoolean("show_cancel", true);
        extras.putBoolean("should_activate", false);
        intent.putExtras(extras);

        getActivity().startActivityForResult(intent, 1001);
      }
    } else if (v.getId() == ResourceUtils.getId("personal_pwd")) {
      //密码修改
      if (ExpiryChecker.finishIfExpired(getActivity())) {
        return;
      }

      EventReporter.reportEvent(23);

      // Same authorized navigation as phone binding, but with the change-password action; the
      // confirmed URLs go to changePassword.
      AccountNavigator.navigateWithAuth(getActivity(),
          ApiUrls.oauthGetUrl,
          ApiUrls.changePasswordAction,
          new AccountNavigator.NavCallback() {
            @Override
            public void onConfirmed(String urlWithNickname, String defaultUrl) {
              changePassword(urlWithNickname, defaultUrl);
            }
          });
    } else if (v.getId() == ResourceUtils.getId("personal_logout")) {
      // Logout skips the expiry check and goes straight to the confirmation dialog.
      EventReporter.reportEvent(24);

      //注销
      showLogoutDialog();
    }
  }

  /**
   * bindAll takes the right listener first: confirm dismisses the dialog and then logs out and
   * closes, while cancel only dismisses it.
   */
  private void showLogoutDialog() {
    final DialogCommon dialog = new DialogCommon(getActivity());
    DialogCommon.DialogParams params = new DialogCommon.DialogParams();
    params.title = ResourceUtils.getString("m4399_ope_warnning");
    params.message = ResourceUtils.getString("m4399_ope_usercenter_logout_warnning_msg");
    params.buttons = new String[]{
        ResourceUtils.getString("m4399_ope_cancel"),
        ResourceUtils.getString("m4399_ope_confirm")
    };

    dialog.bindAll(params, new DialogCommon.OnRightClickListener() {
      @Override
      public void onRightClick() {
        dialog.dismiss();
        logoutAndFinish();
      }
    }, new DialogCommon.OnLeftClickListener() {
      @Override
      public void onLeftClick() {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  /**
   * When the password page reaches a result=success URL, shows a warning with a single confirm
   * button whose handler dismisses it and logs out. Back presses and outside touches are disabled,
   * so the dialog cannot be cancelled those ways.
   */
  public void changePassword(String urlWithNickname, String defaultUrl) {
    openWebPage(urlWithNickname, defaultUrl, ResourceUtils.getString("m4399_ope_usercenter_action_change_pwd"),
        new WebPageCallback() {
          @Override
          public void onPageLoaded(CustomWebFragment fragment, WebView view, String url) {

            final DialogCommon dialog = new DialogCommon(getActivity());
            DialogCommon.DialogParams params = new DialogCommon.DialogParams();
            params.title = ResourceUtils.getString("m4399_ope_warnning");
            params.message = ResourceUtils.getString("m4399_ope_usercenter_change_pwd_warnning_msg");
            params.buttons = new String[] {ResourceUtils.getString("m4399_ope_confirm")};

            dialog.bindAll(params, new DialogCommon.OnRightClickListener() {
              @Override
              public void onRightClick() {
                dialog.dismiss();
                logoutAndFinish();
              }
            }, null);

            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
          }
        });
  }

  /**
   * When the bind page reaches a result=success URL, re-validates the user. On success it shows a
   * long toast and calls refreshPhoneBind, which reads userData; on failure it shows the
   * not-logged-in message.
   */
  public void bindPhone(String urlWithNickname, String defaultUrl) {
    openWebPage(urlWithNickname, defaultUrl, ResourceUtils.getString("m4399_ope_usercenter_action_bind_phone"),
        new WebPageCallback() {
          @Override
          public void onPageLoaded(CustomWebFragment fragment, WebView view, String url) {
            // 重新获取用户信息
            new UserValidator().validate(getActivity(), true, new UserValidator.Callback() {
              @Override
              public void onSuccess(User user) {
                //绑定成功
                Toast.makeText(getActivity(),
                    ResourceUtils.getString("m4399_ope_usercenter_action_bind_phone_success"),
                    Toast.LENGTH_LONG).show();
                //刷新手机绑定
                refreshPhoneBind();
              }

              @Override
              public void onFailure(int code, String message, String detail) {
                Toast.makeText(getActivity(), ResourceUtils.getString("m4399_ope_error_unlogin"),
                    Toast.LENGTH_SHORT).show();
              }
            });
          }
        });
  }

  private void openWebPage(String urlWithNickname, String defaultUrl, String title,
      final WebPageCallback callback) {
    // Returns without doing anything while a CustomWebFragment is already showing, so repeated
    // taps don't stack pages.
    if (CustomWebFragment.isShowing()) {
      return;
    }
    final CustomWebFragment customWebFragment = new CustomWebFragment();
    customWebFragment.setTitle(title);
    customWebFragment.setUrl(urlWithNickname);

    // The web page is placed in the framelayout container and starts with the nickname URL.
    customWebFragment.setContainerId(ResourceUtils.getId("framelayout"));
    AccountNavigator.addFragment(getActivity(), customWebFragment);

    AccountJsHandler accountJsHandler = new AccountJsHandler();
    // Bridge errors hide the loading indicator and show the message as a long toast.
    accountJsHandler.setListener(new AccountErrorListener() {
      @Override
      public void onLoginMessage(String msg) {
        AccountNavigator.hideLoading(getActivity());
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
      }

      @Override
      public void onLoginFailed(String errorDescription) {
        AccountNavigator.hideLoading(getActivity());
        Toast.makeText(getActivity(), errorDescription, Toast.LENGTH_LONG).show();
      }
    });
    // The bridge name must match the window.TimeoutCheck object used by the script injected in
    // onPageFinished.
    customWebFragment.addJavascriptInterface(accountJsHandler, "TimeoutCheck");
    customWebFragment.setWebViewCallbacks(new WebViewCallbacks() {

      @Override
      public void onCloseWebView(CustomWebFragment cwf) {
        super.onCloseWebView(cwf);
        AccountNavigator.hideLoading(getActivity());
      }

      @Override
      public void onPageFinished(CustomWebFragment cwf, WebView view, String url) {
        // 调用 TimeoutCheck 接口的 checkResponse 方法，并将页面内容传递进去
        view.loadUrl("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);");

        super.onPageFinished(cwf, view, url);
        // 地址中带有 result=success 表示操作成功
        if (url.indexOf("result=success") > 0 && null != callback) {
          callback.onPageLoaded(cwf, view, url);
          AccountNavigator.hideLoading(getActivity());
        }
      }

      @Override
      public void onReceivedError(CustomWebFragment cwf, WebView view, int errorCode,
          String description, String failingUrl) {
        super.onReceivedError(cwf, view, errorCode, description, failingUrl);
        // 加载失败时改用默认地址
        if (failingUrl.equals(urlWithNickname) && !TextUtils.isEmpty(defaultUrl) && !defaultUrl
            .equals(urlWithNickname)) {
          view.loadUrl(defaultUrl);
        }
      }
    });
  }

  /**
   * Closes the user center first, then clears the stored login state through LoginStateManager.
   */
  private void logoutAndFinish() {
    getActivity().finish();
    // 清除登录状态
    LoginStateManager.logout(true, false);
  }

  /**
   * Per-flow hook that openWebPage runs when a loaded URL signals success.
   */
  private interface WebPageCallback {
    void onPageLoaded(CustomWebFragment cwf, WebView view, String url);
  }
}
