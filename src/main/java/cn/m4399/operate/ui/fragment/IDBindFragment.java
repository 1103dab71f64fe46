/*
 * Collects a real name and an ID card number, filters both as they are typed, and submits them
 * through RealNameBinder. onCreateView inflates the layout, reads the show_cancel and
 * should_activate arguments and then wires the listeners, so every field the handlers use is set
 * before any event can arrive. Each watcher's onTextChanged shows its clear button and enables
 * submit only when both boxes hold text. Each watcher's afterTextChanged rewrites the text to
 * allowed characters and cuts it to a length limit. Submitting locks the inputs until the bind
 * callback restores them, and the second button either closes the host activity or starts an
 * account switch.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.accountcenter.AccountGuide;
import cn.m4399.operate.control.accountcenter.RealNameBinder;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.widget.LimitEditText;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

public class IDBindFragment extends Fragment {

    private LimitEditText realNameEdit;
    private LimitEditText idCardEdit;
    private SureButtonView submitButton;
    private Button switchAccountButton;
    private RelativeLayout clearRealNameLayout;
    private RelativeLayout clearIdCardLayout;
    private String realName;
    private String idCard;
    private RealNameBinder bindController;//控制绑定的一个类
    //为true时按钮显示"取消"，否则为切换账号
    private boolean showCancel;
    /**
     * Read from the should_activate argument, defaulting to true; after a successful bind it
     * decides whether an account that is not activated is sent to the activation guide.
     */
    private boolean shouldActivate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_id_bind_fragment"),
                container, false);
        realNameEdit = (LimitEditText) view.findViewById(ResourceUtils.getId("id_bind_realname"));
        idCardEdit = (LimitEditText) view.findViewById(ResourceUtils.getId("id_bind_identify"));
        submitButton = (SureButtonView) view.findViewById(ResourceUtils.getId("id_bind_submit"));
        switchAccountButton = (Button) view.findViewById(ResourceUtils.getId("id_bind_switch_account"));
        clearRealNameLayout = (RelativeLayout) view.findViewById(ResourceUtils.getId("id_bind_del_realname"));
        clearIdCardLayout = (RelativeLayout) view.findViewById(ResourceUtils.getId("id_bind_del_identify"));

        bindController = new RealNameBinder();
        //设置button
        submitButton.setMessage(ResourceUtils.getString("m4399_ope_bind_sure"));
        // Submit starts disabled, and only the text watchers enable it, once both fields are
        // non-empty.
        submitButton.setEnabled(false);
        realNameEdit.setLimitType(1);
        idCardEdit.setLimitType(2);
        // getArguments() must return a bundle here, so the fragment has to be created with
        // arguments or this line throws; missing keys fall back to false for show_cancel and true
        // for should_activate.
        showCancel = getArguments().getBoolean("show_cancel", false);
        shouldActivate = getArguments().getBoolean("should_activate", true);
        if (showCancel) {
            //显示取消按钮,或者切换账号
            switchAccountButton.setText(ResourceUtils.getString("m4399_ope_cancel"));
        }
        // Listeners are attached last, after all views and flags are assigned, because the
        // handlers read them.
        setListeners();
        return view;

    }

    private void setListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values are captured once at tap time, and disableInputs then locks both
                // boxes, so later edits cannot change the request in flight.
                realName = realNameEdit.getText().toString();
                idCard = idCardEdit.getText().toString();
                submitButton.showLoading();
                disableInputs();
                bindController.bindIdCard(realName, idCard, new RealNameBinder.RealNameListener() {
                    @Override
                    public void onBindResult(boolean success, String msg) {
                        // The result can arrive after the fragment has left its activity; without
                        // this check the calls below would run against a null activity.
                        if (getActivity() == null) {
                            return;
                        }

                        // Loading and locked inputs are undone before the outcome is handled, so a
                        // failed bind leaves the form editable for another try.
                        submitButton.hideLoading();
                        enableInputs();

                        if (success) {
                            ToastUtil.showToast(getActivity(),
                                    ResourceUtils.getString("m4399_ope_bind_id_success"));
                            getActivity().finish();

                            //绑定成功以后判断是否激活
                            UserInfo info = SdkSession.getInstance().getUserInfo();
                            // The session user info is read after finish(); activation takes
                            // precedence, and the VIP guide appears only when activation is not
                            // requested or not needed and getVipState returns 2.
                            if (shouldActivate && !info.isActivated()) {
                                AccountGuide.showActivation(getActivity());
                            } else if (info.getVipState() == 2) {
                                AccountGuide.showVipGuide(getActivity());
                            }
                        } else {
                            ToastUtil.showToast(getActivity(), msg);
                        }
                    }
                });
            }
        });

        switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With show_cancel set, this button only closes the host activity.
                if (showCancel) {
                    getActivity().finish();
                } else {

                    // Blocking taps until onLoginFinished prevents a second switch request while
                    // one is pending; the callback turns clicks back on in both outcomes.
                    switchAccountButton.setClickable(false);

                    // The switch is started with the activity held by SdkSession rather than this
                    // fragment's getActivity().
                    OperateCenter.getInstance().switchAccount(SdkSession.getInstance().getActivity(),
                            new OperateCenter.OnLoginFinishedListener() {
                                @Override
                                public void onLoginFinished(boolean success, int code, User user) {
                                    switchAccountButton.setClickable(true);

                                    if (success) {
                                        // The prompt may have closed while the login page was up.
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                        //登陆成功，设置接口为切换账号完成
                                        OperateCenter.OnInitGloabListener initListener = OperateCenter.getInstance()
                                                .getOnInitGloabListener();
                                        if (initListener != null) {
                                            // A null listener is skipped.
                                            initListener.onSwitchUserAccountFinished(true, user);
                                        }
                                    } else {
                                        // On failure, restoreState is called on the session user
                                        // info and AccountCenter's login flag is set back to true.
                                        SdkSession.getInstance().getUserInfo().restoreState();
                                        AccountCenter.setLogin(true);
                                    }
                                }
                            });
                }
            }
        });

        realNameEdit.addTextChangedListener(realNameWatcher);

        idCardEdit.addTextChangedListener(idCardWatcher);

        clearRealNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the box fires the watcher, which hides this clear button and disables
                // submit.
                realNameEdit.setText("");
            }
        });

        clearIdCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idCardEdit.setText("");
            }
        });
    }

    //实名认证的输入框的InputListener
    private TextWatcher realNameWatcher = new TextWatcher() {
        //这个为了保存光标位置
        private int selectionStart;
        // The cursor range is captured at the start of afterTextChanged; after a character rewrite
        // both values move to the end of the new text, and the length trim deletes back from them.
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Whichever box changes last decides: an empty box always disables submit, and a
            // filled one enables it only if the other box also has text.
            if (s != null && !TextUtils.isEmpty(s.toString())) {
                clearRealNameLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(idCardEdit.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            } else {
                clearRealNameLayout.setVisibility(View.GONE);
                submitButton.setEnabled(false);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = realNameEdit.getSelectionStart();
            selectionEnd = realNameEdit.getSelectionEnd();

            //首先判断输入的字符串中是不是只有英文字符，中文字符和'
            String value = s.toString();
            // Matches one or more ASCII letters, ideographs from U+4E00 to U+9FA5, or apostrophes;
            // an empty string fails the pattern, which is why the branch below also tests for
            // emptiness.
            boolean isValid = StringUtils.matches("^[A-Za-z\\u4e00-\\u9fa5']+$",
                    value);

            if (!isValid && !TextUtils.isEmpty(value)) {
                ToastUtil.showToast(getContext(),
                        ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));

                //利用正则表达式，去除掉英文字符、汉字和'以外的部分，然后利用trim()，去除内容首尾的空格
                String newValue = StringUtils.removeMatches("[^A-Za-z\\u4E00-\\u9FA5']", value);
                // The watcher detaches itself while replacing the text, otherwise s.replace would
                // call afterTextChanged again from inside this call; for example 'Li 4' becomes
                // 'Li', with the cursor moved to the end.
                realNameEdit.removeTextChangedListener(this);
                s.replace(0, s.length(), newValue.trim());
                selectionStart = s.length();
                selectionEnd = s.length();
                realNameEdit.addTextChangedListener(this);
            }
            //判断长度是不是超过30个字符
            int excess = StringUtils.getDisplayLength(s.toString()) - 30;
            if (excess > 0) {
                //计算方式：从光标选定位置往前删除，删除的字符数为超出长度的一半（向上取整）
                int editStart = selectionStart - (excess % 2 == 0
                        ? excess / 2 : ((excess / 2) + 1));
                int end = s.length();
                s.delete((editStart > end) ? end : editStart, selectionEnd);
                // setText runs while this watcher is still attached, so the watchers run again on
                // the shortened text and cut further if it is still too long; the cursor then goes
                // to the end of the trimmed text.
                realNameEdit.setText(s);
                String editorText = s.toString().trim();
                realNameEdit.setSelection(editorText.length());
                ToastUtil.showToast(getContext(),
                        ResourceUtils.getString("m4399_ope_bind_id_real_name_max"));
            }
        }
    };

    //身份证的输入框的inputListener
    private TextWatcher idCardWatcher = new TextWatcher() {
        //这个为了保存光标位置
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s != null && !TextUtils.isEmpty(s.toString())) {
                clearIdCardLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(realNameEdit.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            } else {
                clearIdCardLayout.setVisibility(View.GONE);
                submitButton.setEnabled(false);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = idCardEdit.getSelectionStart();
            selectionEnd = idCardEdit.getSelectionEnd();

            //首先判断输入的字符串是不是数字
            //正则表达式判断
            String value = s.toString();
            // Empty text skips validation; validateIdCard returns true when it has rewritten the
            // text, and the cursor fields are then reset to the new end.
            if (!TextUtils.isEmpty(value)) {
                boolean rewritten = validateIdCard(s);
                if (rewritten) {
                    selectionStart = s.length();
                    selectionEnd = s.length();
                }
            }

            //判断长度是不是超过18个字符
            int excess = s.length() - 18;
            if (excess > 0) {
                //计算方式：从光标选定位置往前删除，删除的长度就是现在的长度减去允许的长度18
                int editStart = selectionStart - excess;
                int end = s.length();
                s.delete((editStart > end) ? end : editStart, selectionEnd);
                // As with the name box, setText reruns the still-attached watchers on the
                // shortened text before the cursor is moved to the end.
                idCardEdit.setText(s);
                idCardEdit.setSelection(s.length());
                ToastUtil.showToast(getContext(),
                        ResourceUtils.getString("m4399_ope_bind_id_card_max"));
            }
        }
    };

    /**
     * @return true表示非法，false代表合法
     */
    private boolean validateIdCard(Editable s) {
        // Checks the text by length: 1 to 17 characters must all be digits, exactly 18 need 17
        // digits then a digit, X or x, and anything longer is invalid with no toast. Invalid text
        // is reduced to its digits, so '11010X' becomes '11010' and an 18-character entry ending
        // in 'Y' loses only the Y.
        boolean isInvalid = false;
        //长度为1到17时只能是数字；长度为18时前17位只能是数字，最后一位可以是数字或者X；超过18位为非法
        //非法时去除所有非数字字符
        if (s.length() > 0 && s.length() <= 17) {
            boolean allDigits = StringUtils.matches("[0-9]+",
                    s.toString());
            if (!allDigits) {
                isInvalid = true;
                ToastUtil.showToast(getContext(),
                        ResourceUtils.getString("m4399_ope_bind_id_card_limit"));
            }
        } else if (s.length() == 18) {
            //如果字数等于18，那么前17个只能是数字，第18个可以是数字或者X
            boolean leadingDigits = StringUtils.matches("[0-9]+",
                    s.toString().substring(0, 17));
            if (!leadingDigits) {
                isInvalid = true;
                ToastUtil.showToast(getContext(),
                        ResourceUtils.getString("m4399_ope_bind_id_card_limit"));
            } else {
                boolean lastDigitOrX = StringUtils.matches("[0-9Xx]",
                        s.toString().substring(17, 18));
                if (!lastDigitOrX) {
                    isInvalid = true;
                    ToastUtil.showToast(getContext(),
                            ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                }
            }
        } else if (s.length() > 18) {
            isInvalid = true;
        }
        if (isInvalid) {
            // Stripping uses [^\d], so X and x are removed as well; a 19-character entry of 18
            // digits followed by X becomes the 18 digits.
            String newInfo = StringUtils.removeMatches("[^\\d]", s.toString());
            //为了忽略字符改变
            idCardEdit.removeTextChangedListener(idCardWatcher);
            s.replace(0, s.length(), newInfo.trim());
            idCardEdit.addTextChangedListener(idCardWatcher);
        }

        return isInvalid;
    }

    /**
     * Locks both boxes and both buttons while a bind request is pending; enableInputs undoes each
     * change and is called only from the bind callback.
     */
    private void disableInputs() {
        realNameEdit.setEnabled(false);
        idCardEdit.setEnabled(false);
        submitButton.setClickable(false);
        switchAccountButton.setClickable(false);
    }

    private void enableInputs() {
        realNameEdit.setEnabled(true);
        idCardEdit.setEnabled(true);
        submitButton.setClickable(true);
        switchAccountButton.setClickable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each time this fragment is destroyed, create() is called on the ball view held by
        // SdkSession.
        SdkSession.getInstance().getBallView().create();
    }
}
