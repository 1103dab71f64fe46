/*
 * Displays the user's youbi balance. setUserInfo sends a BalanceRequest with the uid, the token
 * and the app id as "game_union". On success it fills the text from the m4399_ope_inquiry_balance
 * format with the returned balance.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import cn.m4399.recharge.config.RequestTask;
import cn.m4399.recharge.control.request.BalanceRequest;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * A line showing the user's youbi balance, asked quietly once the user is set.
 */
public class InquiryBar extends TextView {

    public InquiryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserInfo(String uid, String token, String inquiryAppId) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", inquiryAppId);
        // The flags ask for a quiet, background request. On failure the text stays as it was, and
        // each call to setUserInfo sends a new request.
        new RequestTask<String>(getContext(), new BalanceRequest(params), new RequestTask.Callback<String>() {
            @Override
            public void onResult(boolean ok, int code, String message, String balance) {
                if (ok) {
                    setText(String.format(ResourceUtils.getString("m4399_ope_inquiry_balance"), balance));
                }
            }
        }).execute(RequestTask.FLAG_QUIET | RequestTask.FLAG_BACKGROUND, "");
    }
}
