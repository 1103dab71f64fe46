package cn.m4399.operate.control.auth;

/**
 * Implemented by the screen hosting a login security check: loading shown/hidden, check passed.
 */
public interface VerifyListener {
    void onShow();

    void onHide();

    void onClose();
}
