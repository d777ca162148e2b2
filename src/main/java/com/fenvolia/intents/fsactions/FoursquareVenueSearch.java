package com.fenvolia.intents.fsactions;

import android.content.Context;
import android.location.Location;

import com.fenvolia.common.action.Action2;
import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.ServiceCheckin;
import com.fenvolia.intents.entities.foursquare.Venue;
import com.fenvolia.web.HttpRequest;
import com.fenvolia.web.HttpResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches venues around a location. The last results are kept as a cache, in memory and in a
 * preference together with the location they were found for, so a new screen can show them first.
 */
public class FoursquareVenueSearch {
	private static final String SEARCH_URL = FoursquareAction.BASE_URL + "venues/search";
	private static final String VENUE_SEARCH_CACHE = "venueSearchCache";
	private static final String VENUE_SEARCH_CACHE_LOCATION = "venueSearchCacheLocation";
	/**
	 * Cached venues are shown only within this many metres of where they were found.
	 */
	private static final int CACHE_RADIUS = 500;
	private static final int LIMIT = 30;
	private Context context;
	private ArrayList<Venue> cachedVenues;
	private Location cachedLocation;

	public FoursquareVenueSearch(Context context) {
		this.context = context;
	}

	/**
	 * Runs on its own thread and hands the venues, or null when the search failed, to callback
	 * together with autoRefresh. A blank query searches all venues around the location.
	 */
	public void search(final String query, final Location location, final HttpRequest.HttpRequestRetryAction actionForRetries,
			final Action2<ArrayList<Venue>, Boolean> callback, final boolean autoRefresh) {
		new Thread() {
			@Override
			public void run() {
				ArrayList<Venue> venues = null;
				try {
					HttpRequest req = new HttpRequest(ActivityFsIntents.getIgnoreCertificateErrors(context));
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("oauth_token", ActivityFsIntents.getTokenFromPreferences(context)));
					data.add(new BasicNameValuePair("ll", location.getLatitude() + "," + location.getLongitude()));
					data.add(new BasicNameValuePair("limit", Integer.toString(LIMIT)));
					if (query != null && query.trim().length() > 0)
						data.add(new BasicNameValuePair("query", query.trim()));
					HttpResult result = req.sendGet(SEARCH_URL, data, 3, 5, actionForRetries);
					if (result != null && result.isSuccess()) {
						JSONArray venuesJson = new JSONObject(result.getResult()).getJSONObject("response").getJSONArray("venues");
						venues = parseVenues(venuesJson);
						saveCache(venuesJson, location, venues);
					}
				} catch (Exception e) {
					ServiceCheckin.notifyException(context, e);
				}
				callback.run(venues, autoRefresh);
			}
		}.start();
	}

	/**
	 * The cached venues when they were found within CACHE_RADIUS of location, otherwise null (also
	 * for a null location or an empty cache).
	 */
	public ArrayList<Venue> getCachedVenues(Location location) {
		if (cachedVenues == null)
			loadCache();
		if (location == null || cachedVenues == null || cachedLocation.distanceTo(location) > CACHE_RADIUS)
			return null;
		return cachedVenues;
	}

	private ArrayList<Venue> parseVenues(JSONArray venuesJson) throws JSONException {
		ArrayList<Venue> venues = new ArrayList<Venue>();
		for (int i = 0; i < venuesJson.length(); i++)
			venues.add(new Venue(venuesJson.getJSONObject(i), false));
		return venues;
	}

	private void saveCache(JSONArray venuesJson, Location location, ArrayList<Venue> venues) {
		ActivityFsIntents.setPreference(context, VENUE_SEARCH_CACHE, venuesJson.toString());
		ActivityFsIntents.setPreference(context, VENUE_SEARCH_CACHE_LOCATION, location.getLatitude() + "," + location.getLongitude());
		cachedLocation = location;
		cachedVenues = venues;
	}

	/**
	 * Reads the cache saved by an earlier search, if any.
	 */
	private void loadCache() {
		String venuesString = ActivityFsIntents.getPreference(context, VENUE_SEARCH_CACHE);
		String locationString = ActivityFsIntents.getPreference(context, VENUE_SEARCH_CACHE_LOCATION);
		if (venuesString == null || locationString == null || venuesString.equals(""))
			return;
		try {
			String[] latLng = locationString.split(",");
			Location location = new Location("cache");
			location.setLatitude(Double.parseDouble(latLng[0]));
			location.setLongitude(Double.parseDouble(latLng[1]));
			cachedVenues = parseVenues(new JSONArray(venuesString));
			cachedLocation = location;
		} catch (JSONException e) {
			ServiceCheckin.notifyException(context, e, venuesString);
		}
	}
}
