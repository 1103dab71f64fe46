/*
 * Builds a form row with a label and one of three content widgets: a plain EditText, a
 * LimitEditText used for real names, and a TextView that cannot be typed into. The set...Mode
 * methods pick which widget is visible. setTextContent and getContent act on the first visible
 * one, in the order plain edit, text view, name edit. Each widget's watcher forwards trimmed text
 * to an optional TextChangeListener, and both edit watchers show the clear button only for
 * non-empty editable text. The name edit's watcher also strips disallowed characters and trims
 * text whose measured length goes past 30.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 个人中心 真名、昵称、qq、生日等View
 */
public class  CommonEditView extends LinearLayout {
    private TextView labelView;
    private EditText contentEdit;
    private TextView contentTextView;
    private RelativeLayout deleteButton;
    private TextChangeListener changeListener;
    private LimitEditText contentEditSecond;
    /**
     * Watcher for the real-name field only. editStart and editEnd keep the caret range from the
     * latest afterTextChanged, so the length trimming can cut next to the caret.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //显示隐藏清除文字按钮
            if (s != null && !TextUtils.isEmpty(s.toString()) && contentEditSecond.getKeyListener() != null) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                // Reached for empty text, or when getKeyListener is null, which is how a field
                // that cannot be edited reports itself.
                deleteButton.setVisibility(View.GONE);
            }
            if(changeListener!=null) {
                changeListener.onTextChange(s == null ? "" : s.toString().trim());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Caret positions are read before any replace below can move them.
            editStart = contentEditSecond.getSelectionStart();
            editEnd = contentEditSecond.getSelectionEnd();
            String cName = s.toString();
            // Text with anything besides letters, CJK ideographs or apostrophe loses the other
            // characters; the watcher is removed during replace to avoid re-entering itself.
            if (!StringUtils.matches("^[A-Za-z\\u4e00-\\u9fa5']+$", cName) && !TextUtils.isEmpty(cName)) {
                ToastUtil.showToast(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                String filtered = StringUtils.removeMatches("[^A-Za-z\\u4E00-\\u9FA5']", cName);//过滤字母、汉字和'以外的字符
                contentEditSecond.removeTextChangedListener(this);// 不监听
                s.replace(0, s.length(), filtered.trim());// 替换数据
                // After filtering, the caret range moves to the end of the new text, so the length
                // trim that follows works from there.
                editStart = s.length();
                editEnd = s.length();
                contentEditSecond.addTextChangedListener(this);// 重新监听
            }
            //超过30的部分需要删除 (measured on the text after any filtering above)
            int excess = StringUtils.getLength(s.toString()) - 30;
            if (excess > 0) {
                int del;
                // 计算需要删除的字符长度
                if (excess % 2 == 0) {
                    del = excess / 2;
                } else {
                    del = excess / 2 + 1;
                }
                int nameLength = s.length();
                // Deletes del characters ending at the selection end; if the computed start lies
                // before the text, the last del characters go instead.
                if (editStart - del < 0) {
                    s.delete(nameLength - del, nameLength);
                } else {
                    s.delete(editStart - del, editEnd);
                }
                // setText runs this still-attached watcher again on the shortened text. The trim
                // repeats while any excess remains, and each pass removes at least one character
                // and shows the toast.
                contentEditSecond.setText(s);
                // Puts the caret at the end of the trimmed text.
                contentEditSecond.setSelection(s.toString().trim().length());
                ToastUtil.showToast(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_max"));
            }
        }
    };

    public CommonEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Only one listener is kept: a new call replaces the previous one, and null stops forwarding.
     */
    public void setOnTextChangedListener(TextChangeListener listener){
        changeListener = listener;
    }

    /**
     * 初始化view
     */
    private void init(Context context) {
        // 载入View
        View view = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_perfect_common_edit"), this);

        labelView = (TextView) view.findViewById(ResourceUtils.getId("label"));
        contentEdit = (EditText) view.findViewById(ResourceUtils.getId("content_edit"));
        contentEditSecond = (LimitEditText)view.findViewById(ResourceUtils.getId("content_edit_second"));
        contentTextView = (TextView) view.findViewById(ResourceUtils.getId("content_tv"));

        deleteButton = (RelativeLayout) view.findViewById(ResourceUtils.getId("delete"));
        bindListeners();
    }

