/*
 * Links a spoken command to an FsVenue and to IntentCheckinTasker check-in settings, identified by
 * an int id. It converts to and from a JSON object with keys "v", "c", "i" and "id". The venue and
 * the settings are nested as their own string forms, so toString and init must use the same keys.
 */
package com.fenvolia.intents.entities;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinVoiceItem implements Comparable<CheckinVoiceItem> {
	private FsVenue fsVenue;
	private String voiceCommand;
	private IntentCheckinTasker intentConfig;
	private int id;

	/**
	 * If the text fails to parse, the error is swallowed and every field keeps its default: null
	 * references and id 0.
	 */
	public CheckinVoiceItem(Context context, String asString) {
		JSONObject json;
		try {
			json = new JSONObject(asString);
			init(context, json);
		} catch (JSONException e) {
		}
	}

	public CheckinVoiceItem(Context context, JSONObject json) {
		init(context, json);
	}

	/**
	 * Fields are set in key order, and the first missing key throws and stops the rest; for
	 * example, a missing "i" leaves intentConfig null and id 0.
	 */
	private void init(Context context, JSONObject json) {
		try {
			setFsVenue(new FsVenue(json.getString("v")));
			setVoiceCommand(json.getString("c"));
			setIntentConfig(new IntentCheckinTasker(context, json.getString("i")));
			setId(json.getInt("id"));
		} catch (JSONException e) {
		}
	}

	public CheckinVoiceItem() {
	}

	public FsVenue getFsVenue() {
		return fsVenue;
	}

	public void setFsVenue(FsVenue fsVenue) {
		this.fsVenue = fsVenue;
	}

	public String getVoiceCommand() {
		return voiceCommand;
	}

	public void setVoiceCommand(String voiceCommand) {
		this.voiceCommand = voiceCommand;
	}

	/**
	 * Orders by ascending id. Equal ids give 0.
	 */
	@Override
	public int compareTo(CheckinVoiceItem another) {
		return another.getId()>getId()?-1:(another.getId()==getId()?0:1);
	}

	@Override
	public boolean equals(Object o) {
		// Equality rests only on id, the same notion of equal that compareTo uses.
		return getId() == ((CheckinVoiceItem) o).getId();
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("v", getFsVenue().toString());
			json.put("c", getVoiceCommand());
			json.put("id", getId());
			json.put("i", getIntentConfig().toString());
		} catch (JSONException e) {
		}
		return json.toString();
	}

	public IntentCheckinTasker getIntentConfig() {
		return intentConfig;
	}

	public void setIntentConfig(IntentCheckinTasker intentConfig) {
		this.intentConfig = intentConfig;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
