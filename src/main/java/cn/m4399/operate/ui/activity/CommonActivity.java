/*
 * A generic host that shows one fragment built by FragmentFactory from the intent's extras and can
 * restrict how the user leaves. onCreate sets window flags and the theme from "fragment_type",
 * stops early if ExpiryChecker finishes the activity, and then commits the fragment. The
 * "is_ban_close" flag and a BackListener, which a fragment may install through setBackListener,
 * change how onKeyDown, dispatchTouchEvent and onTouchEvent treat back keys and touches.
 */
package cn.m4399.operate.ui.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.FragmentFactory;
import cn.m4399.operate.util.ExpiryChecker;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 通用Activity，仅对fragment做管理
 */
public class CommonActivity extends FragmentActivity{
    /**
     * Holds the fragment FragmentFactory builds for "fragment_type".
     */
    private int frameContainerId;
    /**
     * -1 means the extra was missing; it is passed unchanged to FragmentFactory.
     */
    private int fragmentType=-1;
    private boolean isBanClose=false;

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    private BackListener backListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getIntent().getExtras();
        fragmentType = mBundle.getInt("fragment_type", -1);
        // For type 6 the window lets touches outside it pass to the windows behind, while still
        // reporting them as ACTION_OUTSIDE. onTouchEvent forwards those to the BackListener.
        if (fragmentType==6) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        // The theme is applied before setContentView, so the layout is inflated with it.
        if (fragmentType==4){
            this.setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        }else {
            this.setTheme(ResourceUtils.getStyle("m4399ActivityTheme"));
        }

        // Returns before the layout or the fragment is created, so an expired activity shows
        // nothing.
        if (ExpiryChecker.finishIfExpired(this)) {
            return;
        }
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        frameContainerId = ResourceUtils.getId("frag_content");

        setContentView(ResourceUtils.getLayout("m4399_ope_common_activity"));

        isBanClose = mBundle.getBoolean("is_ban_close", false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fragment = FragmentFactory.create(fragmentType, mBundle);
        transaction.replace(frameContainerId, fragment);
        transaction.commitAllowingStateLoss();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The ban is checked first, so the listener is not notified while closing is banned.
        if (isBanClose && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // Once a listener is set, back is routed to it and consumed.
        if (backListener != null && keyCode == KeyEvent.KEYCODE_BACK) {
            backListener.onBackIntercepted();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect rect = new Rect();
        getWindow().getDecorView().getHitRect(rect);
        // While closing is banned, touches whose point falls outside the decor view's hit
        // rectangle are consumed and never reach the views.
        if (isBanClose && !rect.contains((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only reached for events no view consumed; an outside touch with no listener falls back
        // to default handling.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction() && backListener != null) {
            backListener.onBackIntercepted();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * 定制按返回键时的行为，比如，禁止或者回退
     */
    public interface BackListener{
        void onBackIntercepted();
    }





}
