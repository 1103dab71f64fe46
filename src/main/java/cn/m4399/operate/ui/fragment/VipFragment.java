/*
 * Shows the VIP guide page, filling the session user's VIP QQ name and number into format strings
 * and showing a colored prompt to complete personal info. Tapping contact opens customer contact
 * through VipPresenter, tapping the info area launches the complete-info flow, and cancel closes
 * the page. The "no more prompts" button asks VipPresenter to confirm and closes the page only on
 * success, otherwise it shows the message.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.PerfectInfoLauncher;
import cn.m4399.operate.control.accountcenter.VipPresenter;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class VipFragment extends Fragment {

  private LinearLayout contactClientLayout;
  private LinearLayout perfectInfoLayout;
  private TextView cancelView;
  private TextView infoContentView;
  private TextView qqNameView;
  private TextView qqView;
  private TextView perfectPromptView;
  private Button noPromptButton;

  /**
   * Created once per view creation and used both for opening customer contact and for the "no more
   * prompts" confirmation.
   */
  private VipPresenter vipPresenter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_vip_fragment"), container, false);
    //bind widgets
    contactClientLayout = v.findViewById(ResourceUtils.getId("vip_contact_client"));
    perfectInfoLayout = v.findViewById(ResourceUtils.getId("vip_perfect_info"));
    cancelView = v.findViewById(ResourceUtils.getId("vip_cancel"));
    infoContentView = v.findViewById(ResourceUtils.getId("vip_info_content"));
    qqNameView = v.findViewById(ResourceUtils.getId("vip_qq_name"));
    qqView = v.findViewById(ResourceUtils.getId("vip_qq"));
    perfectPromptView = v.findViewById(ResourceUtils.getId("vip_pefect_prompt"));
    noPromptButton = v.findViewById(ResourceUtils.getId("vip_no_prompt"));

    vipPresenter = new VipPresenter();
    initItems();
    bindClickListeners();
    return v;
  }

  private void initItems() {
    UserInfo userInfo = SdkSession.getInstance().getUserInfo();

    // Each resource string is a format pattern filled by String.format. The VIP QQ name is used in
    // both the name line and the info paragraph.
    qqNameView.setText(
        String.format(ResourceUtils.getString("m4399_ope_vip_qq_name"),
            userInfo.getVipQqName()));
    qqView.setText(
        String.format(ResourceUtils.getString("m4399_ope_vip_qq"), userInfo.getVipQq()));
    infoContentView.setText(
        String.format(ResourceUtils.getString("m4399_ope_vip_info_content"), userInfo.getVipQqName()));
    // The first and last resource strings are wrapped in a font color tag and the middle one is
    // left plain. Html.fromHtml turns the result into styled spans. The resource text goes into
    // the HTML as it is, so any markup inside it is parsed too.
    Spanned htmlText = Html.fromHtml("<font color='#ff9515'>" + ResourceUtils.getString("m4399_ope_vip_go_perfect_content_html")
        + "</font>" + ResourceUtils.getString("m4399_ope_vip_go_perfect_info_content") + "<font color='#ff9515'>"
        + ResourceUtils.getString("m4399_ope_vip_go_perfect_content_html_end")
        + "</font>");
    perfectPromptView.setText(htmlText);
  }

  private void bindClickListeners() {
    contactClientLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        vipPresenter.openContactClient(getActivity());
      }
    });
    perfectInfoLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PerfectInfoLauncher.openPerfectInfo(getActivity());
      }
    });
    cancelView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().finish();
      }
    });
    noPromptButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmVip();
      }
    });
  }

  // 下次不再提示
  private void confirmVip() {
    // On success the page closes only if the fragment still has an activity; on failure the
    // presenter's message is shown as a toast.
    vipPresenter.confirm(new VipPresenter.Callback() {
      @Override
      public void onResult(boolean success, String message) {
        if (success) {
          if (null == getActivity()) {
            return;
          }
          getActivity().finish();
        } else {
          ToastUtil.showToast(getActivity(), message);
        }
      }
    });
  }

  @Override
  public void onDestroy() {
    // Whenever this fragment is destroyed, by any exit path, it marks the VIP guide as shown and
    // recreates the floating ball view.
    super.onDestroy();
    SdkSession.getInstance().setVipGuideShown(true);
    // The session must return a ball view here, because create is called on it without a null
    // check.
    SdkSession.getInstance().getBallView().create();
  }
}