    /**
     * 监听事件
     */
    private void bindListeners() {
        // Clears both edit fields. Each setText fires that field's watcher, so the change listener
        // hears an empty string twice.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEdit.setText("");
                contentEditSecond.setText("");
            }
        });

        contentEditSecond.addTextChangedListener(textWatcher);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //显示隐藏清除文字按钮
                if (s != null && !TextUtils.isEmpty(s.toString()) && contentEdit.getKeyListener() != null) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
                if(changeListener!=null) {
                    changeListener.onTextChange(s == null ? "" : s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The text view has no clear-button handling; its watcher only forwards changes, such as
        // text set through setTextContent.
        contentTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(changeListener!=null) {
                    changeListener.onTextChange(s == null ? "" : s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setLable(String lable) {
        labelView.setText(lable);
    }

    private void setHint(String hint) {
        contentEdit.setHint(hint);
        // Both edits get the hint, so it shows on whichever one a mode makes visible.
        contentEditSecond.setHint(hint);
    }

    /**
     * 设置真实姓名的显示
     */
    public void setRealNameMode() {
        setLable(ResourceUtils.getString("m4399_ope_perfect_info_realname"));
        setHint(ResourceUtils.getString("m4399_ope_perfect_info_realname_hint"));
        // Swaps to the LimitEditText, whose watcher applies the name filtering and the 30 cap.
        contentEdit.setVisibility(View.GONE);
        contentEditSecond.setVisibility(View.VISIBLE);
    }

    /**
     * 设置qq的显示
     */
    public void setQqMode() {
        // Keeps the plain edit with its current input type and filters; only the label and hint
        // change.
        setLable(ResourceUtils.getString("m4399_ope_perfect_info_qq"));
        setHint(ResourceUtils.getString("m4399_ope_perfect_info_qq_hint"));
    }

    /**
     * 设置电话号码的显示
     */
    public void setPhoneMode() {
        setLable(ResourceUtils.getString("m4399_ope_perfect_info_phone"));
        setHint(ResourceUtils.getString("m4399_ope_perfect_info_phone_hint"));
        contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // setFilters replaces the field's filters, so the 11-character cap is the only filter left
        // on it.
        InputFilter[] filters = {new InputFilter.LengthFilter(11)};
        contentEdit.setFilters(filters);
    }

    /**
     * 设置生日的显示
     */
    public void setBirthdayMode() {
        setLable(ResourceUtils.getString("m4399_ope_perfect_info_birthday"));
        // The text view cannot be typed into, so the clear button is hidden for this mode.
        deleteButton.setVisibility(View.GONE);
        contentEdit.setVisibility(View.GONE);
        contentTextView.setVisibility(View.VISIBLE);
        contentTextView.setHint(ResourceUtils.getString("m4399_ope_perfect_info_birthday_hint"));
    }

    /**
     * 设置昵称显示
     */
    public void setNicknameMode() {
        setLable(ResourceUtils.getString("m4399_ope_perfect_info_nickname"));
        deleteButton.setVisibility(View.GONE);
        contentTextView.setTextColor(ResourceUtils.getColor("m4399_ope_perfect_nickname_text"));
        contentEdit.setVisibility(View.GONE);
        contentTextView.setVisibility(View.VISIBLE);
    }

    /**
     * 让输入框不可点击
     */
    public void disableInput() {
        // Only the plain edit is disabled. The clear button stays visible but stops taking taps,
        // and the name edit and text view keep their state.
        contentEdit.setEnabled(false);
        deleteButton.setClickable(false);
    }

    /**
     * 让输入框可点击
     */
    public void enableInput() {
        contentEdit.setEnabled(true);
        deleteButton.setClickable(true);
    }

    /**
     * 设置输入
     */
    public void setTextContent(String str) {
        // Writes to the first visible of the plain edit, text view and name edit; if none is
        // visible, the string is dropped.
        if (contentEdit.getVisibility() == VISIBLE) {
            contentEdit.setText(str);
        } else if (contentTextView.getVisibility() == VISIBLE) {
            contentTextView.setText(str);
        } else if(contentEditSecond.getVisibility()==VISIBLE){
            contentEditSecond.setText(str);
        }
    }

    /**
     * 获取输入内容
     */
    public String getContent() {
        // Returns untrimmed text, unlike what the change listener receives, and returns an empty
        // string when no content widget is visible.
        if (contentEdit.getVisibility() == VISIBLE) {
            return contentEdit.getText().toString();
        } else if (contentTextView.getVisibility() == VISIBLE) {
            return contentTextView.getText().toString();
        } else if(contentEditSecond.getVisibility()==VISIBLE){
            return contentEditSecond.getText().toString();
        }
        return "";
    }

    /**
     * Receives trimmed text from whichever content widget changed.
     */
    public interface TextChangeListener{
        void onTextChange(String text);
    }

}
