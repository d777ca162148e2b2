package com.fenvolia.common.control;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.fenvolia.common.adapter.IArrayListAdapter;
import com.fenvolia.common.entities.ArrayListAdapterItem;

/**
 * A row of an ArrayListAdapter. The constructor inflates getLayoutResId() into the row and then
 * calls populateControl with the item.
 */
public abstract class ArrayListAdapterControl<TItem, TList, TControl extends ArrayListAdapterControl<TItem, TList, TControl>>
		extends LinearLayout {
	protected Activity context;
	protected TItem item;
	protected IArrayListAdapter<TList, TItem> adapter;

	public ArrayListAdapterControl(Activity context, TItem item, IArrayListAdapter<TList, TItem> adapter) {
		super(context);
		this.context = context;
		this.item = item;
		this.adapter = adapter;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(getLayoutResId(), this);
		populateControl(item);
	}

	protected abstract int getLayoutResId();

	public abstract void populateControl(TItem item);

	public TItem getItem() {
		return item;
	}

	public void setItem(TItem item) {
		this.item = item;
	}

	/**
	 * Removes this row's item. An ArrayListAdapterItem deletes itself, which saves its list; the
	 * adapter then drops the item (if still there) and refreshes.
	 */
	protected void deleteSelf() {
		if (item instanceof ArrayListAdapterItem)
			((ArrayListAdapterItem<?, ?, ?>) item).delete(context);
		adapter.deleteItem(item);
	}
}
