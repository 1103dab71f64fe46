/*
 * Builds one history row in code. It is a vertical layout with 10 dp padding on every side that
 * holds two lines: the order number, and a detail line with the amount in yuan, the formatted pay
 * time and the paid state.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.TimeFormatter;

/**
 * One row of the order history: order number, then amount, time and state.
 */
public class OrderRecordRow extends LinearLayout {

    public OrderRecordRow(Context context, HistoryOrder record, int position) {
        super(context);
        setOrientation(VERTICAL);
        int padding = ResourceUtils.dpToPx(10);
        setPadding(padding, padding, padding, padding);

        TextView orderView = new TextView(context);
        orderView.setText(String.format(ResourceUtils.getString("m4399_rec_record_order"), record.getPayOrder()));
        addView(orderView);

        TextView detailView = new TextView(context);
        // The pay time is epoch seconds held as text. Multiplying by 1000L turns it into
        // milliseconds as a long, so "1500000000" gives 1500000000000 without int overflow. Text
        // that cannot be parsed becomes 0.
        String time = TimeFormatter.format(StringUtils.toInt(record.getPayTime(), 0) * 1000L, "yyyy-MM-dd HH:mm");
        // Only state code 1 is shown as paid; every other code, including 0, is shown as unpaid.
        String state = ResourceUtils.getString(record.getState().getCode() == 1
                ? "m4399_rec_record_state_paid" : "m4399_rec_record_state_unpaid");
        detailView.setText(record.getMoney() + ResourceUtils.getString("m4399_rec_unit_yuan") + "  " + time + "  " + state);
        addView(detailView);
    }
}
