/*
 * A confirm button built from a text view and a progress bar inflated from one layout. showLoading
 * and hideLoading swap which of the two is visible, and setMessage sets the text and hides the
 * spinner. setEnabled changes the text colour and background to match the state.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 重要按钮view，带loading动画
 */
public class SureButtonView extends RelativeLayout {

	private TextView textView;
	private ProgressBar mProgressBar;
	private View contentView;

	public SureButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The views must be inflated before setEnabled(true), because setEnabled calls
		// setTextColor, which uses textView.
		initViews(context, attrs);
		setEnabled(true);
	}

	private void initViews(Context context, AttributeSet attrs) {
		contentView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_common_sure_button"), this);
		mProgressBar = (ProgressBar) contentView.findViewById(ResourceUtils.getId("button_loading"));
		textView = (TextView) contentView.findViewById(ResourceUtils.getId("button_tv"));
	}

	/**
	 * 显示loading
	 */
	public void showLoading() {
		mProgressBar.setVisibility(View.VISIBLE);
		textView.setVisibility(View.GONE);
	}

	public void setMessage(String msg) {
		mProgressBar.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(msg);
	}

	/**
	 * 隐藏loading
	 */
	public void hideLoading() {
		mProgressBar.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
	}

	public void setTextColor(int color) {
		// Takes a colour resource id rather than a colour value and resolves it here through the
		// resources.
		textView.setTextColor(getContext().getResources().getColor(color));
	}

	/**
	 * 是否可点
	 * @param flag
	 */
	@Override
	public void setEnabled(boolean flag) {
		// The super call keeps the view's enabled flag for click handling; the rest of this method
		// only changes how the button looks.
		super.setEnabled(flag);
		if (flag) {
			setTextColor(ResourceUtils.getColorId("m4399_ope_bind_white"));
			setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_bind_button_now_bg"));
		} else {
			setTextColor(ResourceUtils.getColorId("m4399_ope_sure_ban_txt"));
			setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_sure_ban_bg"));
		}
	}

}
