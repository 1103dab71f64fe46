/*
 * Base for the recharge pages hosted in an activity. onAttach takes the activity as the
 * FragmentCallback when it implements one, and onCreate runs the subclass's initData only when the
 * app environment and recharge settings with a provider exist. The subclass's onCreateView then
 * inflates rootView, and onActivityCreated binds listeners through bindEvents. Static helpers turn
 * resource names into ids through ResourceUtils, and findViewByName looks views up in rootView by
 * name. Shared dialogs offer a hotline call and a titled instruction text, and checkClickInterval
 * throttles pay clicks through lastPayClickTime.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.util.ExpiryChecker;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.AppEnvironment;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

public abstract class BaseFragment extends Fragment {
    public interface FragmentCallback {
        int getPageType();

        void onCardChanged(int payId);

        void onCardSelected(int payId);

        void onPayStart(BaseFragment fragment, int payId);

        void onPayResult(BaseFragment fragment, int resultCode);

        boolean isPayEnabled();
    }

    /**
     * Time in milliseconds of the last accepted pay click; 0 means none has been accepted yet,
     * which checkClickInterval treats as an automatic pass.
     */
    protected long lastPayClickTime = 0;
    protected View rootView;
    protected PayOrder payInfo;
    /**
     * Used until onAttach finds a host that implements FragmentCallback: it ignores every event,
     * reports page type 0 and reports paying as disabled.
     */
    protected FragmentCallback callback = new FragmentCallback() {
        @Override
        public void onCardSelected(int payId) {
        }

        @Override
        public int getPageType() {
            return 0;
        }

        @Override
        public void onCardChanged(int payId) {
        }

        @Override
        public void onPayStart(BaseFragment fragment, int payId) {
        }

        @Override
        public void onPayResult(BaseFragment fragment, int resultCode) {
        }

        @Override
        public boolean isPayEnabled() {
            return false;
        }
    };
    protected RechargeNavBarView navBar;

    protected abstract void initData();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this fails, initData is skipped and the data fields stay unset; checkExpired sees
        // the same test fail, so a page that calls it first builds no view.
        if (isSdkReady()) {
            initData();
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface keeps the default, so the page type stays
        // 0.
        if (activity instanceof FragmentCallback) {
            callback = (FragmentCallback) activity;
        }
    }

    /**
     * Listeners are bound here, after onCreateView has set rootView, because findViewByName reads
     * rootView. An expired page built no view, so nothing is bound.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (rootView != null) {
            bindEvents();
        }
    }

    private boolean isSdkReady() {
        AppEnvironment appEnv = AppEnvironment.getInstance();
        RechargeSettings setting = RechargeSettings.getInstance();
        // True only when an AppEnvironment instance exists, RechargeSettings exists and it reports
        // a provider; both are read fresh on each call, so the result can differ between onCreate
        // and onCreateView.
        return appEnv != null && AppEnvironment.getInstance() != null
                && setting != null && setting.hasProvider();
    }

    /**
     * Returns true when the page must not be shown, with the activity already finishing: first if
     * ExpiryChecker finished it, otherwise if isSdkReady fails, in which case an expiry toast is
     * shown before finish. Returns false only when both checks pass.
     */
    protected boolean checkExpired() {
        if (ExpiryChecker.finishIfExpired(getActivity())) {
            return true;
        }
        if (!isSdkReady()) {
            ToastUtil.showToast(getActivity(), "页面已过期");
            getActivity().finish();
            return true;
        }
        return false;
    }

    /**
     * Each view is optional; a layout without the cancel row or the hotline text gets no listener
     * for it. Subclasses extend this and call super first.
     */
    protected void bindEvents() {
        LinearLayout cancel = (LinearLayout) findViewByName("sdk_cancel");
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClick();
                }
            });
        }
        TextView hotline = (TextView) findViewByName("sdk_telephone");
        if (hotline != null) {
            hotline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String phone = ((TextView) v).getText().toString();
                    showCallDialog(phone);
                }
            });
        }
    }

    protected abstract void initViews();

    /**
     * The page type (the pay id of the page) comes from the host callback, not from the fragment
     * itself. With the default callback it is 0.
     */
    public final int getPageType() {
        return callback.getPageType();
    }

    /**
     * Looks a resource up by name and type through ResourceUtils; the helpers below fix the type,
     * e.g. getViewId("sum") is getResId("sum", "id").
     */
    public static int getResId(String resName, String typeName) {
        return ResourceUtils.getResId(resName, typeName);
    }

    public static int getStringId(String resName) {
        return getResId(resName, "string");
    }

    public static String getString(String resName) {
        return ResourceUtils.getString(resName);
    }

    public static int getLayoutId(String resName) {
        return getResId(resName, "layout");
    }

    public static int getDrawableId(String resName) {
        return getResId(resName, "drawable");
    }

    public static int getViewId(String resName) {
        return getResId(resName, "id");
    }

    public static int getColorId(String resName) {
        return getResId(resName, "color");
    }

    public static int getStyleId(String resName) {
        return getResId(resName, "style");
    }

    /**
     * Cancel only dismisses; confirm opens the dialer for phone and then dismisses.
     */
    protected void showCallDialog(final String phone) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity())
                .inflate(ResourceUtils.getLayoutId("m4399_rec_dialog_ask_phone"), null);
        BaseDialog.Builder builder = new BaseDialog.Builder(
                getActivity());
        builder.setContentView(view)
                .setNegativeButton(getString("m4399_rec_call_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(getString("m4399_rec_call_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callPhone(phone);
                                dialog.dismiss();
                            }
                        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads the shared PayOrder singleton, not this page's payInfo, so a subject present only on
     * payInfo does not count.
     */
    protected boolean hasSubject() {
        return !StringUtils.isEmpty(PayOrder.getInstance().getSubject());
    }

    /**
     * ACTION_DIAL opens the dialer with the number, so the host app needs no call permission.
     */
    private void callPhone(String phoneNum) {
        Uri uri = Uri.parse("tel:" + phoneNum);
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * The content goes through StringUtils.formatText before display; a layout without the
     * "instruction" view shows just the title and the close button.
     */
    protected void showInstruction(String title, String content) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity())
                .inflate(ResourceUtils.getLayoutId("m4399_rec_dialog_instruction"), null);
        TextView instructionTextView = (TextView) view.findViewById(getViewId("instruction"));
        if (instructionTextView != null) {
            instructionTextView.setText(StringUtils.formatText(content));
        }

        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setContentView(view).setTitle(title)
                .setNegativeButton(getString("m4399_rec_ins_close"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    public void onCancelClick() {
        getActivity().finish();
    }

    /**
     * A click passes when it is the first, or when it comes more than 2500 ms after the last
     * passing click; rejected clicks do not move lastPayClickTime. Example: after a pass at 10000
     * ms, a click at 12000 ms fails (2000 is not above 2500), and one at 12600 ms passes (2600 is
     * above 2500).
     */
    protected boolean checkClickInterval() {
        boolean intervalSuccess;
        long clickTime = System.currentTimeMillis();
        if (0 == lastPayClickTime) {
            lastPayClickTime = clickTime;
            intervalSuccess = true;
        } else if ((clickTime - lastPayClickTime) > 2500) {
            lastPayClickTime = clickTime;
            intervalSuccess = true;
        } else {
            intervalSuccess = false;
            Toast.makeText(getActivity(),
                    getString("m4399_rec_too_frequent_pay"), Toast.LENGTH_LONG).show();
        }
        return intervalSuccess;
    }

    /**
     * Needs rootView: before onCreateView has set it, or on an expired page, this throws
     * NullPointerException. An id not found in rootView gives null.
     */
    protected View findViewByName(String name) {
        return rootView.findViewById(getViewId(name));
    }

    protected String getErrorMsg(int code) {
        return PayResult.getResultMessage(code);
    }
}
