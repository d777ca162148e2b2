package com.fenvolia.common.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenvolia.common.control.ArrayListAdapterControl;
import com.fenvolia.common.control.ArrayListAdapterControlFactory;

import java.util.ArrayList;

/**
 * Shows the items of a list, one row control per item, built by the factory. The adapter works
 * on the list it was given, so changes made to that list show after notifyDataSetChanged.
 */
public class ArrayListAdapter<TList extends ArrayList<TItem>, TItem, TControl extends ArrayListAdapterControl<TItem, TList, TControl>>
		extends BaseAdapter implements IArrayListAdapter<TList, TItem> {
	protected Activity context;
	protected TList list;
	protected ArrayListAdapterControlFactory<TControl, TItem, TList> factory;
	protected ListView listView;

	public ArrayListAdapter(Activity context, TList list, ArrayListAdapterControlFactory<TControl, TItem, TList> factory, ListView listView) {
		super();
		this.context = context;
		this.list = list;
		this.factory = factory;
		this.listView = listView;
	}

	@Override
	public TList getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TItem getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A row that the list hands back is filled again with the item at the position; otherwise a
	 * new control is built for it.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		TItem item = list.get(position);
		if (convertView instanceof ArrayListAdapterControl) {
			TControl control = (TControl) convertView;
			control.setItem(item);
			control.populateControl(item);
			return control;
		}
		return factory.create(context, item, this);
	}

	/**
	 * Removes the row at the position. Saving the change is left to the caller.
	 */
	public void deleteItem(int position) {
		list.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public void deleteItem(TItem item) {
		list.remove(item);
		notifyDataSetChanged();
	}
}
