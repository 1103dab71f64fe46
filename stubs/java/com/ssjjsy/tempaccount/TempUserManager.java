// Stand-in for com.ssjjsy.tempaccount.TempUserManager, the guest-account library (outside code,
// served by no registry). The guest-account service is not present here, so a request fails.
package com.ssjjsy.tempaccount;

import android.content.Context;

public class TempUserManager {
    private static String gameKey;
    private static boolean debug;

    public static void setGameKey(String key) {
        gameKey = key;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void getTempUser(Context context, long timeoutMillis, OnGetTempUserCallBack callBack) {
        callBack.onFailed(-1, "guest account service not available (game key " + gameKey + ")");
    }
}
