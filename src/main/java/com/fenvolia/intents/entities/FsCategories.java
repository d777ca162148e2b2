/*
 * A list of FsCategory stored as text in which each category's toString is followed by "%&%/". The
 * String constructor splits on that marker and skips empty pieces, so null or empty text gives an
 * empty list.
 */
package com.fenvolia.intents.entities;

import java.util.ArrayList;

public class FsCategories extends ArrayList<FsCategory>{
	private static final long serialVersionUID = 2028874398460351502L;
	
	public FsCategories() {
		super();
	}
	
	public FsCategories(String prefString) {
		if(prefString==null||prefString.equals(""))return;
		String[] split = prefString.split("%&%/");
		for (String catName : split) {
			if(catName==null||catName.equals(""))continue;
			FsCategory cat = new FsCategory(catName);
			this.add(cat);
		}
	}
	
	public FsCategory getByName(String name) {
		for (FsCategory cat : this) {
			// The match is exact and case-sensitive; null is returned when no name matches.
			if(cat.getName().equals(name)) return cat;
		}
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		for (FsCategory cat : this) {
			buffer.append(cat.toString());
			buffer.append("%&%/");
		}
		return buffer.toString();
	}
	
}
