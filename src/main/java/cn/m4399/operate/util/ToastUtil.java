/*
 * Shows a short toast, doing nothing for a null context or empty text.
 */
package cn.m4399.operate.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 提供吐司的工具方法
 */
public class ToastUtil {
    public static void showToast(Context context, String content) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(content)) {
            return;
        }
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }
}
