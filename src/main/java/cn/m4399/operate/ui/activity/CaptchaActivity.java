/*
 * Hosts a captcha step during login, then either completes the login or sends the player back to
 * the login screen. onCreate picks a fragment from the "fragment_type" extra, passing
 * "fragment_url" to the block and click captchas, and wires the nav bar's right button to
 * LogoutRequester. The presenter reports back through the LogoutView callbacks, which show or hide
 * a progress dialog and open LoginActivity once logout succeeds. onClose, from VerifyListener,
 * reports a successful login. Back presses are ignored, leaving logout and a passed verification
 * as the ways this screen finishes itself.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.LoginResultHandler;
import cn.m4399.operate.control.auth.LogoutRequester;
import cn.m4399.operate.control.auth.VerifyListener;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.fragment.captcha.EasyBlockCaptchaFragment;
import cn.m4399.operate.ui.fragment.captcha.EasyClickCaptchaFragment;
import cn.m4399.operate.ui.fragment.captcha.SMSCaptchaFragment;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class CaptchaActivity  extends FragmentActivity implements LogoutRequester.LogoutView,VerifyListener{

    private LogoutRequester presenter;
    private FtnnProgressDialog progressDialog;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mIntent=getIntent();
        // Defaults to 1 when the extra is absent; 1, and any value other than 2 or 3, selects the
        // SMS captcha.
        int verifyType=mIntent.getIntExtra("fragment_type",1);
        // Read before createFragment, which copies it into the fragment arguments.
        mUrl=mIntent.getStringExtra("fragment_url");
        // The commit is queued rather than run at once, so the container inflated by the following
        // setContentView exists when the transaction executes.
        getSupportFragmentManager().beginTransaction().replace(ResourceUtils.getId("verify_content"),createFragment(verifyType)).commitAllowingStateLoss();
        setContentView(ResourceUtils.getLayout("m4399_ope_verify_activity"));
        initViews();
    }

    @Override
    protected void onDestroy() {
        // presenter is created in initViews and released here together with the activity.
        presenter.release();
        super.onDestroy();
    }

    private void initViews() {
        presenter=new LogoutRequester(this);
        progressDialog=new FtnnProgressDialog(this,ResourceUtils.getString("m4399_ope_loading_page"));
        CommonNavView commonNavView=(CommonNavView) findViewById(ResourceUtils.getId("verify_nav"));
        // The back arrow is hidden and its click does nothing, matching the disabled back key.
        commonNavView.hideBack();
        commonNavView.setINavListener(new CommonNavView.NavListener() {
            @Override
            public void onLeftClick() {}

            @Override
            public void onRightClick() {
                presenter.logout();
            }
        });
    }

    private Fragment createFragment(int verifyType){
        Fragment fragment=null;
        Bundle mBundle=new Bundle();
        switch (verifyType){
            case 2:
                fragment=new EasyBlockCaptchaFragment();
                // Only the URL-based captchas receive the URL; the SMS fragment gets an empty
                // bundle.
                mBundle.putString("fragment_url",mUrl);
                break;
            case 3:
                fragment=new EasyClickCaptchaFragment();
                mBundle.putString("fragment_url",mUrl);
                break;
            default:
                fragment=new SMSCaptchaFragment();
                break;
        }
        fragment.setArguments(mBundle);
        return fragment;
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onShow() {
        this.progressDialog.show();
    }

    @Override
    public void onHide() {
        this.progressDialog.dismiss();
    }

    @Override
    public void onLogoutSuccess() {
        UserInfo userInfo= SdkSession.getInstance().getUserInfo();
        Intent intent=new Intent(this,LoginActivity.class);
        // The login screen reopens at the login and backup URLs kept in the current user info.
        intent.putExtra("login_url",userInfo.getLoginUrl());
        intent.putExtra("backup_url",userInfo.getLoginBackupUrl());
        startActivity(intent);
        finish();
    }

    @Override
    public void onLogoutError(String errStr) {

    }

    @Override
    public void onClose() {
        // Called after verification passes. Shows a toast, finishes the login, then closes.
        ToastUtil.showToast(this,"验证成功!");
        LoginResultHandler.notifyLoginResult(true, 16, SdkSession.getInstance().getUserInfo(), this);
        finish();
    }


}
