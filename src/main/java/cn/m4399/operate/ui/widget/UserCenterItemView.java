/*
 * A user-centre row made of a title, an optional right-hand text and an arrow, inflated from one
 * layout into this LinearLayout and reached through setters. Setting right-hand text also makes it
 * visible, and the arrow can be hidden while its space is kept.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 用户中心项模板
 */
public class UserCenterItemView extends LinearLayout {

	private TextView titleView;
	private TextView rightContentView;
	private ImageView arrowView;

	public UserCenterItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UserCenterItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// With this view as the root, the layout's children are attached here, so the returned
		// view is this row itself.
		View view = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_view_usercenter_custom_item"), this);
		titleView = (TextView) view.findViewById(ResourceUtils.getId("usercenter_action_item_title"));
		rightContentView = (TextView) view.findViewById(ResourceUtils.getId("usercenter_action_item_right_content"));
		arrowView = (ImageView) view.findViewById(ResourceUtils.getId("usercenter_action_item_arrow"));
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setRightContent(String content) {
		rightContentView.setText(content);
		rightContentView.setVisibility(View.VISIBLE);
	}

	public void setRightContentWithColor(String content, int color) {
		// Here color is an actual colour value, not a resource id, because it goes straight to
		// setTextColor.
		rightContentView.setTextColor(color);
		rightContentView.setText(content);
		rightContentView.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏右侧箭头
	 */
	public void hideArrow() {
		// INVISIBLE keeps the arrow's space in the layout, unlike GONE.
		arrowView.setVisibility(View.INVISIBLE);
	}

}
