/*
 * A list of FsVenue stored as each venue's toString followed by "%&%/". The String constructor
 * splits on that marker, skips empty pieces and parses each remaining piece as an FsVenue, so null
 * or empty text gives an empty list.
 */
package com.fenvolia.intents.entities;

import java.util.ArrayList;

public class FsVenues extends ArrayList<FsVenue>{
	private static final long serialVersionUID = 2028874398460251502L;
	
	public FsVenues() {
		super();
	}
	
	public FsVenues(String prefString) {
		if(prefString==null||prefString.equals(""))return;
		String[] split = prefString.split("%&%/");
		for (String venueString : split) {
			if(venueString==null||venueString.equals(""))continue;
			FsVenue venue = new FsVenue(venueString);
			this.add(venue);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		for (FsVenue venue : this) {
			buffer.append(venue.toString());
			buffer.append("%&%/");
		}
		return buffer.toString();
	}
}
