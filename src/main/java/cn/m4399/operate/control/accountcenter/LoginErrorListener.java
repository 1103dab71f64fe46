package cn.m4399.operate.control.accountcenter;

/**
 * Told by LoginUrlHandler when the login page answers with an error and its description.
 */
public interface LoginErrorListener {
    /**
     * message is the description taken from the login page's error answer.
     */
    void onLoginFailed(String message);
}
