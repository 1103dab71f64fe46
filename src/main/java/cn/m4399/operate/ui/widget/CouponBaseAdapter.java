/*
 * Shared base for the coupon adapters, holding the context and coupon list. Subclasses assign both
 * fields and supply rows, since the base getView only returns the view it is given.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import cn.m4399.recharge.model.Coupon;

/**
 * 优惠券列表基类。
 */
public abstract class CouponBaseAdapter extends BaseAdapter {

	protected Context mContext;
	protected List<Coupon> items;

	public void setItems(List<Coupon> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the coupon.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

}
