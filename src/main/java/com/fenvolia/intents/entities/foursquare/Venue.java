/*
 * Holds a venue's id, name, distance, first category, and current and total check-in counts, all
 * filled by init from the node the base class selects. Coordinates and order are not read from
 * JSON and change only through their setters. getLocation wraps the stored coordinates in an
 * android Location.
 */
package com.fenvolia.intents.entities.foursquare;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Venue extends JSONObjectFoursquare{

	private String name;
	private int distance;
	private String category;
	private String categoryIcon;
	private int order;
	private int hereNow;
	private int checkedInTotal;
	private double latitude;
	private double longitude;

	public Venue(String jsonString) throws JSONException {
		super(jsonString);
	}
	
	public Venue(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}
	
	/**
	 * With hasRoot false the given object is itself the venue, rather than holding it under a
	 * "venue" key.
	 */
	public Venue(JSONObject jsonObject,boolean hasRoot) throws JSONException {
		super(jsonObject,hasRoot);
	}
	
	/**
	 * Leaves every field at its default and parses nothing.
	 */
	public Venue() {
		super();
	}
	
	@Override
	protected void init(JSONObject jsonObject) throws JSONException {
		
				// An id is required, and a missing one throws out of the constructor, while a
				// missing name only leaves name null.
				setId(jsonObject);
			
				setName(tryGetString(jsonObject, "name"));
				
				if(jsonObject.has("location"))
				{
						// When "location" is present, its "distance" is required and throws if
						// absent.
						setDistance(jsonObject.getJSONObject("location").getInt("distance"));
				}
						
				if(jsonObject.has("categories"))
				{
						JSONArray categories = jsonObject.getJSONArray("categories");
						
						// Only the first category is used; an empty array leaves category and icon
						// null.
						if(categories.length()>0)
						{
							JSONObject category = categories.getJSONObject(0);
							
							setCategory(category.getString("name"));
							
							setCategoryIcon(category.getString("icon"));
						}	
				}	
				
				if(jsonObject.has("hereNow"))
				{
					setHereNow(jsonObject.getJSONObject("hereNow").getInt("count"));
				}
				
				if(jsonObject.has("stats"))
				{
					setCheckedInTotal(jsonObject.getJSONObject("stats").getInt("checkinsCount"));
				}

	}

	


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	protected String getRootElementName() {
		return "venue";
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategoryIcon() {
		return categoryIcon;
	}

	public void setCategoryIcon(String categoryIcon) {
		this.categoryIcon = categoryIcon;
	}

	public int getHereNow() {
		return hereNow;
	}

	public void setHereNow(int hereNow) {
		this.hereNow = hereNow;
	}

	public int getCheckedInTotal() {
		return checkedInTotal;
	}

	public void setCheckedInTotal(int checkedInTotal) {
		this.checkedInTotal = checkedInTotal;
	}
	
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Location getLocation()
	{
		// Coordinates are 0.0 when never set; the provider is fixed as "network".
		Location l = new Location("network");
		l.setLatitude(getLatitude());
		l.setLongitude(getLongitude());
		
		return l;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	
	
}
