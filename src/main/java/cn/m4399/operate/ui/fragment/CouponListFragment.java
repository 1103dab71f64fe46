/*
 * Shows the user's coupons and lets the user redeem an item whose mask view is visible. initData
 * registers with the session's DelayCouponManager as an observer, creates a CouponHelper if none
 * exists, attaches the adapter, and either draws the coupons already held or loads them. On a
 * successful query, loadCoupons puts the manager's coupons ahead of the helper's, or uses the
 * helper's list alone when the manager has none. Observer notifications carry a JSONObject keyed
 * "uid-serial" whose values set each coupon's delay time. The observer is removed in onDestroy.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.m4399.common.ActionResult;
import cn.m4399.common.BaseInitListener;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.coupon.DelayCouponManager;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.operate.ui.widget.CouponAdapter;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * show all user's coupons
 */
public class CouponListFragment extends CouponBaseFragment implements Observer {

  /**
   * Created in initData with the list held at that time; refreshAdapter hands it the current list
   * after loadCoupons replaces the field.
   */
  private CouponAdapter couponAdapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view =
        inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_coupon_fragment"),
            container, false);

    // initViews has to run first, because initData uses couponListView and loadCoupons uses
    // updateImage and loadingAnimation.
    super.initViews(view);
    initData();
    bindListeners();
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void bindListeners() {
    updateLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only this button sets the flag, and it stays true for later loads of this view, so each
        // of those also toasts on success.
        manualRefresh = true;
        loadCoupons();
      }
    });

    navigationLeft.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        back();
      }
    });

    moreLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showCouponRules();
      }
    });

    noMoreLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showCouponRules();
      }
    });

    bindItemClick();
  }

  @Override protected void bindItemClick() {
    couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the fragment's coupons list, so that list must hold the same items,
        // in the same order, as the adapter.
        Coupon coupon = coupons.get(position);
        View child = view.findViewById(ResourceUtils.getId("coupon_get_mask"));
        // A visible mask means the coupon can be redeemed. Otherwise toasts explain why in this
        // order: already usable, then another game's key, then expired.
        if (child != null && child.getVisibility() == android.view.View.VISIBLE) {
          redeemCoupon(view, position);
        } else {
          if (coupon.isAvailable()) {
            ToastUtil.showToast(getActivity(),
                ResourceUtils.getString("m4399_ope_coupon_normal"));
          } else if (!coupon.getGameKey().equals(getOperate().getGameInfo().getGameKey())) {
            ToastUtil.showToast(getActivity(),
                ResourceUtils.getString("m4399_ope_coupon_game_diff"));
          } else if (coupon.isExpired()) {
            ToastUtil.showToast(getActivity(),
                ResourceUtils.getString("m4399_ope_coupon_overdue"));
          } else if (coupon.isLocked()) {

          }
        }
      }
    });
  }

  private void redeemCoupon(View view, final int position) {
    // Disables the tapped row so that repeat taps cannot send the same request again.
    view.setEnabled(false);
    // The coupon is kept, not its position, since a refresh can rebuild the list meanwhile.
    final Coupon coupon = coupons.get(position);
    getCouponService().delayCoupon(coupon.getSerial(),
        new BaseInitListener() {
          @Override
          public void onResult(ActionResult result) {
            ToastUtil.showToast(getActivity(), result.getMessage());
            if (result.isSuccess()) {

              // On success the coupon leaves the manager's pending set and is marked both
              // available and ready.
              getCouponService().removeCoupon(coupon.getSerial());
              coupon.setAvailable(true);
              coupon.setReady(true);
              couponAdapter.notifyDataSetChanged();
            } else if (result.getCode() == 10709) {
              coupon.setReady(true);
              couponAdapter.notifyDataSetChanged();
            }
          }
        });
  }

  /**
   * Reloads the coupons and refreshes the view.
   */
  @Override
  protected void loadCoupons() {
    // fillAfter keeps the icon in its animated state until the query result clears it.
    loadingAnimation.setFillAfter(true);
    updateImage.startAnimation(loadingAnimation);
    couponModel.query(new BaseInitListener() {

      @Override
      public void onResult(ActionResult result) {
        updateImage.clearAnimation();
        if (result.isSuccess()) {
          // When the manager holds coupons, a new list is built from them followed by the
          // helper's, e.g. 2 and 3 give 5 items with the manager's first. fetchCoupons is then
          // called and its result is only logged.
          if (getCouponService().getCoupons().size() > 0) {
            coupons = new ArrayList<>();
            coupons.addAll(getCouponService().getCoupons());
            coupons.addAll(couponModel.getCoupons());
            getOperate().getCouponManager().fetchCoupons(new BaseInitListener() {
              @Override
              public void onResult(ActionResult result) {
                Logger.debug("CouponListFragment request delay coupon finished");
              }
            });
          } else {
            coupons = couponModel.getCoupons();
          }
          updateCouponView();
          if (manualRefresh) {
            ToastUtil.showToast(getActivity(),
                ResourceUtils.getString("m4399_ope_coupon_upd_suc"));
          }
        } else {
          // On failure the server message is toasted and the network-error state replaces the
          // list.
          ToastUtil.showToast(getActivity(), result.getMessage());
          showNetworkError();
        }
      }
    }, new CouponHelper.AmountChecker() {

      @Override
      public boolean check(int limit, int amount) {
        // Every limit and amount is accepted; game key, lock and expiry alone decide availability.
        return true;
      }
    });
  }

  /**
   * refresh adapter
   */
  @Override
  protected void refreshAdapter() {
    // Needed because loadCoupons assigns a new list to the field, which the adapter would not
    // otherwise see.
    couponAdapter.setItems(coupons);
  }

  @Override
  protected void back() {

    // With exactly one fragment in the manager the host activity is closed; with more, for example
    // 2, the back stack is popped instead.
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

    int size = fragmentManager.getFragments().size();
    if (size == 1) {
      getActivity().finish();
    } else {
      fragmentManager.popBackStack();
    }
  }

  @Override
  protected void initData() {
    // Paired with deleteObserver in onDestroy, so updates stop once the fragment is gone.
    getCouponService().addObserver(this);
    if (couponModel == null) {
      couponModel = new CouponHelper();
    }
    couponAdapter = new CouponAdapter(getActivity(), coupons);
    couponListView.setAdapter(couponAdapter);
    // The field starts empty, so the first creation loads from the server; an instance whose view
    // is rebuilt keeps its list and only redraws it.
    if (coupons.size() > 0) {
      updateCouponView();
    } else {
      loadCoupons();
    }
  }

  @Override
  public void onDestroy() {
    getCouponService().deleteObserver(this);
    super.onDestroy();
  }

  private DelayCouponManager getCouponService() {
    return SdkSession.getInstance().getCouponManager();
  }

  private SdkSession getOperate() {
    return SdkSession.getInstance();
  }

  private String getUid() {
    return getOperate().getUserInfo().getUid();
  }

  @Override
  public void update(Observable observable, Object o) {
    Logger.i(String.valueOf(o));
    // The argument must be a JSONObject or null; any other type throws ClassCastException.
    JSONObject json = (JSONObject) o;
    if (json == null) return;
    boolean isNeedUpdate = false;
    try {
      for (Coupon item : coupons) {
        // Keys are built as uid, dash, serial, e.g. uid "100" and serial "ab7" give "100-ab7".
        String key = getUid() + "-" + item.getSerial();
        // coupons without an entry in the update are skipped
        Object delayTimeGot = json.has(key) ? json.get(key) : null;
        if (delayTimeGot != null) {
          // The value must be an Integer; other types throw ClassCastException, which the
          // JSONException handler does not catch.
          item.setDelayTime((Integer) delayTimeGot);
          isNeedUpdate = true;
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // The adapter is notified once, after all matching coupons have been updated.
    if (isNeedUpdate) {
      couponAdapter.notifyDataSetChanged();
    }
  }
}
