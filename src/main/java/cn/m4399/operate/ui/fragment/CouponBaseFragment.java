/*
 * Shared view setup and state switching for the coupon screens. A subclass inflates its own layout
 * and passes it to initViews, which binds the views by resource name and loads the loading
 * animation. The subclass then supplies data loading, listeners, back navigation and adapter
 * refresh. updateCouponView chooses between the empty state and the list based on the current
 * coupons field, and showNetworkError switches to a failure state instead. showCouponRules opens
 * the couponModel URL in a web page, or shows a toast when there is no network.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.operate.ui.widget.ListView4ScrollView;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment for the coupon screens.
 */
public abstract class CouponBaseFragment extends Fragment {
  protected ListView4ScrollView couponListView;
  protected NestedScrollView scrollView;
  protected LinearLayout moreLayout;
  protected LinearLayout noMoreLayout;
  protected LinearLayout noUseLayout;
  protected LinearLayout noCouponLayout;
  protected TextView noCouponText;
  protected ImageView douImage;
  protected RelativeLayout updateLayout;
  protected ImageView updateImage;
  protected LinearLayout navigationLeft;

  /**
   * Reset to false in initViews; subclasses set it when the user asks for a refresh so that
   * success can be announced.
   */
  protected boolean manualRefresh;
  protected Animation loadingAnimation;
  /**
   * Not assigned here; subclasses must set it before showCouponRules runs, or getCouponUrl is
   * called on null.
   */
  protected CouponHelper couponModel;

  /**
   * Starts empty; subclasses may replace the whole list, and updateCouponView always reads
   * whatever list the field holds at that moment.
   */
  protected List<Coupon> coupons = new ArrayList<>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Subclasses override this to inflate their layout and then call initViews.
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  /**
   * Must run on a view containing all these ids before any other method here reads the fields.
   */
  protected void initViews(View view) {

    noUseLayout = (LinearLayout) view.findViewById(ResourceUtils.getId("coupon_no_use_la"));
    navigationLeft = (LinearLayout) view.findViewById(
        ResourceUtils.getId("navigation_left"));
    couponListView = (ListView4ScrollView) view.findViewById(
        ResourceUtils.getId("coupon_lv"));
    noCouponLayout = (LinearLayout) view.findViewById(ResourceUtils.getId("coupon_no"));
    moreLayout = (LinearLayout) view.findViewById(ResourceUtils.getId("coupon_more"));
    noMoreLayout = (LinearLayout) view.findViewById(ResourceUtils.getId("coupon_no_more"));
    updateLayout = (RelativeLayout) view.findViewById(ResourceUtils.getId("coupon_update"));
    updateImage = (ImageView) view.findViewById(ResourceUtils.getId("coupon_update_img"));
    noCouponText = (TextView) view.findViewById(ResourceUtils.getId("coupon_no_tv"));
    scrollView = (NestedScrollView) view.findViewById(ResourceUtils.getId("coupon_scroll"));
    douImage = (ImageView) view.findViewById(ResourceUtils.getId("coupon_dou_img"));
    manualRefresh = false;

    // The animation is loaded once per view and reused by each refresh spin.
    loadingAnimation = AnimationUtils.loadAnimation(getContext(),
        ResourceUtils.getAnimId("m4399_rec_loading_anim"));
  }

  protected abstract void initData();

  protected abstract void bindListeners();

  protected abstract void bindItemClick();

  protected abstract void loadCoupons();

  protected abstract void back();

  protected abstract void refreshAdapter();

  protected void showCouponRules() {
    // The rules page is only opened when a network is available; otherwise a network-abnormal
    // toast is shown.
    if (DeviceUtils.isNetworkAvailable(getActivity())) {
      new WebFragmentLauncher.Builder(getActivity()).setWebUrl(couponModel.getCouponUrl())
          .setTitle(ResourceUtils.getString("m4399_ope_coupon_how_to_get"))
          .build();
    } else {
      ToastUtil.showToast(getActivity(),
          ResourceUtils.getString("m4399_ope_coupon_network_abnormal"));
    }
  }

  protected void showNetworkError() {
    // Hides the list and shows the empty layout with network-failure text and image; moreLayout
    // keeps its current visibility.
    noCouponLayout.setVisibility(View.VISIBLE);
    scrollView.setVisibility(View.GONE);
    noCouponText.setText(ResourceUtils.getString("m4399_ope_coupon_network_failure"));
    noMoreLayout.setVisibility(View.GONE);
    douImage.setImageResource(ResourceUtils.getDrawableId("m4399_rec_coupon_network_error"));
  }

  protected void updateCouponView() {
    // With zero coupons the list and the "more" row are hidden and the empty layout shows the
    // no-coupon text. With any coupons, for example 3, the list is shown and refreshAdapter passes
    // the list to the adapter.
    if (coupons.size() == 0) {
      moreLayout.setVisibility(View.GONE);
      noCouponLayout.setVisibility(View.VISIBLE);
      noCouponText.setText(ResourceUtils.getString("m4399_ope_coupon_no"));
      scrollView.setVisibility(View.GONE);
      douImage.setImageResource(ResourceUtils.getDrawableId("m4399_rec_no_coupon"));
      noMoreLayout.setVisibility(View.VISIBLE);
    } else {
      moreLayout.setVisibility(View.VISIBLE);
      noCouponLayout.setVisibility(View.GONE);
      scrollView.setVisibility(View.VISIBLE);
      refreshAdapter();
    }
  }
}
