/*
 * Receives login error text; AccountJsHandler passes the same description to both methods.
 */
package cn.m4399.operate.control.accountcenter;

public interface AccountErrorListener {
    public void onLoginFailed(String errorDescription);
    public void onLoginMessage(String msg);
}
