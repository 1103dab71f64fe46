/*
 * Shows a network error page in place of another fragment and puts that fragment back once the
 * user retries or returns with connectivity. onCreateView reads error_type (default 1), nav_title,
 * nav_right (default close text) and container_id from the arguments, wires the nav bar and error
 * view, and shows the state for the error type. The fragment to restore comes from
 * setRestoreFragment, and restoreFragmentView replaces the container with it.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.NetworkErrorView;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

/**
 * 描述：网络请求发生错误时，显示网络错误界面。
 */
public class NetworkFragment extends Fragment {
    private int errorType;

    private Fragment restoreFragment;
    private CommonNavView navBar = null;
    private String navTitle = "";
    private String navRightTitle = "";
    private NetworkErrorView errorView;
    /**
     * Lets onResume skip the resume right after view creation, so only a later return, such as
     * coming back from the settings screen, can trigger automatic restore.
     */
    private boolean firstResume = true;
    private Toast networkToast;
    /**
     * Defaults to the framelayout id when the argument is absent, and is the container that
     * restoreFragmentView replaces.
     */
    private int mContainerId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayout("m4399_ope_network_error"), container,
                false);

        Bundle args = getArguments();
        if (args != null) {
            errorType = args.getInt("error_type", 1);
            navTitle = args.getString("nav_title") == null ? "" : args.getString("nav_title");
            navRightTitle = args.getString("nav_right") == null ? ResourceUtils.getString("m4399_ope_close") : args
                    .getString("nav_right");
            mContainerId = args.getInt("container_id", ResourceUtils.getId("framelayout"));
        }
        navBar = (CommonNavView) view.findViewById(ResourceUtils.getId("webview_navigation_bar"));
        navBar.setLeftText(navTitle);
        navBar.setRightButton(navRightTitle);

        navBar.setINavListener(new CommonNavView.NavListener() {

            @Override
            public void onLeftClick() {
                if (null != getActivity()) {
                    back();
                }
            }

            @Override
            public void onRightClick() {
                if (null != getActivity()) {
                    getActivity().finish();
                }
            }
        });

        errorView = (NetworkErrorView) view.findViewById(ResourceUtils.getId("webview_network_error"));
        errorView.setCheckBtnListener(new View.OnClickListener() {
            public void onClick(View v) {
                openNetworkSettings(NetworkFragment.this);
            }
        });

        errorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRetryClick();
            }
        });

        networkToast = Toast.makeText(getActivity(),
                ResourceUtils.getString("m4399_ope_please_check_network"), Toast.LENGTH_SHORT);

        showErrorState();
        firstResume = true;
        return view;
    }

    /**
     * Finishes the activity when this is the only fragment or the manager's list holds a null
     * entry; otherwise it pops the back stack.
     */
    private void back() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments.size() == 1) {
            getActivity().finish();
        } else {
            if (fragments.contains(null)) {
                getActivity().finish();
            } else {
                fm.popBackStack();
            }
        }
    }

    private void showErrorState() {
        // Type 3 shows the proxy error and 2 the timeout view. Any other value shows the
        // no-network view plus a toast.
        if (errorType == 3) {
            errorView.showProxyError();
        } else if (errorType == 2) {
            errorView.showTimeout();
        } else {
            errorView.showNoNetwork();
            networkToast.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!firstResume) {
            if (DeviceUtils.isNetworkAvailable(getActivity())) {
                // Only type 1 restores automatically: after a timeout (type 2), returning with
                // network still needs a tap on the error view.
                if (errorType == 1) {
                    restoreFragmentView();
                }
            }
        }

        firstResume = false;
    }

    private void restoreFragmentView() {
        // Without a restore target, the error page simply stays.
        if (restoreFragment == null) {
            return;
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // 将当前activity之前的fragment还原
        transaction.replace(mContainerId, restoreFragment);
        transaction.commitAllowingStateLoss();
    }

    private void onRetryClick() {
        // A tap never clears a proxy error. Other types restore when the network is available, and
        // otherwise show the no-network state and toast again.
        if (errorType == 3) {
            errorView.showProxyError();
        } else if (DeviceUtils.isNetworkAvailable(getActivity())) {
            restoreFragmentView();
        } else {
            errorView.showNoNetwork();
            networkToast.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the toast so it does not keep showing after the page is left.
        if (networkToast != null) {
            networkToast.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference to the fragment that was waiting to be restored.
        this.restoreFragment = null;
    }

    /**
     * 打开设置界面。
     */
    private void openNetworkSettings(Fragment fragment) {
        // Above API 10 the general settings screen opens; older versions open the wireless
        // settings.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            fragment.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        } else {
            fragment.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    public void setRestoreFragment(Fragment f) {
        this.restoreFragment = f;
    }
}
