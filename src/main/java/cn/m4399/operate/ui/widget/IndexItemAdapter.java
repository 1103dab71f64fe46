/*
 * Adapts a list of name/value pairs into index entries, where the name is the resource name of a
 * label string and the value is the resource name of an icon drawable, both resolved each time an
 * entry is bound.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.model.NameValue;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

public class IndexItemAdapter extends BaseAdapter {

    protected Context mContext;

    /**
     * May be null; getCount then reports zero, so the list shows no entries.
     */
    private List<NameValue> items;

    public IndexItemAdapter(Context context, List<NameValue> itemDatas) {

        super();
        this.mContext = context;
        this.items = itemDatas;
    }

    /**
     * Replaces the whole list and notifies observers so attached views redraw with the new
     * entries.
     */
    public void setItems(List<NameValue> itemDatas) {
        this.items = itemDatas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NameValue nv = items.get(position);

        LayoutInflater lif = LayoutInflater.from(mContext);

        // The layout is resolved by name at run time and inflated with no parent, so each call
        // builds a fresh entry view.
        View view = lif.inflate(ResourceUtils.getLayoutId("m4399_ope_index_item"), null);

        ImageView iv = (ImageView) view.findViewById(ResourceUtils.getResId("icon"));
        TextView tv = (TextView) view.findViewById(ResourceUtils.getResId("name_tv"));

        tv.setText(ResourceUtils.getString(nv.getName()));
        iv.setImageResource(ResourceUtils.getDrawableId(nv.getValue()));

        return view;
    }

}
