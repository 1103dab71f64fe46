/*
 * Turns each coupon in the list into a list row, choosing its texts, colours and overlays from the
 * coupon's state. getView fills in the name, amount and minimum-spend text, then branches. A
 * delayed coupon that is not ready shows either a greyed condition text or a claim mask. Any other
 * coupon is checked against the current session's game key: it is drawn in normal colours when
 * available, otherwise greyed with a reason and sometimes a corner icon.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 优惠券列表适配器类。
 */
public class CouponAdapter extends CouponBaseAdapter {

	public CouponAdapter(Context context, List<Coupon> items) {
		this.mContext = context;
		this.items = items;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		// A fresh row is inflated on every call and contentView is ignored, so no earlier coupon's
		// visible icon or mask can leak into this row. That is why the code below only ever makes
		// those views visible, never hides them.
		View item = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId("m4399_ope_coupon_item"), null);
		TextView gameNameTv = (TextView) item.findViewById(ResourceUtils.getId("coupon_game_name"));
		TextView desTv = (TextView) item.findViewById(ResourceUtils.getId("coupon_des"));
		TextView useLimitTv = (TextView) item.findViewById(ResourceUtils.getId("coupon_limit"));
		TextView amoutTv = (TextView) item.findViewById(ResourceUtils.getId("coupon_amount"));
		TextView unitTv = (TextView) item.findViewById(ResourceUtils.getId("coupon_amount_unit"));
		ImageView iconIV = (ImageView) item.findViewById(ResourceUtils.getId("coupon_corner_icon"));

		Coupon coupon = items.get(position);
		gameNameTv.setText(coupon.getGameName());
		amoutTv.setText(coupon.getAmount() + "");
		useLimitTv.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_consumption_amount"), coupon.getLimit()));

		// The readiness check applies only to delayed coupons. Example: delay 3 and not ready
		// takes this branch, while delay 0 takes the else branch whatever isReady returns.
		if (coupon.getDelay() > 0 && !coupon.isReady()) { // 延时抵用券，未就绪
			useLimitTv.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_perfect_nickname_text")));
			useLimitTv.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_consumption_amount"), coupon.getLimit()));
			// A positive delay time greys the row and shows the coupon's condition text. Zero or
			// below keeps normal colours, shows the expiry date and reveals the claim mask.
			if (coupon.getDelayTime() > 0) {
				applyDisabledStyle(gameNameTv, desTv, amoutTv, useLimitTv, unitTv);
				// This runs after applyDisabledStyle so that this colour replaces the greyed
				// description colour.
				desTv.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_on_count")));
				desTv.setText(coupon.getConditionText());
			} else { // 显示领取遮罩
				desTv.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_valid_date"), coupon.getExpireDate()));
				RelativeLayout drawMaskRl = (RelativeLayout) item.findViewById(ResourceUtils.getId("coupon_get_mask"));
				drawMaskRl.setVisibility(View.VISIBLE);
			}
		} else {
			desTv.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_valid_date"), coupon.getExpireDate()));
			// The session's key is the receiver, so a null coupon key yields false rather than an
			// exception. SdkSession must already hold game info.
			boolean sameGame = SdkSession.getInstance().getGameInfo().getGameKey().equals(coupon.getGameKey());
			if (coupon.isAvailable()) { // 可用
				applyNormalStyle(gameNameTv, desTv, amoutTv, useLimitTv);
				desTv.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_valid_date"), coupon.getExpireDate()));
			} else { // 不可用：游戏不同、已过期或已锁定
				applyDisabledStyle(gameNameTv, desTv, amoutTv, useLimitTv, unitTv);

				// Reasons are tried in order: different game, expired, locked, delayed; the first
				// match wins. Example: an expired coupon from another game shows only the
				// game-difference text and no icon. If none match, the expiry text set above
				// stays.
				if (!sameGame) {
					desTv.setText(ResourceUtils.getString("m4399_ope_coupon_game_diff"));
				} else if (coupon.isExpired()) {
					desTv.setText(ResourceUtils.getString("m4399_ope_coupon_overdue"));
					iconIV.setVisibility(View.VISIBLE);
					iconIV.setImageResource(ResourceUtils.getDrawableId("m4399_ope_coupon_overdue"));
				} else if (coupon.isLocked()) {
					desTv.setText(ResourceUtils.getString("m4399_ope_coupon_item_tip_locked"));
					iconIV.setVisibility(View.VISIBLE);
					iconIV.setImageResource(ResourceUtils.getDrawableId("m4399_ope_coupon_lock"));
				} else if (coupon.getDelay() > 0) {
					desTv.setText(ResourceUtils.getString("m4399_ope_draw_coupon_has_empty"));
				}
			}
		}

		return item;
	}

	/**
	 * The unit label is left at its layout colour, which is enough because rows are never reused.
	 */
	private void applyNormalStyle(TextView gameNameTv, TextView desTv, TextView amoutTv, TextView limitTv) {
		gameNameTv.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_name")));
		desTv.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_des")));
		limitTv.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_des")));
		amoutTv.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_amount")));
	}

	/**
	 * The amount and its unit label share the same greyed colour.
	 */
	private void applyDisabledStyle(TextView gameNameTv, TextView desTv, TextView amoutTv, TextView limitTv, TextView unitTv) {
		gameNameTv.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_name_cannot_use")));
		desTv.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_des_cannot_use")));
		limitTv.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_limit_cannot_use")));
		amoutTv.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_amount_cannot_use")));
		unitTv.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_amount_cannot_use")));
	}

}
