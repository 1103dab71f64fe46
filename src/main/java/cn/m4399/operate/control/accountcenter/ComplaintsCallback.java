package cn.m4399.operate.control.accountcenter;

/**
 * Told by ComplaintsJSHandler when the complaint page reports a committed complaint.
 */
public interface ComplaintsCallback {
    /**
     * Called once the complaint page reports a commit. No details are passed.
     */
    void onCommitSuccess();
}
