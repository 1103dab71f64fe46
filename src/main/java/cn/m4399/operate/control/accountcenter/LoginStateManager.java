package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.OperateCenter;

/**
 * Ends the signed-in state: the user info is cleared (a backup stays for restoreState), the SDK
 * reports not logged in and the floating ball goes.
 */
public class LoginStateManager {

    /**
     * @param notifyGame whether the game hears of it through onUserAccountLogout
     * @param autoLogin  true when a new login follows at once (account switch)
     */
    public static void logout(boolean notifyGame, boolean autoLogin) {
        AccountCenter.logout();
        OperateCenter.OnInitGloabListener listener = OperateCenter.getInstance().getOnInitGloabListener();
        // The logout happens either way. The game hears of it only when notifyGame is true and it
        // has set a global listener.
        if (notifyGame && listener != null) {
            listener.onUserAccountLogout(true, 0);
        }
    }
}
