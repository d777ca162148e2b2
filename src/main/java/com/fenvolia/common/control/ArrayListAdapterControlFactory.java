package com.fenvolia.common.control;

import android.app.Activity;

import com.fenvolia.common.adapter.IArrayListAdapter;

/**
 * Builds the row control of one item for an ArrayListAdapter.
 */
public interface ArrayListAdapterControlFactory<TControl, TItem, TList> {
	TControl create(Activity context, TItem item, IArrayListAdapter<TList, TItem> adapter);
}
