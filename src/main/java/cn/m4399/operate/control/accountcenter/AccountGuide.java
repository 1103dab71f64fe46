package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.activity.CommonActivity;

/**
 * 帐号引导：绑定身份证或激活之后的下一步页面
 */
public class AccountGuide {

    /**
     * After a sign-in, the first step the user has not been through: real-name binding (its own
     * defaults: activation follows, "switch account" instead of cancel), activation, the VIP notice
     * (once a session). The floating ball waits for all of them.
     */
    public static void guide(Activity activity) {
        UserInfo user = SdkSession.getInstance().getUserInfo();
        // With no activity, no guide page opens.
        if (activity == null) {
            return;
        }
        // At most one page opens per call, tried in this order.
        if (!user.isIdChecked()) {
            open(activity, 1, true);
        } else if (!user.isActivated()) {
            showActivation(activity);
        } else if (user.getVipState() == 2 && !SdkSession.getInstance().isVipGuideShown()) {
            showVipGuide(activity);
        }
    }

    /**
     * 激活码页面。The game is gated by activation, so the page closes only once activated.
     */
    public static void showActivation(Activity activity) {
        open(activity, 2, true);
    }

    /**
     * VIP 提示页面
     */
    public static void showVipGuide(Activity activity) {
        open(activity, 7, false);
    }

    /**
     * fragment_type chooses the page through FragmentFactory. is_ban_close is read by
     * CommonActivity.
     */
    private static void open(Activity activity, int fragmentType, boolean banClose) {
        Intent intent = new Intent(activity, CommonActivity.class);
        intent.putExtra("fragment_type", fragmentType);
        intent.putExtra("is_ban_close", banClose);
        activity.startActivity(intent);
    }
}
