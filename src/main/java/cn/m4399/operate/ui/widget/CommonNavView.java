/*
 * Builds a title bar with a left area, usually a back arrow and text, and a right side that shows
 * either a text container or a button. Taps on either right-side view reach the same onRightClick.
 * Left taps reach onLeftClick unless logo mode has been turned on. With no listener set, every tap
 * is ignored.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Nav View TitleView
 */
public class CommonNavView extends RelativeLayout {
    private TextView leftTextView;
    private TextView rightTextView;

    private ImageView logoImage;
    private Button rightButton;
    private ImageView backImage;
    private LinearLayout leftContainer;
    private LinearLayout rightContainer;

    private NavListener navListener;
    
    /**
     * Set only by showLogoMode; once it is true, taps on the left area no longer reach the
     * listener.
     */
    private boolean backHidden = false;

    public CommonNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        //载入View
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_common_nav_bar"), this);

        leftContainer = (LinearLayout) view.findViewById(ResourceUtils.getId("nav_left"));
        rightContainer = (LinearLayout) view.findViewById(ResourceUtils.getId("nav_right"));

        leftTextView = (TextView) view.findViewById(ResourceUtils.getId("nav_left_tv"));
        rightTextView = (TextView) view.findViewById(ResourceUtils.getId("nav_right_tv"));
        rightButton = (Button) view.findViewById(ResourceUtils.getId("nav_right_btn"));
        logoImage = (ImageView) view.findViewById(ResourceUtils.getId("nav_logo_img"));
        backImage = (ImageView) view.findViewById(ResourceUtils.getId("nav_back_img"));

        bindListeners();
    }

    private void bindListeners() {
        leftContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // hideBack hides the arrow but leaves backHidden false, so the left area still
                // reports taps afterwards.
                if (navListener != null && !backHidden) {
                    navListener.onLeftClick();
                }
            }
        });

        // The right container and the right button share one callback, so the listener cannot tell
        // which of them was tapped.
        rightContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navListener != null) {
                    navListener.onRightClick();
                }
            }
        });

        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navListener != null) {
                    navListener.onRightClick();
                }
            }
        });
    }

    public void setINavListener(NavListener listener) {
        navListener = listener;
    }

    /**
     * LOGO 模块
     */
    public void showLogoMode() {
        logoImage.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        // No call here turns logo mode off, so left taps stay blocked for the life of the view.
        backHidden = true;
    }


    /**
     * 左侧文字
     */
    public void setLeftText(String text) {
        leftTextView.setText(text);
    }

    /**
     * Switches the right side from the text container to the button; no call here switches it
     * back.
     */
    public void setRightButton(String text) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(text);
        rightContainer.setVisibility(View.GONE);
    }

    /**
     * 隐藏左侧返回按钮
     */
    public void hideBack() {
        backImage.setVisibility(View.GONE);
    }

    public interface NavListener {
        void onLeftClick();
        void onRightClick();
    }
}
