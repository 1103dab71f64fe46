/*
 * Opens CommonActivity on page 4 from the given activity. is_ban_close is not set, unlike the bind
 * and activation screens.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.ui.activity.CommonActivity;

/**
 * 打开个人资料页面
 */
public class PerfectInfoLauncher {

    public static void openPerfectInfo(Activity activity) {
        Intent intent = new Intent(activity, CommonActivity.class);
        // 4: PerfectInfoFragment
        intent.putExtra("fragment_type", 4);
        activity.startActivity(intent);
    }
}
