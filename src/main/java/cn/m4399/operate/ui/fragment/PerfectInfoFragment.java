/*
 * Shows the user's profile form, fills it from the server and posts edits back. onCreateView binds
 * the five field views and the submit button, puts the session's nickname into its field and
 * starts loadInfo, which fills the other four fields from the personal-info reply. Both requests
 * start from baseParams, which carries the device JSON and the user's state. submit shows loading
 * on the button, posts the four editable fields and, on code 200, shows a success toast and leaves
 * through close().
 */
package cn.m4399.operate.ui.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Locale;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.api.ApiUrls;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.model.PersonalInfo;
import cn.m4399.operate.ui.widget.CommonEditView;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.operate.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 个人资料：昵称、真实姓名、生日、QQ、手机，读取后可修改提交
 */
public class PerfectInfoFragment extends Fragment {
    private CommonEditView nicknameView;
    private CommonEditView realnameView;
    private CommonEditView birthdayView;
    private CommonEditView qqView;
    private CommonEditView phoneView;
    private SureButtonView submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view id are resolved by resource name at runtime through
        // ResourceUtils, so these names must match the entries in the layout.
        View v = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_perfect_info_fragment"), container, false);
        CommonNavView navView = v.findViewById(ResourceUtils.getId("perfect_nav"));
        nicknameView = v.findViewById(ResourceUtils.getId("perfect_nickname"));
        realnameView = v.findViewById(ResourceUtils.getId("perfect_realname"));
        birthdayView = v.findViewById(ResourceUtils.getId("perfect_birthday"));
        qqView = v.findViewById(ResourceUtils.getId("perfect_qq"));
        phoneView = v.findViewById(ResourceUtils.getId("perfect_phone"));
        submitButton = v.findViewById(ResourceUtils.getId("perfect_submit"));

        navView.setLeftText(ResourceUtils.getString("m4399_ope_perfect_info_title"));
        // Only the left action does anything; it leaves the page the same way a successful submit
        // does.
        navView.setINavListener(new CommonNavView.NavListener() {
            @Override
            public void onLeftClick() {
                close();
            }

            @Override
            public void onRightClick() {
            }
        });
        nicknameView.setNicknameMode();
        // The nickname comes from the session's user info, not from the server reply; loadInfo
        // fills only the other four fields.
        nicknameView.setTextContent(SdkSession.getInstance().getUserInfo().getNick());
        realnameView.setRealNameMode();
        birthdayView.setBirthdayMode();
        qqView.setQqMode();
        phoneView.setPhoneMode();
        submitButton.setMessage(ResourceUtils.getString("m4399_ope_perfect_info_submit"));

        // The birthday is set through a date picker that opens on click, not by typing.
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickBirthday();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        // Called after all views are bound, because the reply handler writes into these field
        // views.
        loadInfo();
        return v;
    }

    private RequestParams baseParams() {
        // A new RequestParams is built on each call, so submit can add its fields without changing
        // what loadInfo sends.
        RequestParams params = new RequestParams();
        params.put("device", SdkSession.getInstance().getDeviceJson());
        params.put("state", SdkSession.getInstance().getUserInfo().getState());
        return params;
    }

    private void loadInfo() {
        new HttpClient().post(ApiUrls.personalInfoUrl, baseParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The reply can arrive after the fragment is detached; with no activity, the
                // fields and the toast are skipped.
                if (getActivity() == null) {
                    return;
                }
                // Success is judged by the code in the body, so an HTTP success carrying any other
                // code shows the server's message instead.
                if (response.optInt("code") == 200) {
                    PersonalInfo info = new PersonalInfo(response.optJSONObject("result"));
                    realnameView.setTextContent(info.getRealname());
                    birthdayView.setTextContent(info.getBirthday());
                    qqView.setTextContent(info.getQq());
                    phoneView.setTextContent(info.getPhone());
                } else {
                    ToastUtil.showToast(getActivity(), response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.showToast(getActivity(), ResourceUtils.getString("m4399_ope_perfect_info_failure"));
            }
        });
    }

    private void pickBirthday() {
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // DatePicker months are zero-based, hence month + 1, and Locale.US keeps the
                // digits ASCII; for example, picking 5 March 1990 gives month 2 and the text
                // "1990-03-05".
                birthdayView.setTextContent(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
            }
        }, 1990, 0, 1).show();
    }

    private void submit() {
        // Loading is hidden in both outcomes, but only while an activity is still attached.
        submitButton.showLoading();
        RequestParams params = baseParams();
        // Only these four fields are sent; the nickname field is not part of the save request.
        params.put("personal_realname", realnameView.getContent());
        params.put("personal_birthday", birthdayView.getContent());
        params.put("personal_qq", qqView.getContent());
        params.put("personal_phone", phoneView.getContent());
        new HttpClient().post(ApiUrls.personalInfoSaveUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (getActivity() == null) {
                    return;
                }
                submitButton.hideLoading();
                if (response.optInt("code") == 200) {
                    ToastUtil.showToast(getActivity(), ResourceUtils.getString("m4399_ope_perfect_info_success"));
                    // On success, the page leaves by the same route as the back action.
                    close();
                } else {
                    ToastUtil.showToast(getActivity(), response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (getActivity() == null) {
                    return;
                }
                submitButton.hideLoading();
                ToastUtil.showToast(getActivity(), ResourceUtils.getString("m4399_ope_perfect_info_failure"));
            }
        });
    }

    /**
     * Back to the settings page in the user centre; alone in its own activity, the activity closes.
     */
    private void close() {
        // Popping reverses the last back-stack transaction; with an empty stack there is nothing
        // to pop, so finishing the activity is the only way out.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }
}
