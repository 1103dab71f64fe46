package cn.m4399.recharge.control.payimpl.webpay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.List;

import cn.m4399.recharge.config.RequestTask;
import cn.m4399.recharge.control.request.WeChatPayRequest;
import cn.m4399.recharge.control.state.pay.PayState;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

public class WeChatWebPayImpl extends BaseWebPayImpl {
    private final String WECHAT_PACKAGE = "com.tencent.mm";
    protected PayCallback payCallback = new PayCallback() {
        @Override
        public void onUrl(String url) {
            onPayPageClosed();
        }

        @Override
        public void onResult(int code, String message) {
            // The hint is the hint prefix followed by mCache.data.hint, so mCache.data must be set
            // when the page reports a result.
            PayResult callbackResult = new PayResult(mId, code, message, orderId, buildHint());
            onPayResult(callbackResult);
        }

        @Override
        public void onLeave() {
            onPayPageClosed();
        }
    };

    public WeChatWebPayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);
        payState = new PayState();
    }

    /**
     * Returns true when startPay should stop. A valid cache reopens its saved URL without creating
     * a new order, and a false checkEnvironment also stops the flow.
     */
    private boolean handleLocalState() {
        if (mCache.isValid()) {
            openPage(mCache.data.url);
            return true;
        }

        return !checkEnvironment();
    }

    @Override
    public boolean startPay() {
        if (handleLocalState()) {
            return true;
        }

        // A missing app or an unsupported scheme ends the flow here with no request; the check
        // itself has already shown the install tip in most such cases.
        if (!isWechatInstalled()) {
            return true;
        }

        RequestParams params = buildParams(String.valueOf(mId), payExtra);

        new RequestTask<>(activity,
                new WeChatPayRequest(params),
                new RequestTask.Callback<JSONObject>() {
                    @Override
                    public void onResult(boolean ok, int code, String message, JSONObject extra) {
                        if (ok) {
                            // Unlike the base class, order and url arrive as separate JSON fields,
                            // and optString gives "" for a missing key.
                            orderId = extra.optString("order");
                            onOrderCreated();
                            showPayPage(mId, extra.optString("url"));
                        } else {
                            if (code == PayResult.REPEAT_SUBMIT_ERROR_CODE) {
                                onPayResult(PayResult.REPEAT_SUBMIT);
                            } else {
                                showRequestError(message);
                            }
                        }
                    }
                }).execute(getString("m4399_rec_on_processing"));
        return true;
    }

    @Override
    public void showPayPage(int payId, String url) {
        // The dialog is added through the activity's support fragment manager under the tag
        // "GlassPayWebDialog"; payId is not used.
        GlassPayWebDialog dialog = GlassPayWebDialog.newInstance(url);
        dialog.setCallback(payCallback);
        dialog.show(activity.getSupportFragmentManager(), "GlassPayWebDialog");
    }

    /**
     * Left empty; this class's payCallback does not call requestPayUrl.
     */
    @Override
    protected void onUrlResponse(String url, JSONObject response) {
    }

    private boolean isWechatInstalled() {
        PackageManager packageManager = activity.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(WECHAT_PACKAGE, 0);
            if (packInfo == null) {
                return false;
            } else {
                Logger.info("Wechat app installed: %s, %s, %s", packInfo.packageName, packInfo.versionName, packInfo.versionCode);
                Intent weixin = new Intent();
                // The intent has data but no action, and MATCH_DEFAULT_ONLY below limits matches
                // to activities accepting the default category.
                weixin.setData(Uri.parse("weixin://"));
                if (canHandleIntent(activity, weixin)) {
                    Logger.info("Support weixin:// protocol");
                    return true;
                } else {
                    Toast.makeText(activity, ResourceUtils.getTipString("m4399_rec_wx_install_tips"),
                            Toast.LENGTH_LONG).show();
                    Logger.info("Do not Support weixin:// protocol");
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("The package %s inquired not exist", WECHAT_PACKAGE);
            Toast.makeText(activity, ResourceUtils.getTipString("m4399_rec_wx_install_tips"),
                    Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // One or more resolved activities counts as support.
        List<ResolveInfo> resolvedList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolvedList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private String buildHint() {
        return getString("m4399_rec_sms_hint_prefix") + mCache.data.hint;
    }

    /*Creates WeChat web pay implementations*/
    public static class WeChatWebPayFactory implements PayFactory {
        @Override
        public PayImpl create(FragmentActivity activity, int payId) {
            return new WeChatWebPayImpl(activity, payId);
        }
    }
}
