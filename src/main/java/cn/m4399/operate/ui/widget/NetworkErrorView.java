/*
 * A full-area error placeholder with an image, a message and a check button, switched between
 * three states. Each show method makes the view visible and sets the image, the text and the
 * button's visibility together. The no-network and proxy-error states show the button; the timeout
 * state hides it and uses the same server-error image as the proxy-error state. No method here
 * hides the whole view again.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class NetworkErrorView extends LinearLayout {

    private ImageView bkImage;
    private TextView infoText;
    private Button checkBtn;

    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_view_network_error"), this);
        bkImage = view.findViewById(ResourceUtils.getId("check_network_bkimg"));
        infoText = view.findViewById(ResourceUtils.getId("check_network_info"));
        checkBtn = view.findViewById(ResourceUtils.getId("check_network_btn"));
    }

    /**
     * One listener serves the button in both states that show it, and it is kept when the state
     * changes.
     */
    public void setCheckBtnListener(OnClickListener clickListener) {
        checkBtn.setOnClickListener(clickListener);
    }

    public void showNoNetwork() {
        setVisibility(VISIBLE);
        bkImage.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_png_no_network"));
        checkBtn.setVisibility(VISIBLE);
        infoText.setText(ResourceUtils.getString("m4399_ope_network_no_network"));
    }

    public void showTimeout() {
        setVisibility(VISIBLE);
        bkImage.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_png_request_server_error"));
        // The button is hidden for a timeout, so that state offers no check action.
        checkBtn.setVisibility(GONE);
        infoText.setText(ResourceUtils.getString("m4399_ope_network_view_timeout"));
    }

    public void showProxyError() {
        setVisibility(VISIBLE);
        bkImage.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_png_request_server_error"));
        checkBtn.setVisibility(VISIBLE);
        infoText.setText(ResourceUtils.getString("m4399_ope_network_view_proxy_exception"));
    }
}
