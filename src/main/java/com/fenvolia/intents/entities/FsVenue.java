/*
 * Describes a venue by id, name, visit count, optional category ids and shout. It converts to and
 * from the '@'-joined text that toString writes and the String constructor reads. Equality and
 * hashing use only the venue id. toString leaves out the shout, so the shout is lost on a round
 * trip.
 */
package com.fenvolia.intents.entities;

import com.fenvolia.intents.StringList;

import java.util.regex.Pattern;

public class FsVenue{
	private String venueName; 
	private String venueId;
	private String shout;
	private int timesVisited;
	private CategoryIds categoryIds;
	/**
	 * Matches a piece made only of digits, which marks where the visit count begins after a name
	 * that may itself contain '@'.
	 */
	Pattern intPattern;

	public FsVenue() {
		super();
		intPattern = Pattern.compile("[0-9]+");
	}
	
	/**
	 * Parses id@name@visits@categoryIds and needs at least one '@'. For example,
	 * "a1@Joe@Cafe@12@x" gives the name "Joe@Cafe", 12 visits and category ids read from "x".
	 */
	public FsVenue(String prefString) {
		super();
		intPattern = Pattern.compile("[0-9]+");
		String[] split = prefString.split("@");
		venueId = split[0];
		venueName = split[1];
		if(split.length>2) {
			int i;
			// Venue names containing '@' are joined back until the visit count is found
			for (i = 2; i < split.length; i++) {
				if(intPattern.matcher(split[i]).matches()) {
					break;
				}
				venueName = new StringBuilder(venueName).append("@").append(split[i]).toString();
			}
			// If no digit piece was found, i equals split.length and the count stays 0; for
			// example, "a1@Joe@Cafe" gives the name "Joe@Cafe" and 0 visits.
			if(split.length>i)
				timesVisited=Integer.parseInt(split[i]);
			if(split.length>i+1) {
				categoryIds = new CategoryIds(split[i+1]);
			}
		}
	}
	
	public void setVenueName(String venueName) {
		this.venueName = venueName;
	}
	
	public String getVenueName() {
		return venueName;
	}
	
	public void setVenueId(String venueId) {
		this.venueId = venueId;
	}
	
	public String getVenueId() {
		return venueId;
	}
	
	public String toString(){
		// The visit count is always written, even when it is 0, and the parser relies on it to
		// find the end of the name.
		String toString = String.format("%s@%s",getVenueId(),getVenueName());
		toString = new StringBuilder(toString).append("@").append(getTimesVisited()).toString();
		if(categoryIds!=null) 
			toString = new StringBuilder(toString).append("@").append(categoryIds.toString()).toString();
		return toString;
		
	}

	public void setTimesVisited(int timesVisited) {
		this.timesVisited = timesVisited;
	}

	public int getTimesVisited() {
		return timesVisited;
	}
	
	public void addCategoryId(String catId) {
		// The list is created lazily, so getCategoryIds returns null until an id is added or
		// parsed.
		if(categoryIds == null)
			categoryIds = new CategoryIds();
		categoryIds.add(catId);
	}
	
	public StringList getCategoryIds(){
		return categoryIds;
	}
	
	@Override
	public boolean equals(Object o) {
		return getVenueId().equals(((FsVenue)o).getVenueId());
	}
	
	@Override
	public int hashCode() {
		return getVenueId().hashCode();
	}

	public void setVenueShout(String shoutFromExtras) {
		shout = shoutFromExtras;
	}

	public String getVenueShout() {
		return shout;
	}
}
