package cn.m4399.operate.api;

import android.util.SparseArray;

/**
 * Text for the result codes the SDK hands to the game's listeners.
 */
public class StatusMessages {
    /**
     * Keyed by result code. -153 is also the code init reports when OperateCenterConfig is
     * missing.
     */
    public static final SparseArray<String> messages = new SparseArray<String>();

    static {
        messages.put(16, "登录成功");
        messages.put(17, "登录失败");
        messages.put(18, "用户取消登录");
        messages.put(21, "SDK尚未初始化完成");
        messages.put(-4, "SDK进程被杀");
        messages.put(-153, "SDK未初始化或进程被杀");
    }
}
