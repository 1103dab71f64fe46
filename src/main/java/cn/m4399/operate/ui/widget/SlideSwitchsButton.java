/*
 * A two-state switch drawn as a background image with a ball on top. initView reads the open
 * background's size and the ball's width to work out the slide distance, places the ball at the
 * right end and starts in the on state. onTouch turns a tap, or a swipe in the valid direction,
 * into one slide animation. When that animation ends, the background is swapped and the listener
 * receives the new state.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 滑动按钮组件， 用于打开/关闭
 */
public class SlideSwitchsButton extends ViewGroup implements View.OnTouchListener {

	/**
	 * 按钮状态： 打开/关闭
	 */
	private boolean isOn = true;

	ImageView slideBall = null;

	/**
	 * The x position at the last touch-down, compared with later move and up positions to tell a
	 * tap from a slide.
	 */
	private float downX;

	/**
	 * 背景图
	 */
	private float bgWidth = 0F;
	private float bgHeight = 0F;
	/**
	 * 滑块
	 */
	private float ballWidth = 0F;
	/**
	 * 滑动距离： 背景宽度 - 滑块宽度
	 */
	private float slideDistance;
	/**
	 * 是否滑动
	 */
	private boolean moved = false;

	public interface OnSwitchChangedListener {
		void onChanged(boolean isOpen);
	}

	private OnSwitchChangedListener listener = null;

	public SlideSwitchsButton(Context context) {
		super(context);
	}

	public SlideSwitchsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public void initView() {
		int openID = ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_open");
		Bitmap openBitmap = BitmapFactory.decodeResource(getResources(), openID);
		bgWidth = openBitmap.getWidth();
		bgHeight = openBitmap.getHeight();

		int ballId = ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_slide_boll");
		Bitmap ballBitmap = BitmapFactory.decodeResource(getResources(), ballId);
		ballWidth = ballBitmap.getWidth();

		// Example: a background 100 px wide with a 40 px ball gives a slideDistance of 60, which
		// is the ball's left edge in the on position.
		slideDistance = bgWidth - ballWidth;

		// 初始化滑块
		slideBall = new ImageView(getContext());
		slideBall.setBackgroundResource(ballId);
		// The ball is placed by hand because onLayout does nothing. It is square, sized by its
		// width, and sits 1 px below the top.
		slideBall.layout((int) (slideDistance), 1, (int) (ballWidth + slideDistance), 1 + (int) ballWidth);
		isOn = true;
		setBackgroundResource(openID);
		addView(slideBall);
		slideBall.setVisibility(View.VISIBLE);

		setOnTouchListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The view is sized to the background bitmap whatever the parent's measure specs ask for.
		setMeasuredDimension((int) bgWidth, (int) bgHeight);
	}

	/**
	 * 按钮动作， 可能为：单击、滑动
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			/**
			 * 手指按下
			 */
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			/**
			 * 手指弹起： 单击动作 单击时（没有滑动过）
			 */
			if (!moved && Math.abs(event.getX()-downX) < 5.5) {
				startSlideAnimation();
			}
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			/**
			 * 手指滑动
			 */
			if (isSlideValid(downX, event.getX()) && !moved) {
				startSlideAnimation();
				moved = true;
			}
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * 判断手指滑动是否有效
	 * @param downX 按下时的坐标
	 * @param moveX 手指滑动至的坐标
	 * @return 滑动方向与当前状态相符时返回true
	 */
	private boolean isSlideValid(float downX, float moveX) {
		float diff = downX - moveX;
		// Example: when on, moving from x=50 to x=40 gives a diff of 10, which is valid. The same
		// move while off is ignored.
		if ((diff > 0) && isOn) {
			// 左滑动 ... 状态为开的滑块向左滑动
			return true;
		} else if (diff < 0 && !isOn) {
			// 右滑动 ... 状态为关的滑块向右滑动
			return true;
		} else {
			return false;
		}
	}

	public void setOnChangedListener(OnSwitchChangedListener listener) {
		this.listener = listener;
	}

	private void startSlideAnimation() {
		Animation animation = null;
		if (isOn) {
			// 左滑动
			animation = new TranslateAnimation(0, -this.slideDistance, 0, 0);
		} else {
			// 右滑动
			animation = new TranslateAnimation(-slideDistance, 0, 0, 0);
		}

		animation.setDuration(220);
		// 加入减速效果
		animation.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
		animation.setFillAfter(true);
		// The state is flipped here, before the animation ends, so the end callback draws and
		// reports the new state.
		isOn = !isOn;

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// 修改背景
				updateBackground();
				// 调用监听器， 报告状态改变
				listener.onChanged(isOn);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		slideBall.setAnimation(animation);
	}

	private void updateBackground() {
		if (isOn) {
			setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_open"));
		} else {
			setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_usercenter_popwindow_close"));
		}
	}
	
	

}
