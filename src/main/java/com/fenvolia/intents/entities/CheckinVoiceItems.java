/*
 * A list of CheckinVoiceItem stored as a JSON array whose elements are each item's own JSON
 * string, so items are nested as strings rather than objects. Lookups go by id or by exact voice
 * command.
 */
package com.fenvolia.intents.entities;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckinVoiceItems extends ArrayList<CheckinVoiceItem> {
	private static final long serialVersionUID = -3044698936220011918L;

	public CheckinVoiceItems(Context context, String asString) {
		// Null or empty text yields an empty list; a malformed array keeps the items read before
		// the error.
		if (asString!=null&&!asString.equals("")) {
			try {
				JSONArray array = new JSONArray(asString);
				for (int i = 0; i < array.length(); i++) {
					String string = array.getString(i);
					CheckinVoiceItem item = new CheckinVoiceItem(context, string);
					add(item);
				}
			} catch (JSONException e) {
			}
		}
	}
	
	/**
	 * Returns the first item with a matching id, or null when none matches.
	 */
	public CheckinVoiceItem getItem(int id) {
		for (CheckinVoiceItem checkinVoiceItem : this) {
			if(checkinVoiceItem.getId()==id)
				return checkinVoiceItem;
		}
		return null;
	}
	
	public ArrayList<CheckinVoiceItem> getItems(String voiceCommand) {
		ArrayList<CheckinVoiceItem> items = new ArrayList<CheckinVoiceItem>();
		for (CheckinVoiceItem checkinVoiceItem : this) {
			if(checkinVoiceItem.getVoiceCommand().equals(voiceCommand))
				items.add(checkinVoiceItem);
		}
		return items;
	}

	@Override
	public String toString() {
		JSONArray array = new JSONArray();
		for (CheckinVoiceItem checkinVoiceItem : this) {
			array.put(checkinVoiceItem.toString());
		}
		return array.toString();
	}
}
