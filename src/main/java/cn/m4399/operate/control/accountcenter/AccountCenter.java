/*
 * Gives the game one object for its account actions: login and logout, phone binding, the quit
 * dialog, jumps into the game box app's forum, post and comment pages, and the cached account
 * list. The logged-in flag is static and shared by every instance. setLogin turns its changes into
 * messages for a handler on the main looper, which creates or destroys the floating ball view
 * there, whatever thread changed the state. Instance methods delegate to the helpers built in the
 * constructor and read game, user and device data from the SdkSession singleton. When the game box
 * app cannot take an intent, the navigation methods fall back to a dialog offering its download.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.api.AccountStore;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.ui.widget.PictureDialog;
import cn.m4399.operate.ui.widget.QuitAlertDialog;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

public class AccountCenter {
    /**
     * Shared by all instances; only setLogin writes it, and isLogin reports it.
     */
    private static boolean loggedIn = false;

    private SdkSession session;
    private LoginResultHandler loginHelper;
    private SmsApi bindHelper;
    private AccountStore accountCache;

    // 在主线程中创建或销毁悬浮球
    private static Handler handler = new Handler(Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {

                    // Message 0 creates the ball view and then runs the account guide on the
                    // session's activity, and message 1 destroys the ball view; other codes are
                    // ignored.
                    switch (message.what) {
                    case 0:
                        SdkSession.getInstance().getBallView().create();
                        AccountGuide.guide(SdkSession.getInstance().getActivity());
                        break;
                    case 1:
                        SdkSession.getInstance().getBallView().destroy();
                        break;
                    }
                    // Returning false lets the Handler's own handleMessage run afterwards, which
                    // does nothing for a plain Handler.
                    return false;
                }
            });

    /**
     * Each confirmQuit call sets this field and that dialog's buttons read it, so a later call
     * changes the listener an earlier dialog that is still open reports to.
     */
    private OperateCenter.OnQuitGameListener quitListener = null;

    public AccountCenter(Context context) {
        session = SdkSession.getInstance();
        loginHelper = new LoginResultHandler();
        bindHelper = new SmsApi();
        // The store is initialised with the caller's context here; removeCacheAccount uses this
        // reference, while getCacheAccounts asks AccountStore.getInstance() again.
        accountCache = AccountStore.getInstance().init(context);
    }

    public static boolean isLogin() {
        return loggedIn;
    }

    /**
     * Logging in posts message 0 on every call, even when already logged in, so the ball creation
     * and the guide run again each time. Logging out posts message 1 only on a change from true to
     * false, so calling setLogin(false) twice destroys the ball once.
     */
    public static void setLogin(boolean isLogin) {
        if (isLogin) {
            loggedIn = isLogin;
            handler.sendEmptyMessage(0);
        } else {
            if (isLogin != loggedIn) {
                handler.sendEmptyMessage(1);
            }
            // Assigned after the comparison, which needs the old value.
            loggedIn = isLogin;
        }
    }

    /**
     * Clears the session's user first, then drops the flag, which removes the ball only if the
     * flag was true.
     */
    public static void logout() {
        SdkSession.getInstance().logoutUser();
        setLogin(false);
    }

    public void login(Context context, OperateCenter.OnLoginFinishedListener listener) {
        loginHelper.login(context, listener);
    }

    public void logout(boolean autoLogin) {
        // Delegates with the first argument fixed at false; this method does not touch the static
        // flag itself.
        LoginStateManager.logout(false, autoLogin);
    }

    public void bindPhone(Context context, OperateCenter.OnPhoneBindResultListener listener) {
        bindHelper.bindPhone(context, listener);
    }

    public void checkBindPhoneState(OperateCenter.OnCheckPhoneBindStateListener listener) {
        bindHelper.checkBindPhoneState(listener);
    }

    /**
     * The negative button reports true to the listener, and the positive one dismisses the dialog
     * and reports false.
     */
    public void confirmQuit(Context context, OperateCenter.OnQuitGameListener listener) {
        quitListener = listener;

        CommonAlertDialog.Builder builder = new QuitAlertDialog.QuitDialogBuilder(
                context);
        builder.setNegativeButton(
                ResourceUtils.getString("m4399_ope_update_quit_game"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        quitListener.onQuitGame(true);
                    }
                }).setPositiveButton(
                ResourceUtils.getString("m4399_ope_stay_at_game"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        quitListener.onQuitGame(false);
                    }
                });
        builder.build().show();
    }

    public void showGameForum(Activity activity) {
        // A game without a forum gets a short toast, and no intent is built.
        if (!SdkSession.getInstance().getGameInfo().hasForum()) {
            Toast.makeText(activity,
                    ResourceUtils.getString("m4399_ope_gmae_have_no_forumn"),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");

        // The query runs before setPackage below, so any installed app that handles the action
        // counts; an empty list means none is installed, and the download dialog is shown instead.
        List<ResolveInfo> list = activity.getPackageManager()
                .queryIntentActivities(intent,
                        PackageManager.GET_RESOLVED_FILTER);
        // GameBox not found.
        if (list.size() == 0) {
            promptGameBoxDownload(activity);
            return;
        }

        SdkSession session = SdkSession.getInstance();
        // The intent carries the user's token, so only the game box app may take it.
        intent.setPackage("com.m4399.gamecenter");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The forum and game ids are stored as strings and are parsed with toInt, passing 0 as the
        // default.
        intent.putExtra("forums_id",
                StringUtils.toInt(session.getGameInfo().getForumsId(), 0));
        intent.putExtra("game_id", StringUtils.toInt(session.getGameInfo().getGameId(), 0));
        intent.putExtra("client_id", session.getGameInfo().getClientId());
        intent.putExtra("uid", session.getUserInfo().getUid());
        intent.putExtra("access_token", session.getUserInfo().getAccessToken());
        intent.putExtra("device_id", SdkSession.getInstance().getDeviceInfo()
                .getId());
        activity.startActivity(intent);
    }

    /**
     * Shows the download offer and, on confirm, opens CustomWebActivity on the session's game box
     * URL; cancelling or dismissing does nothing.
     */
    private void promptGameBoxDownload(final Activity activity) {
        PictureDialog.showCustomPictureDialog(activity,
                ResourceUtils.getString("m4399_ope_pop_title_download_gbox"), true,
                ResourceUtils.getDrawableId("m4399_ope_dialog_without_gamebox"),
                ResourceUtils.getString("m4399_ope_pop_quit_without_gamebox_msg"),
                ResourceUtils.getString("m4399_ope_to_download"),
                ResourceUtils.getString("m4399_ope_cancel"),
                new PictureDialog.ConfirmCallback() {
                    @Override
                    public void onResult(boolean downGameBox) {
                        if (downGameBox) {
                            // The application context is used instead of the activity, which is
                            // why the intent below needs FLAG_ACTIVITY_NEW_TASK: Android requires
                            // it when an activity is started from a non-activity context.
                            Context context = OperateCenter.getInstance()
                                    .getConfig().getAppContext();
                            Intent intent = new Intent(context,
                                    CustomWebActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(
                                    "custom.web.url",
                                    SdkSession.getInstance()
                                            .getGameBoxUrl());
                            context.startActivity(intent);
                        }
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
    }

    /**
     * Tries three routes in order: the router action straight to the post, then the game box app's
     * forum details screen with the user's credentials, then the download dialog. For example,
     * postId 42 with the router available opens gamehub/post_detail with post id 42 and the parsed
     * forum id.
     */
    public void showGameCircleDetail(Activity activity, int postId) {
        if (!SdkSession.getInstance().getGameInfo().hasForum()) {
            Toast.makeText(activity,
                    ResourceUtils.getString("m4399_ope_gmae_have_no_forumn"),
                    Toast.LENGTH_SHORT).show();
        } else if (AccountNavigator
                .isActionAvailable("com.m4399.gamecenter.action.ROUTER")) {
            // The router intent carries only the route and the ids, with no user token and no
            // package restriction.
            Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("routerUrl", "gamehub/post_detail");
            intent.putExtra("intent.extra.gamehub.post.id", postId);
            intent.putExtra(
                    "intent.extra.gamehub.forums.id",
                    StringUtils.toInt(SdkSession.getInstance().getGameInfo()
                            .getForumsId(), 0));
            activity.startActivity(intent);
        } else if (AccountNavigator
                .isActionAvailable("com.m4399.gamecenter.action.FORUMS_DETAILS")) {
            // Carries the same extras that showGameForum builds, so both screens receive identical
            // forum, game and user data.
            Intent intent = new Intent(
                    "com.m4399.gamecenter.action.FORUMS_DETAILS");
            intent.setPackage("com.m4399.gamecenter");
            SdkSession session = SdkSession.getInstance();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("forums_id",
                    StringUtils.toInt(session.getGameInfo().getForumsId(), 0));
            intent.putExtra("game_id",
                    StringUtils.toInt(session.getGameInfo().getGameId(), 0));
            intent.putExtra("client_id", session.getGameInfo().getClientId());
            intent.putExtra("uid", session.getUserInfo().getUid());
            intent.putExtra("access_token", session.getUserInfo()
                    .getAccessToken());
            intent.putExtra("device_id", SdkSession.getInstance()
                    .getDeviceInfo().getId());
            activity.startActivity(intent);
        } else {
            promptGameBoxDownload(activity);
        }
    }

    public void showGameCommentArea(Activity activity) {
        // A game id that parses to zero or less, including the default 0 passed to toInt, stops
        // here with a toast and no navigation.
        int gameId = StringUtils.toInt(SdkSession.getInstance().getGameInfo()
                .getGameId(), 0);
        if (gameId <= 0) {
            Toast.makeText(activity,
                    ResourceUtils.getString("m4399_ope_empty_no_inited"),
                    Toast.LENGTH_SHORT).show();
        } else if (AccountNavigator
                .isActionAvailable("com.m4399.gamecenter.action.ROUTER")) {
            // Only the router action is tried here; unlike showGameCircleDetail there is no forum
            // details fallback, so without the router the download dialog appears.
            Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
            intent.putExtra("routerUrl", "gamedetail/activity");
            intent.putExtra("intent.extra.game.name", SdkSession.getInstance()
                    .getGameInfo().getGameName());
            intent.putExtra("intent.extra.game.id", gameId);
            intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } else {
            promptGameBoxDownload(activity);
        }
    }

    public void setServer(String serverName) {
        // Writes into the current session's user info, so it applies to whichever user is logged
        // in at call time.
        session.getUserInfo().setServer(serverName);
    }

    public boolean removeCacheAccount(String uid) {
        return accountCache.removeAccount(uid);
    }

    public String[] getCacheAccounts() {
        return AccountStore.getInstance().getAccounts();
    }

    public User getCurrentAccount() {
        // Returns the result of toUserSnapshot, not the session's UserInfo object itself.
        return session.getUserInfo().toUserSnapshot();
    }
}
