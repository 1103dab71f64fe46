/*
 * Shows coupons as selectable rows, giving the chosen icon to the row whose serial equals
 * selectedSerial and the unchosen icon to all others. setSelectedSerial only stores the value, so
 * the marks change only after the list redraws, for example through notifyDataSetChanged or
 * setItems.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 选择抵用券列表适配器类。
 */
public class CouponSelectAdapter extends CouponBaseAdapter {

	/**
	 * This is the default value; a row is marked only when a coupon's serial equals it exactly.
	 */
	private String selectedSerial = "-3";

	public CouponSelectAdapter(Context context, List<Coupon> items) {
		this.mContext = context;
		this.items = items;
	}

	public void setSelectedSerial(String selectedSerial) {
		this.selectedSerial = selectedSerial;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		// A new row is inflated on each call and contentView is ignored, so every row gets one of
		// the two icons set explicitly below.
		View item = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId("m4399_ope_coupon_select_item"), null);
		Coupon coupon = items.get(position);
		TextView gameNameTv = (TextView) item.findViewById(ResourceUtils.getId("coupon_game_name"));
		TextView expireDateTv = (TextView) item.findViewById(ResourceUtils.getId("coupon_expire_date"));
		TextView useLimitTv = (TextView) item.findViewById(ResourceUtils.getId("coupon_limit"));
		TextView amoutTv = (TextView) item.findViewById(ResourceUtils.getId("coupon_amount"));
		ImageView isChosedIv = (ImageView) item.findViewById(ResourceUtils.getId("coupon_choose_icon"));

		gameNameTv.setText(coupon.getGameName());
		expireDateTv.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_valid_date"), coupon.getExpireDate()));
		amoutTv.setText(coupon.getAmount() + "");
		useLimitTv.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_use_condition"), coupon.getLimit()));
		// The coupon's serial is the receiver: a null coupon serial would throw, while a null
		// selectedSerial simply marks no row.
		if (coupon.getSerial().equals(selectedSerial)) {
			isChosedIv.setImageResource(ResourceUtils.getDrawableId("m4399_rec_coupon_chosed"));
		} else {
			isChosedIv.setImageResource(ResourceUtils.getDrawableId("m4399_rec_coupon_unchosed"));
		}

		return item;
	}

}
