/*
 * An ArrayList of strings that can be built from one preference string and written back to one,
 * split and joined on the separator a subclass supplies.
 */
package com.fenvolia.intents;

import java.util.ArrayList;

public abstract class StringList extends ArrayList<String> {

	private static final long serialVersionUID = -1088615661447726635L;

	public StringList(String pref) {
		
		// split treats the separator as a regular expression and drops trailing empty pieces, so
		// the trailing separator that toString adds gives no extra element: "a;b;" with ";" yields
		// [a, b].
		String [] values = pref.split(getSeparator());
		for(String value:values) {
			this.add(value);
		}
		
	}
	
	public StringList() {
		super();
	}
	
	protected abstract String getSeparator();
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		for(String thisone:this) {
			sb.append(thisone);
			sb.append(getSeparator());
		}
		
		
		return sb.toString();
	}
	

}
