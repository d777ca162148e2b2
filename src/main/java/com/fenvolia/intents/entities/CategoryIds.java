/*
 * A StringList of category ids that returns "§§§§" from getSeparator; the String constructor
 * passes the stored text to the base.
 */
package com.fenvolia.intents.entities;

import com.fenvolia.intents.StringList;

public class CategoryIds extends StringList{
	private static final long serialVersionUID = 4278145985705059979L;
	public CategoryIds(String pref) {
		super(pref);
	}
	public CategoryIds() {
	}
	@Override
	protected String getSeparator() {
		return "§§§§";
	}
}
