/*
 * Generic adapter base for lists of BaseItem subtypes. It holds the list, reports its size and
 * gives subclasses helpers that inflate a layout by resource name, find a child by id name and
 * fetch an item cast to the caller's type. getItem returns null, getItemId returns 0 and getView
 * returns convertView, so real rows come from subclasses.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import cn.m4399.operate.model.BaseItem;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 列表项适配器模块
 */
public class ItemListAdapter extends BaseAdapter {

	/**
	 * 当前上下文引用
	 */
	protected Context mContext;

	/**
	 * 列表项集合
	 */
	protected List<? extends BaseItem> items;

	/**
	 * 构造
	 * 
	 * @param mContext
	 * @param items
	 */
	public ItemListAdapter(Context mContext, List<? extends BaseItem> items) {
		super();
		this.mContext = mContext;
		this.items = items;
	}
	
	public void setItems(List<? extends BaseItem> items){
		this.items = items;
		notifyDataSetChanged();
	}

	/***
	 * 返回当前适配器内项的数量
	 */
	@Override
	public int getCount() {
		// A null list counts as empty, so the list can be shown before setItems supplies data.
		return items == null ? 0 : items.size();
	}

	/**
	 * 返回当前列表项的Item
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * 返回当前列表项的id
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 返回当前列表项的View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	/**
	 * 使用名称查找当前视图内的组件对像
	 * 
	 * @param parent
	 *            父对像
	 * @param idName
	 *            名称
	 * @return 成功返回对像、否则为null
	 */
	@SuppressWarnings("unchecked")
	protected <T extends View> T findViewByName(View parent, String idName) {
		// The cast is unchecked and its target type is inferred from the assignment, so a
		// mismatched type fails with ClassCastException at the caller rather than here.
		return (T) parent.findViewById(ResourceUtils.getId(idName));
	}

	/**
	 * 返回指定位置的列表项对像
	 * 
	 * @param pos
	 *            指定项的位置
	 * @return 返回列表项对像
	 */
	@SuppressWarnings("unchecked")
	protected <T extends BaseItem> T getItemAt(int pos) {
		return (T) items.get(pos);
	}

	/**
	 * 使用指定的布局名称来加载视图并传回视图对像
	 * 
	 * @param resName
	 *            名称
	 * @return 视图的对像
	 */
	protected View inflateLayout(String resName) {
		return LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(resName), null);
	}
}
