/*
 * Builds a help screen with a navigation bar, a phone number that opens the dialer, a QQ number
 * that is copied on tap, and six fixed help topics read from string resources. onCreateView
 * returns the base view when checkExpired reports true. Otherwise it inflates the layout, finds
 * the views in initViews, and only then attaches the click listeners, which need those views. The
 * navigation bar's right-hand orders entry is hidden; its handler swaps in a HistoryRecordFragment
 * on the back stack.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 帮助页
 */
public class HelpFragment extends BaseFragment {
    private ListView helpList;
    private TextView qqView;
    private TextView phoneView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On expiry none of the views are built or bound.
        if (checkExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_help_layout"), container, false);
        initViews();
        bindListeners();
        return rootView;
    }

    private void bindListeners() {
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only fills in the dialer and does not place the call. The ",3" after
                // the hotline is a pause followed by an extra digit, sent once the call connects.
                Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + getString("m4399_rec_hotline_4399") + ",3"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the text exactly as the view displays it.
                DeviceUtils.copyToClipboard(getActivity(), qqView.getText().toString());
                ToastUtil.showToast(getActivity(), ResourceUtils.getString("m4399_ope_copy_qq_success"));
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews() {
        // The navigation bar is set up first, and phoneView and qqView must be found here before
        // bindListeners runs.
        setupNavBar();
        phoneView = (TextView) rootView.findViewById(ResourceUtils.getViewId("client_phone"));
        qqView = (TextView) rootView.findViewById(ResourceUtils.getViewId("rec_customer_qq"));
        helpList = (ListView) rootView.findViewById(ResourceUtils.getViewId("lv"));
        HelpAdapter helpAdapter = new HelpAdapter();
        helpList.setAdapter(helpAdapter);
    }

    /**
     * 设置导航条
     */
    private void setupNavBar() {
        navBar = (RechargeNavBarView) rootView.findViewById(ResourceUtils.getViewId("nav"));
        navBar.setLeftText(ResourceUtils.getString("m4399_rec_help_title"));
        navBar.setRightText(ResourceUtils.getString("m4399_rec_my_order"));
        // The orders text is set yet hidden by this call.
        navBar.setRightVisible(false);

        // 设置点击监听
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {
            @Override
            public void onLeftClick() {
                // A left click goes through the activity's own back handling.
                getActivity().onBackPressed();
            }

            @Override
            public void onRightClick() {
                HistoryRecordFragment fragment = new HistoryRecordFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Replaces the content container and pushes the transaction on the back stack
                // under the class name, so back returns to this help page. commitAllowingStateLoss
                // commits even after the activity's state was saved.
                transaction.replace(ResourceUtils.getViewId("frag_content"), fragment);
                transaction.addToBackStack(fragment.getClass().getName());
                transaction.commitAllowingStateLoss();
            }
        });
    }

    class HelpAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Fixed at six to match cases 0 to 5 in getView, so adding a topic needs both changed.
            return 6;
        }

        @Override
        public Object getItem(int i) {
            // The item is the position itself and the id is always 0; nothing in this file reads
            // either.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // A new row is inflated on each call, and the passed-in view is not reused.
            view = inflater.inflate(ResourceUtils.getLayoutId("m4399_rec_help_item"), null);
            TextView title = (TextView) view.findViewById(ResourceUtils.getViewId("title"));
            TextView content = (TextView) view.findViewById(ResourceUtils.getViewId("content"));

            // Each position maps to one pair of title and content strings; a position outside 0 to
            // 5 would keep the layout's default texts.
            switch (i) {
                case 0:
                    title.setText(ResourceUtils.getString("m4399_rec_one_card_pass"));
                    content.setText(ResourceUtils.getString("m4399_rec_one_card_pass_content"));
                    break;
                case 1:
                    title.setText(ResourceUtils.getString("m4399_rec_yidong_recharge"));
                    content.setText(ResourceUtils.getString("m4399_rec_yidong_recharge_content"));
                    break;
                case 2:
                    title.setText(ResourceUtils.getString("m4399_rec_liantong_recharge"));
                    content.setText(ResourceUtils.getString("m4399_rec_liantong_recharge_content"));
                    break;
                case 3:
                    title.setText(ResourceUtils.getString("m4399_rec_dianxin_recharge"));
                    content.setText(ResourceUtils.getString("m4399_rec_dianxin_recharge_content"));
                    break;
                case 4:
                    title.setText(ResourceUtils.getString("m4399_rec_junka_recharge"));
                    content.setText(ResourceUtils.getString("m4399_rec_junka_recharge_content"));
                    break;
                case 5:
                    title.setText(ResourceUtils.getString("m4399_rec_youbi_recahrge"));
                    content.setText(ResourceUtils.getString("m4399_rec_youbi_recahrge_content"));
                    break;
            }
            return view;
        }
    }
}
