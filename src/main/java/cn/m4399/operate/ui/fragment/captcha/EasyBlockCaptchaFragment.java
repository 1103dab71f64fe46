/*
 * Hosts a slider image captcha. The layout reports slides and refresh requests, CaptchaValidator
 * loads images and checks positions, and the results come back through the CaptchaView callbacks.
 * The captcha URL comes from the "fragment_url" argument and is reused for every reload. On
 * success the host activity is told to close through VerifyListener.
 */
package cn.m4399.operate.ui.fragment.captcha;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.control.auth.CaptchaValidator;
import cn.m4399.operate.control.auth.VerifyListener;
import cn.m4399.operate.ui.widget.captcha.CaptchaBitmaps;
import cn.m4399.operate.ui.widget.captcha.EasyBlockCaptchaLayout;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 展示图片验证码。
 */
public class EasyBlockCaptchaFragment extends Fragment
        implements CaptchaValidator.CaptchaView, EasyBlockCaptchaLayout.CaptchaListener {

    private EasyBlockCaptchaLayout captchaLayout;
    private VerifyListener host;

    private String mUrl;

    /**
     * Set by a user refresh and consumed by the next loaded captcha, which then starts the layout
     * countdown once.
     */
    private boolean pendingRefresh = false;
    private CaptchaValidator captchaPresenter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Needs arguments to be set; without them getArguments() is null and this line throws.
        mUrl = getArguments().getString("fragment_url");

        View root = inflater.inflate(
                ResourceUtils.getLayoutId("m4399_ope_block_captcha_fragment"), container, false);

        captchaLayout = (EasyBlockCaptchaLayout) root.findViewById(ResourceUtils.getId("block_captcha_layout"));
        captchaLayout.setListener(this);

        captchaPresenter = new CaptchaValidator(this);
        captchaLayout.startLoading();
        captchaLayout.showLoading();
        captchaPresenter.loadCaptcha(mUrl);

        return root;
    }

    @Override public void onAttach(Context context) {
        // The host activity must implement VerifyListener, or this cast throws ClassCastException
        // at attach.
        host = (VerifyListener) context;

        super.onAttach(context);
    }

    @Override public void onDestroyView() {
        // The presenter was created in onCreateView, so it is released together with the view.
        captchaPresenter.release();

        super.onDestroyView();
    }

    @Override public void onSlide(int pos) {
        // The loading state runs while the position is checked; the answer arrives in
        // onVerifySuccess or onVerifyError.
        captchaLayout.startLoading();
        captchaPresenter.checkSlide(pos);
    }

    @Override public void onRefresh(boolean byUser) {
        captchaLayout.startLoading();
        captchaLayout.showLoading();
        captchaPresenter.loadCaptcha(mUrl);

        // An automatic refresh (byUser false) reloads without arming the countdown.
        if (byUser) {
            pendingRefresh = true;
        }
    }

    @Override public void onVerifySuccess() {
        captchaLayout.stopLoading();
        host.onClose();
    }

    @Override public void onVerifyError(String error) {
        // Errors are told apart by comparing them with the localized network-error text, so error
        // must be non-null. A network error is toasted, stops loading and calls resetSeek(false);
        // any other error calls resetSeek(true).
        if (error.equals(ResourceUtils.getString("m4399_ope_verify_network_err_text"))) {
            ToastUtil.showToast(getContext(), error);
            captchaLayout.stopLoading();
            captchaLayout.resetSeek(false);
        } else {
            captchaLayout.resetSeek(true);
        }
    }

    @Override public void onCaptchaLoaded(CaptchaBitmaps captchaBitmaps) {
        captchaLayout.stopLoading();
        captchaLayout.showCaptcha(captchaBitmaps);
        if (pendingRefresh) {
            pendingRefresh = false;
            captchaLayout.startCountdown();
        }
    }

    @Override public void onLoadError(String message) {
        captchaLayout.stopLoading();
        captchaLayout.stopCountdown();

        // Only the network error is toasted; other load errors just stop loading and the
        // countdown.
        if (message.equals(ResourceUtils.getString("m4399_ope_verify_network_err_text"))) {
            ToastUtil.showToast(getContext(), message);
        }
    }
}
