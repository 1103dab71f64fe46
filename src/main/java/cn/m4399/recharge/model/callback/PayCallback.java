package cn.m4399.recharge.model.callback;

/**
 * What a pay page reports: an address to follow up, a result code with its text, or that the user
 * left the page.
 */
public interface PayCallback {
    /**
     * An address the page reports, for the payment to act on.
     */
    void onUrl(String url);

    void onResult(int code, String message);

    void onLeave();
}
