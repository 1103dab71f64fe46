/*
 * Shows a picture verification code, with a spinner while the picture loads. requestPicCode()
 * enters the loading state and asks the SmsApi for a bitmap. When the callback arrives, it leaves
 * the loading state and either shows the bitmap or shows the message in a toast. The view is
 * disabled while loading and enabled again by either outcome.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.m4399.operate.control.accountcenter.SmsApi;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class PicCodeView extends RelativeLayout {

    private ProgressBar mProgressBar;
    private ImageView codeImage;

    public PicCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_pic_code_loading"), this);
        mProgressBar = view.findViewById(ResourceUtils.getId("phone_bind_loading"));
        codeImage = view.findViewById(ResourceUtils.getId("phone_bind_pic_code_img"));
    }

    public void showLoading() {
        setEnabled(false);
        mProgressBar.setVisibility(VISIBLE);
        codeImage.setVisibility(GONE);
    }

    /**
     * Hides only the spinner; the image stays hidden until setBitmap() shows it, so after a
     * failure the area shows neither.
     */
    public void hideLoading() {
        setEnabled(true);
        mProgressBar.setVisibility(GONE);
    }

    /**
     * Also enables the view, so calling it without hideLoading() leaves the view usable, although
     * the spinner stays visible.
     */
    public void setBitmap(Bitmap bitmap) {
        setEnabled(true);
        codeImage.setImageBitmap(bitmap);
        codeImage.setVisibility(VISIBLE);
    }

    /**
     * On failure the spinner stops and the view is enabled again, so a tap asks for a new picture;
     * a toast tells why.
     */
    public void requestPicCode(SmsApi api) {
        showLoading();
        api.fetchPicCode(new SmsApi.PicCodeCallback() {
            @Override
            public void onResult(boolean result, Bitmap bitmap, String msg) {
                // Skips the update when the view no longer has a context.
                if (getContext() == null) {
                    return;
                }
                if (result) {
                    hideLoading();
                    setBitmap(bitmap);
                } else {
                    hideLoading();
                    ToastUtil.showToast(getContext(), msg);
                }
            }
        });
    }
}
