/*
 * Base adapter that serves the caller's list to an AdapterView using one row layout. getView
 * inflates a row only when no recycled row is offered, keeps its ViewHolder in the row's tag, and
 * passes the holder and the item to the subclass's bindView. A null list counts as empty.
 */
package com.caldalor.zbj.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 通用列表适配器：每行用同一个布局，子类在 bindView 里把一条数据填进行视图。
 * 持有调用方传入的列表本身，调用方改动列表后调用 notifyDataSetChanged 即可刷新。
 */
public abstract class MyAdapter<T> extends BaseAdapter {

	private List<T> mData;
	private int mLayoutRes;

	public MyAdapter(List<T> mData, int mLayoutRes) {
		this.mData = mData;
		this.mLayoutRes = mLayoutRes;
	}

	@Override
	public int getCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * bindView runs on every call, recycled rows included, so it must set every field that a
	 * previous item may have filled.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(mLayoutRes, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, getItem(position));
		return convertView;
	}

	public abstract void bindView(ViewHolder holder, T obj);

	/**
	 * 一行的控件，bindView 通过它按 id 填值
	 */
	public static class ViewHolder {
		private View item;

		public ViewHolder(View item) {
			this.item = item;
		}

		/**
		 * Looks the view up by id on each call and returns this, so calls can chain, as
		 * holder.setText(a, x).setText(b, y).
		 */
		public ViewHolder setText(int id, CharSequence text) {
			((TextView) item.findViewById(id)).setText(text);
			return this;
		}
	}
}
