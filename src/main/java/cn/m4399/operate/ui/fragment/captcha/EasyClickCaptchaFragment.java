/*
 * Hosts a click-points image captcha. EasyClickCaptchaLayout collects the tapped points, and
 * ClickCaptchaValidator loads the image with its title and verifies the points. Results come back
 * through the ClickCaptchaView callbacks, and the URL from the "fragment_url" argument is reused
 * for each load. A wrong answer shows a failure state, and a Handler reloads the captcha 800 ms
 * later. On success the VerifyListener host is told to close.
 */
package cn.m4399.operate.ui.fragment.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.control.auth.ClickCaptchaValidator;
import cn.m4399.operate.control.auth.VerifyListener;
import cn.m4399.operate.ui.widget.captcha.EasyClickCaptchaLayout;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

/**
 * 点击验证码界面
 * <p/>
 * 用来显示一张点击验证图片
 */
public class EasyClickCaptchaFragment extends Fragment
        implements ClickCaptchaValidator.ClickCaptchaView, EasyClickCaptchaLayout.ClickCaptchaListener {

    private EasyClickCaptchaLayout captchaLayout;
    private VerifyListener host;

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();

    private String mUrl;

    private boolean pendingRefresh = false;
    private ClickCaptchaValidator clickPresenter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Needs arguments holding "fragment_url"; without them getArguments() is null and this
        // line throws.
        mUrl = getArguments().getString("fragment_url");

        View root = inflater.inflate(
                ResourceUtils.getLayoutId("m4399_ope_click_captcha_fragment"), container, false);

        captchaLayout = (EasyClickCaptchaLayout) root.findViewById(ResourceUtils.getId("click_captcha_layout"));
        captchaLayout.setListener(this);

        clickPresenter = new ClickCaptchaValidator(this);
        captchaLayout.startLoading();
        captchaLayout.showLoading();
        clickPresenter.loadCaptcha(mUrl);

        return root;
    }

    @Override public void onAttach(Context context) {
        // The host must implement VerifyListener, or this cast throws at attach.
        host = (VerifyListener) context;

        super.onAttach(context);
    }

    @Override public void onDestroyView() {
        clickPresenter.release();
        // Removing the pending reload stops refreshTask from touching the layout after its view is
        // destroyed.
        handler.removeCallbacks(refreshTask);

        super.onDestroyView();
    }

    @Override public void onPoints(List<Pair<Integer, Integer>> points) {
        captchaLayout.startLoading();
        // The points go to the presenter as given; for example, two taps give two (x, y) pairs to
        // verify.
        clickPresenter.verifyClick(points);
    }

    @Override public void onRefresh(boolean byUser) {
        captchaLayout.startLoading();
        captchaLayout.showLoading();
        clickPresenter.loadCaptcha(mUrl);

        // Only a user refresh arms the countdown; the automatic reload in refreshTask never sets
        // this flag.
        if (byUser) {
            pendingRefresh = true;
        }
    }

    @Override public void onVerifySuccess() {
        captchaLayout.stopLoading();
        host.onClose();
    }

    @Override public void onVerifyError(String error) {
        // A network error is toasted and keeps the current image. Any other error shows the
        // failure state and schedules a reload.
        if (error.equals(ResourceUtils.getString("m4399_ope_verify_network_err_text"))) {
            ToastUtil.showToast(getContext(), error);
            captchaLayout.stopLoading();
        } else {
            captchaLayout.showVerifyFailed();

            // Removing first keeps at most one reload pending, so two quick failures give a single
            // reload 800 ms after the second.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 800);
        }
    }

    @Override public void onCaptchaLoaded(Bitmap captchaBitmap, String title) {
        captchaLayout.stopLoading();
        captchaLayout.showCaptcha(captchaBitmap, title);
        if (pendingRefresh) {
            pendingRefresh = false;
            captchaLayout.startCountdown();
        }
    }

    @Override public void onLoadError(String message) {
        captchaLayout.stopLoading();
        captchaLayout.stopCountdown();

        if (message.equals(ResourceUtils.getString("m4399_ope_verify_network_err_text"))) {
            ToastUtil.showToast(getContext(), message);
        }
    }

    /**
     * Kept in a field so the same instance can be removed in onDestroyView. It reloads without
     * calling startLoading again.
     */
    private Runnable refreshTask = new Runnable() {
        @Override public void run() {
            captchaLayout.showLoading();
            clickPresenter.loadCaptcha(mUrl);
        }
    };
}
