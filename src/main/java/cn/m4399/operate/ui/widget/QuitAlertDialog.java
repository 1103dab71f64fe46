/*
 * A quit confirmation dialog that adds three shortcut entries (circle, gift and strategy), each
 * backed by an action and a URL from the session's game info. onCreate() finds the entries, hides
 * any entry whose action and URL are both empty, and sends their clicks to onClick(). A click
 * reports an event id and then calls openTarget(). openTarget() opens a box action through
 * WebFragmentLauncher when AccountNavigator recognises one, and otherwise opens the URL in
 * CustomWebActivity. QuitDialogBuilder sets the quit layout and makes the builder produce this
 * dialog type.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.EventReporter;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.ui.fragment.WebFragmentLauncher;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class QuitAlertDialog extends CommonAlertDialog implements View.OnClickListener {
    private View giftView;
    private View circleView;
    private View strategyView;

    public QuitAlertDialog(Context context, CommonAlertDialog.Params params) {
        super(context, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        circleView = findViewById(ResourceUtils.getId("circle_view"));
        giftView = findViewById(ResourceUtils.getId("gift_view"));
        strategyView = findViewById(ResourceUtils.getId("strategy_view"));

        // Game info is read here for visibility and read again at click time, so a click uses the
        // values that are current then.
        hideIfEmpty(circleView, SdkSession.getInstance().getGameInfo().getCircleAction(),
                SdkSession.getInstance().getGameInfo().getCircleUrl());
        hideIfEmpty(giftView, SdkSession.getInstance().getGameInfo().getGiftAction(),
                SdkSession.getInstance().getGameInfo().getGiftUrl());
        hideIfEmpty(strategyView, SdkSession.getInstance().getGameInfo().getStrategyAction(),
                SdkSession.getInstance().getGameInfo().getStrategyUrl());

        circleView.setOnClickListener(this);
        giftView.setOnClickListener(this);
        strategyView.setOnClickListener(this);
    }

    /**
     * An entry stays visible when either value is present; a hidden entry keeps its listener but
     * cannot be tapped.
     */
    private void hideIfEmpty(View view, String action, String url) {
        if (TextUtils.isEmpty(action) && TextUtils.isEmpty(url)) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // IDs are resolved at runtime via ResourceUtils, so an if-chain is used instead of a switch.
        if (v.getId() == ResourceUtils.getId("circle_view")) {
            EventReporter.reportEvent(30);
            openTarget(SdkSession.getInstance().getGameInfo().getCircleAction(),
                    SdkSession.getInstance().getGameInfo().getCircleUrl(),
                    ResourceUtils.getString("m4399_ope_index_game_circle"));
        } else if (v.getId() == ResourceUtils.getId("gift_view")) {
            EventReporter.reportEvent(32);
            // The no-gift toast shows only for a box action that contains GAME_DETAILS, and the
            // target is still opened afterwards.
            showNoGiftToast(SdkSession.getInstance().getGameInfo().getGiftAction());
            openTarget(SdkSession.getInstance().getGameInfo().getGiftAction(),
                    SdkSession.getInstance().getGameInfo().getGiftUrl(),
                    ResourceUtils.getString("m4399_ope_index_gift"));
        } else if (v.getId() == ResourceUtils.getId("strategy_view")) {
            EventReporter.reportEvent(31);
            openTarget(SdkSession.getInstance().getGameInfo().getStrategyAction(),
                    SdkSession.getInstance().getGameInfo().getStrategyUrl(),
                    ResourceUtils.getString("m4399_ope_index_strategy"));
        }
    }

    private void showNoGiftToast(String action) {
        if (AccountNavigator.isBoxAction(action)) {
            if (action.contains("GAME_DETAILS")) {
                ToastUtil.showToast(getContext(), ResourceUtils.getString("m4399_ope_no_gift"));
            }
        }
    }

    private void openTarget(String action, String url, String title) {
        // A box action takes priority over the URL; the URL is used only when AccountNavigator
        // does not accept the action.
        if (AccountNavigator.isBoxAction(action)) {
            new WebFragmentLauncher.Builder(params.context).setBoxAction(action).build();
        } else {
            openWebPage(url, title);
        }
    }

    private void openWebPage(String url, String title) {
        // An entry that has no URL and no recognised box action ends here with the empty-URL
        // toast.
        if (TextUtils.isEmpty(url)) {
            ToastUtil.showToast(params.context, ResourceUtils.getString("m4399_ope_null_url"));
            return;
        }

        // The activity is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK
        // because it is not an activity.
        Context context = OperateCenter.getInstance().getConfig().getAppContext();
        Intent intent = new Intent(context, CustomWebActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("custom.web.url", url);
        intent.putExtra("custom.web.title", title);

        context.startActivity(intent);
    }

    /**
     * Its constructor switches params to the quit layout. createDialog() is overridden to return a
     * QuitAlertDialog built from the same params, and createQuitDialog() is the protected hook
     * that builds it.
     */
    public static class QuitDialogBuilder extends CommonAlertDialog.Builder {

        public QuitDialogBuilder(Context context) {
            super(context);
            params.layoutRes = ResourceUtils.getLayoutId("m4399_ope_quit_alert_dialog");
        }

        @Override
        protected CommonAlertDialog createDialog() {
            return createQuitDialog();
        }

        protected QuitAlertDialog createQuitDialog() {
            return new QuitAlertDialog(params.context, params);
        }
    }
}
