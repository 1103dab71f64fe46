/*
 * Shows a dialog with a support QQ number and a support phone line. onCreate fills the labels from
 * the session: the user's VIP QQ if one exists, otherwise a QQ taken from resources, plus a
 * contact person and number from the game's service phone value. Tapping the QQ text copies the
 * chosen number and shows a toast. Tapping the phone text opens the dialer with the number and
 * closes the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 联系客服Dialog
 */
public class ContactServiceDialog extends Dialog implements View.OnClickListener {
    /**
     * Set only when the context is an Activity, and used for the clipboard, toasts and starting
     * the dialer.
     */
    private Context mContext;

    private TextView qqText;
    private TextView phoneText;
    private TextView phoneLabel;
    private TextView qqLabel;

    private String qq;

    public ContactServiceDialog(Context context) {
        super(context, ResourceUtils.getStyleId("m4399ActivityTheme"));
        if(context instanceof Activity) {
            mContext = context;
        }else{
            throw new IllegalArgumentException("Only Activity context can be used to create ContactServiceDialog");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View content = layoutInflater.inflate(ResourceUtils.getLayoutId("m4399_ope_contact_service_dialog"),null,false);

        setContentView(content);

        setCanceledOnTouchOutside(true);
        phoneText = (TextView) findViewById(ResourceUtils.getId("contact_phone"));
        qqText = (TextView) findViewById(ResourceUtils.getId("contact_qq"));
        qqLabel = (TextView) findViewById(ResourceUtils.getId("contact_qq_label"));
        phoneLabel = (TextView) findViewById(ResourceUtils.getId("contact_phone_label"));
        phoneText.setOnClickListener(this);
        qqText.setOnClickListener(this);

        // The format's first argument is empty for the default QQ and the literal 专属 for a VIP QQ,
        // so one string resource covers both cases.
        if(TextUtils.isEmpty(SdkSession.getInstance().getUserInfo().getVipQq())) {
            qq = ResourceUtils.getString("m4399_ope_game_client_qq");
            qqLabel.setText(String.format(ResourceUtils.getString("m4399_ope_contact_qq"),"",qq));
        }else{
            qq = SdkSession.getInstance().getUserInfo().getVipQq();
            qqLabel.setText(String.format(ResourceUtils.getString("m4399_ope_contact_qq"),"专属",qq));
        }
        // The service phone value is read as contact person, a comma, then the number. When the
        // value is empty, the label keeps its layout text.
        if(!TextUtils.isEmpty(SdkSession.getInstance().getGameInfo().getServicePhone())){
            String contactPerson = SdkSession.getInstance().getGameInfo().getServicePhone().split(",")[0];
            String customerPhone = SdkSession.getInstance().getGameInfo().getServicePhone().split(",")[1];
            phoneLabel.setText(String.format(ResourceUtils.getString("m4399_ope_game_contact_phone"),contactPerson,customerPhone));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getId("contact_qq")) {
            // Copies the number picked in onCreate, either the VIP QQ or the default one.
            DeviceUtils.copyToClipboard(mContext,qq);
            ToastUtil.showToast(mContext, ResourceUtils.getString("m4399_ope_copy_qq_success"));
        } else if (v.getId() == ResourceUtils.getId("contact_phone")) {
            // The number part of "contact,number" goes into the tel: URI.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+SdkSession.getInstance().getGameInfo().getServicePhone().split(",")[1]));
            // FLAG_ACTIVITY_NEW_TASK starts the dialer in its own task. ACTION_DIAL only fills in
            // the number and does not place the call.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            dismiss();
        }
    }
}
