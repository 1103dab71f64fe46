package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.RequestSigner;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Moves between the user centre's pages: pushes fragments into its "framelayout" container, asks
 * the platform for the address of a page by its tag, and checks the game-centre app's actions.
 */
public class AccountNavigator {

    public interface NavigateCallback {
        void onNavigate(String url, String tag);
    }

    public interface NavCallback {
        void onConfirmed(String urlWithNickname, String defaultUrl);
    }

    /**
     * Actions that start with this prefix are treated as pages of the game-centre app.
     */
    private static final String BOX_ACTION_PREFIX = "com.m4399.gamecenter.action.";

    /**
     * Shown by navigateWithAuth until the page it opens has loaded.
     */
    private static ProgressDialog loadingDialog;

    /**
     * An installed app answers the action.
     */
    public static boolean isActionAvailable(String action) {
        // Requires init, because the package manager comes from the session's app context.
        return !TextUtils.isEmpty(action) && new Intent(action)
                .resolveActivity(SdkSession.getInstance().getAppContext().getPackageManager()) != null;
    }

    /**
     * The action names a page of the game-centre app.
     */
    public static boolean isBoxAction(String action) {
        return !TextUtils.isEmpty(action) && action.startsWith(BOX_ACTION_PREFIX);
    }

    public static void addFragment(FragmentActivity activity, Fragment fragment) {
        // replace plus addToBackStack lets closeFragment pop back to the page below.
        // commitAllowingStateLoss runs even after the activity has saved its state, but the change
        // can be lost on restore.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(ResourceUtils.getId("framelayout"), fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Goes back to the page below, or closes the user centre when there is none.
     */
    public static void closeFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // If the back stack is empty, the whole user centre closes.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            activity.finish();
        }
    }

    /**
     * Asks url for the address of the page named by tag; a refusal is shown as a toast.
     */
    public static void open(final Activity activity, String url, final String tag,
                            final NavigateCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", SdkSession.getInstance().getUserInfo().getUid());
        params.put("state", SdkSession.getInstance().getUserInfo().getState());
        params.put("tag", tag);
        // The params are signed over url's path, so url must be the address that is actually
        // posted to.
        new HttpClient().post(url, RequestSigner.buildParams(params, url), new PageUrlHandler(activity) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                // Only a code of 200 with a result object navigates. Anything else shows the
                // server's message.
                if (response.optInt("code") == 200 && result != null) {
                    callback.onNavigate(result.optString("url"), tag);
                } else {
                    ToastUtil.showToast(activity, response.optString("message"));
                }
            }
        });
    }

    /**
     * Asks url for the signed-in address of the account page named by action, with a loading
     * dialog that hideLoading closes once the page is shown.
     */
    public static void navigateWithAuth(final FragmentActivity activity, String url, String action,
                                        final NavCallback callback) {
        // Only one dialog exists at a time; any earlier dialog is closed before a new one is made.
        hideLoading(activity);
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(ResourceUtils.getString("m4399_ope_loading"));
        loadingDialog.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", SdkSession.getInstance().getUserInfo().getUid());
        params.put("state", SdkSession.getInstance().getUserInfo().getState());
        params.put("action", action);
        new HttpClient().post(url, RequestSigner.buildParams(params, url), new PageUrlHandler(activity) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                // On success the dialog stays up. The caller closes it with hideLoading once the
                // page is shown.
                if (response.optInt("code") == 200 && result != null) {
                    callback.onConfirmed(result.optString("url"), result.optString("default_url"));
                } else {
                    hideLoading(activity);
                    ToastUtil.showToast(activity, response.optString("message"));
                }
            }

            @Override
            void onError() {
                // The dialog is closed before the network toast is shown.
                hideLoading(activity);
                super.onError();
            }
        });
    }

    public static void hideLoading(Activity activity) {
        if (loadingDialog != null) {
            // Dismiss is skipped on a finishing activity. The reference is dropped either way, so
            // a second call does nothing.
            if (loadingDialog.isShowing() && !activity.isFinishing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * A request that did not reach the platform is shown as a network toast.
     */
    private static class PageUrlHandler extends JsonHttpResponseHandler {
        /**
         * Used only to show the failure toast.
         */
        private final Activity activity;

        PageUrlHandler(Activity activity) {
            this.activity = activity;
        }

        /**
         * navigateWithAuth overrides this to close its dialog first. Both failure overloads lead
         * here.
         */
        void onError() {
            ToastUtil.showToast(activity, ResourceUtils.getString("m4399_ope_please_check_network"));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Logger.debug("page url request failed: %d", statusCode);
            onError();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Logger.debug("page url request failed: %d", statusCode);
            onError();
        }
    }
}
