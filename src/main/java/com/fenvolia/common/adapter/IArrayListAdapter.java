package com.fenvolia.common.adapter;

/**
 * What a row control may ask of the adapter that built it.
 */
public interface IArrayListAdapter<TList, TItem> {

	TList getList();

	/**
	 * Removes the item from the list and refreshes the rows.
	 */
	void deleteItem(TItem item);
}
