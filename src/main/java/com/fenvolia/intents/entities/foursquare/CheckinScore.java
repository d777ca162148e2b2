/*
 * Reads one score entry from a JSON object into three fixed fields.
 */
package com.fenvolia.intents.entities.foursquare;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One score line of a check-in reply: {icon, message, points}.
 */
public class CheckinScore {
	private String icon;
	private String message;
	private int points;

	public CheckinScore(Context context, JSONObject score) throws JSONException {
		// Each getter throws JSONException when its key is missing, so a score with any absent
		// field is never built.
		icon = score.getString("icon");
		message = score.getString("message");
		points = score.getInt("points");
	}

	public String getIcon() {
		return icon;
	}

	public String getMessage() {
		return message;
	}

	public int getPoints() {
		return points;
	}
}
