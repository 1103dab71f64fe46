/*
 * The example game's host side of the SDK: onCreate builds the config, hands it to OperateCenter
 * and starts init, and the public methods are the buttons ExampleGameRun presses in turn (login,
 * showCurrentAccount, switchAccount, logout). Every SDK callback and every query ends in show(),
 * which prints a line and appends it to the one TextView. getShownText exposes that text, and the
 * run polls it until the init callback has written something.
 */
package cn.m4399.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;

/**
 * The example game: the host's part of starting the SDK. It shows and prints what init answers.
 */
public class GameActivity extends Activity {
    /**
     * ExampleGameRun registers this same key on its server before starting the activity, so the
     * two must stay equal for init to find the game.
     */
    public static final String GAME_KEY = "example-game-key";

    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before init is started, so show() always has a view to append to even if a
        // callback arrives early.
        resultView = new TextView(this);
        setContentView(resultView);

        OperateCenterConfig config = new OperateCenterConfig.Builder(this)
                .setGameKey(GAME_KEY)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setDebugEnabled(false)
                .setSupportExcess(true)
                .setPopLogoStyle(OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_ONE)
                .setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT)
                .build();
        // The config must be set before init, since ConfigLoader reads the game key from
        // OperateCenter's config when it posts.
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(this, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isSuc, User user) {
                // The first line shown; ExampleGameRun waits for the view to be non-empty before
                // it presses login.
                show("onInitFinished: isSuc=" + isSuc + ", uid=" + user.getUid()
                        + ", name=" + user.getName() + ", nick=" + user.getNick());
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isSuc, User user) {
                show("onSwitchUserAccountFinished: isSuc=" + isSuc + ", " + user);
            }

            @Override
            public void onUserAccountLogout(boolean isSuc, int stateCode) {
                show("onUserAccountLogout: isSuc=" + isSuc + ", code=" + stateCode);
            }
        });
    }

    /** The game's login button. */
    public void login() {
        // The result comes back through the listener from printResult, labelled "onLoginFinished".
        OperateCenter.getInstance().login(this, printResult("onLoginFinished"));
    }

    public void showCurrentAccount() {
        User user = OperateCenter.getInstance().getCurrentAccount();
        show("getCurrentAccount: uid=" + user.getUid() + ", name=" + user.getName()
                + ", isLogin=" + OperateCenter.getInstance().isLogin());
    }

    public void switchAccount() {
        OperateCenter.getInstance().switchAccount(this, printResult("switchAccount"));
    }

    public void logout() {
        OperateCenter.getInstance().logout();
        // isLogin is read straight after logout() returns, so this line shows the state logout
        // leaves at once, not a later callback.
        show("logout: isLogin=" + OperateCenter.getInstance().isLogin());
    }

    /**
     * One factory serves both login and switchAccount; the listeners differ only in the label that
     * starts each printed line.
     */
    private OperateCenter.OnLoginFinishedListener printResult(final String call) {
        return new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean isSuc, int stateCode, User user) {
                show(call + ": isSuc=" + isSuc + ", code=" + stateCode + ", uid=" + user.getUid()
                        + ", name=" + user.getName());
            }
        };
    }

    private void show(String line) {
        // Printed as well as shown, so a run without a screen still records each result.
        System.out.println("[example game] " + line);
        resultView.append(line + "\n");
    }

    public CharSequence getShownText() {
        return resultView.getText();
    }
}
