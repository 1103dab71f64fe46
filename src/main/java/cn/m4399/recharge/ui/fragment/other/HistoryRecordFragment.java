/*
 * Shows the order history page: initData fetches the RecordManager singleton, and initViews
 * registers this fragment as a RecordCallback on it, so load events drive the UI. While loading,
 * onLoading nudges the progress bar. onRecordsLoaded then hides the bar and shows either the
 * empty-state text or a ListView whose adapter reads the records field by index. Because the
 * adapter reads that field directly, each row reflects the array stored by the most recent
 * onRecordsLoaded. The callback is removed in onDestroyView, so it pairs with the registration
 * made when the view was built.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.recharge.core.record.RecordCallback;
import cn.m4399.recharge.core.record.RecordManager;
import cn.m4399.recharge.model.HistoryOrder;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.OrderRecordRow;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class HistoryRecordFragment extends BaseFragment implements RecordCallback {
    /**
     * Replaced on every onRecordsLoaded; RecordAdapter reads this field by index, so its count and
     * items follow whatever array was stored here last.
     */
    private HistoryOrder[] records;
    private ListView listView;
    private SmoothProgressBar progressBar;
    private RecordManager recordManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An expired fragment returns the base view and skips the nav bar, the views and the
        // callback registration.
        if (checkExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(getLayoutId("m4399_rec_page_history_record"), container, false);
        initNavBar();
        initViews();
        return rootView;
    }

    private void initNavBar() {
        navBar = (RechargeNavBarView) rootView.findViewById(ResourceUtils.getViewId("nav"));
        navBar.setLeftText(ResourceUtils.getString("m4399_rec_my_order"));
        navBar.setRightVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {

            @Override
            public void onLeftClick() {
                getActivity().onBackPressed();
            }

            @Override
            public void onRightClick() {
            }
        });
    }

    @Override
    protected void initData() {
        // initViews dereferences this field, so initData has to have run before onCreateView
        // reaches initViews.
        recordManager = RecordManager.getInstance();
    }

    @Override
    protected void initViews() {
        progressBar = (SmoothProgressBar) rootView.findViewById(ResourceUtils.getViewId("smooth_progressbar"));
        // Registering in initViews means the callbacks may arrive after the view exists, since
        // they touch progressBar and the layout; onDestroyView unregisters before the view goes.
        recordManager.addCallback(this);
    }

    @Override
    public void onDestroyView() {
        recordManager.removeCallback(this);
        super.onDestroyView();
    }

    @Override
    public void onLoading() {
        // Math.random() is in [0, 1), so the cast gives a value from 0 to 99; this only animates
        // the bar and does not track real progress.
        progressBar.setProgress((int) (Math.random() * 100));
    }

    @Override
    public void onRecordsLoaded(int errorCode) {
        // errorCode is not read; the outcome is judged only by what getRecords returns.
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);

        // A null or empty result shows the empty-state text and hides the list container, so the
        // adapter is never built with a null array; records show the container again.
        records = recordManager.getRecords();
        if (records == null || records.length <= 0) {
            ((TextView) findViewByName("tv_no_record")).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewByName("ll_record_container")).setVisibility(View.GONE);
            return;
        }
        Logger.info("After refresh, %d record found.", records.length);
        ((TextView) findViewByName("tv_no_record")).setVisibility(View.GONE);
        ((LinearLayout) findViewByName("ll_record_container")).setVisibility(View.VISIBLE);
        listView = (ListView) findViewByName("lv_order_list");
        if (listView != null) {
            listView.removeAllViewsInLayout();
            listView = (ListView) findViewByName("lv_order_list");
            // A new adapter is set on every load; getView builds a fresh OrderRecordRow from the
            // record and its position for each row, without reusing convertView.
            listView.setAdapter(new RecordAdapter());
        }
    }

    @Override
    public void onRecordSelected(HistoryOrder record) {
    }

    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.length;
        }

        @Override
        public Object getItem(int position) {
            return records[position];
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the row position, since records have no id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return new OrderRecordRow(getActivity(), records[position], position);
        }
    }
}
