package cn.m4399.common;

/**
 * Called once when an asynchronous operation ends.
 */
public interface BaseInitListener {
    /**
     * Read success from isSuccess(). The code's meaning depends on the operation.
     */
    void onResult(ActionResult result);
}
