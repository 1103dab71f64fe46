/*
 * Starts LoginActivity with the main and backup login URLs and keeps the game's listener in a
 * static field until a result comes back. Results reach notifyLoginResult from any thread and are
 * handled on the main thread. There, a login that still needs a check opens CaptchaActivity and
 * reports nothing yet. Otherwise a success saves the user, records the account and marks the
 * session logged in, and the listener is called once and cleared.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.api.AccountStore;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.activity.CaptchaActivity;
import cn.m4399.operate.ui.activity.LoginActivity;

/**
 * Starts the login screen and brings its result to the game's listener. A login that needs a
 * security check (validate type set by LoginUrlHandler) goes to CaptchaActivity first; passing the
 * check reports it again.
 */
public class LoginResultHandler {
    /**
     * Bound to the main looper, so posted results run on the UI thread whichever thread called.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static, so a result reaches the listener without a reference to this object. A new login
     * call replaces it.
     */
    private static OperateCenter.OnLoginFinishedListener listener;

    public void login(Context context, OperateCenter.OnLoginFinishedListener l) {
        listener = l;
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("login_url", ApiUrls.oauthLoginUrl);
        intent.putExtra("backup_url", ApiUrls.oauthLoginBackupUrl);
        // Starting an activity from a non-activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * May be called from the page's script thread; the result is handled on the main thread.
     */
    public static void notifyLoginResult(final boolean success, final int code, final UserInfo userInfo,
                                         final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(success, code, userInfo, context);
            }
        });
    }

    private static void deliver(boolean success, int code, UserInfo userInfo, Context context) {
        // A pending check comes before reporting. Its type is reset to -1 before the captcha
        // screen starts, so the report that follows the check goes through to the listener.
        if (success && userInfo.getLoginValidateType() != -1) {
            Activity game = SdkSession.getInstance().getActivity();
            // Prefers the game's activity so the captcha opens in its task, and falls back to the
            // given context with FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent(game != null ? game : context, CaptchaActivity.class);
            intent.putExtra("fragment_type", userInfo.getLoginValidateType());
            intent.putExtra("fragment_url", userInfo.getLoginValidateUrl());
            userInfo.setLoginValidateType(-1);
            if (game == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            (game != null ? game : context).startActivity(intent);
            return;
        }
        if (success) {
            userInfo.save();
            AccountStore.getInstance().addAccount(userInfo.getUid());
            AccountCenter.setLogin(true);
        }
        // The listener is taken and cleared before it is called, so a second deliver for the same
        // login reaches no one.
        OperateCenter.OnLoginFinishedListener l = listener;
        listener = null;
        if (l != null) {
            // A failure hands over an empty User rather than null.
            l.onLoginFinished(success, code, success ? userInfo.toUserSnapshot() : new User());
        }
    }
}
