/*
 * Base adapter that keeps its own copy of the items, so later changes to a caller's list don't
 * reach it. addItems and clearItems notify observers; subclasses supply the views.
 */
package com.cyvolio.share.subtitle;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 一般的BaseAdapter子类可以只需要继承此类，并定义相应的视图绘制
 * 
 * @param <T> 数据条目
 */
public abstract class ItemAdapter<T> extends BaseAdapter {
	private ArrayList<T> items;

	public ItemAdapter() {
		this((ArrayList<T>) null);
	}

	public ItemAdapter(ArrayList<T> list) {
		items = new ArrayList<T>();
		if (list != null)
			items.addAll(list);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are cleared or added.
		return position;
	}

	public void addItems(Collection<? extends T> l) {
		items.addAll(l);
		notifyDataSetChanged();
	}

	public void clearItems() {
		items.clear();
		notifyDataSetChanged();
	}
}
