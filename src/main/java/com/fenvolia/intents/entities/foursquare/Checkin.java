/*
 * Holds one check-in read from a JSON response: the base class selects response.checkin, then init
 * stores its required id and builds a Venue from its "venue" child.
 */
package com.fenvolia.intents.entities.foursquare;

import org.json.JSONException;
import org.json.JSONObject;

public class Checkin extends JSONObjectFoursquare{


	private Venue venue;

	public Checkin(String jsonString) throws JSONException {
		super(jsonString);
	}
	
	@Override
	protected void init(JSONObject jsonObject) throws JSONException {
		setId(jsonObject);
		setVenue(new Venue(jsonObject));
	}

	public Venue getVenue() {
		return venue;
	}

	public void setVenue(Venue venue) {
		this.venue = venue;
	}

	@Override
	protected String getRootElementName() {
		return "checkin";
	}
	
	
}
