package com.fenvolia.common.entities;

import android.content.Context;

/**
 * An item of an ArrayListAdapter that has an id and a name and can save and delete itself.
 */
public abstract class ArrayListAdapterItem<TList, TItem, TControl> {
	private String name;

	public ArrayListAdapterItem() {
		super();
	}

	/**
	 * Identifies the item within its list.
	 */
	public abstract Object getAdapterItemId();

	/**
	 * Removes the item from the list it belongs to and saves that list.
	 */
	public abstract void delete(Context context);

	public abstract void save(Context context);

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
