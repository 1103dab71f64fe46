package cn.m4399.common.permission;

/**
 * The answer to a runtime permission request.
 */
public interface PermissionCallback {
    /**
     * PermissionHelper answers each request with at most one of onGranted and onDenied.
     */
    void onGranted();

    void onDenied();

    /**
     * Called when the rationale for the permission should be shown; nothing by default.
     */
    default void onRationale() {
    }
}
