/*
 * Holds the item list and one layout id. It inflates a row only when the list view offers no
 * recycled one, then calls bind for every row shown. Because recycled rows keep old values, bind
 * must set every view it uses on each call.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list whose rows all come from one layout: the subclasses fill a row from its item in bind().
 */
public abstract class RowAdapter<T> extends BaseAdapter {
	protected final Context context;
	protected List<T> list;
	private final int layout;

	protected RowAdapter(Context context, List<T> list, int layout) {
		this.context = context;
		this.list = list;
		this.layout = layout;
	}

	/**
	 * Swaps in the caller's list as is and redraws.
	 */
	public void update(List<T> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so ids change when update replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		bind(convertView, list.get(position));
		return convertView;
	}

	protected abstract void bind(View row, T item);
}
