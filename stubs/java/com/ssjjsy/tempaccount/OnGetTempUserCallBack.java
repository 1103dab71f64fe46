// Stand-in for com.ssjjsy.tempaccount.OnGetTempUserCallBack, the guest-account library's callback
// (outside code, served by no registry).
package com.ssjjsy.tempaccount;

public interface OnGetTempUserCallBack {
    void onSucceed(TempUser user);

    void onFailed(int errorCode, String message);

    void onCancel();
}
