/*
 * Card payment page with serial and password fields: it inflates its layout, sets up the shared
 * views, finds the two fields and keeps the pay button disabled until both hold text. Before the
 * inherited pay runs, it writes the serial, the password and the shown amount into payInfo.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.recharge.RechargeSettings;

/**
 * 展示单个点卡充值面板.
 */
public class SingleCardMissFragment extends SmsMissFragment {
    private EditText serialEdit;
    private EditText passwdEdit;
    /**
     * Shared by both fields: the button is disabled while either field is empty and enabled once
     * both have text, e.g. a serial with an empty password keeps it disabled.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (isInputEmpty()) {
                payButton.disable();
            } else {
                payButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        if (checkExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_page_sup_single_card_miss"),
                container, false);
        initViews();
        initEditViews();
        return rootView;
    }

    @Override
    protected TextView getAccountView() {
        // The account name goes into "role_info" instead of the base page's "rec_account".
        return (TextView) findViewByName("role_info");
    }

    /**
     * The button starts disabled, and watchers are added after bindEvents has found the button. An
     * expired page has no views to set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (rootView == null) {
            return;
        }
        // Needs bindEvents to have found payButton and initEditViews to have found both fields; if
        // any of them is missing from the layout, this throws.
        payButton.disable();
        serialEdit.addTextChangedListener(inputWatcher);
        passwdEdit.addTextChangedListener(inputWatcher);
    }

    protected void initEditViews() {
        serialEdit = (EditText) findViewByName("serial");
        passwdEdit = (EditText) findViewByName("passwd");
    }

    private boolean isInputEmpty() {
        return TextUtils.isEmpty(serialEdit.getText().toString())
                || TextUtils.isEmpty(passwdEdit.getText().toString());
    }

    @Override
    protected void initAmountOptions() {
        boolean isSupportExcess = RechargeSettings.getInstance()
                .isSupportExcess();
        if (isSupportExcess) {
            super.initAmountOptions();
        } else {
            amountOptions = new String[]{payInfo.getMoney()};
        }
    }

    @Override
    protected void onPay() {
        payInfo.setCardSerial(serialEdit.getText().toString());
        payInfo.setCardPassword(passwdEdit.getText().toString());
        // The amount is read from the displayed sum, so it follows any setSum change rather than
        // the order money.
        payInfo.setCardAmount(sumView.getText().toString());
        super.onPay();
    }
}
