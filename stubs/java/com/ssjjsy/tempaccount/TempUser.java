// Stand-in for com.ssjjsy.tempaccount.TempUser, the guest-account library's user (outside code,
// served by no registry). Only the members the SDK calls.
package com.ssjjsy.tempaccount;

public class TempUser {
    private final String suid;
    private final String cpUid;

    public TempUser(String suid, String cpUid) {
        this.suid = suid;
        this.cpUid = cpUid;
    }

    public String getSuid() {
        return suid;
    }

    public String getCpUid() {
        return cpUid;
    }
}
