/*
 * Reads a mayorship item into a type, the mayor's display name and two counters, from JSON text or
 * an already parsed object. Both constructors go through init, and a JSONException there is passed
 * to ServiceCheckin.notifyException rather than thrown, so fields that were not reached stay null
 * or zero.
 */
package com.fenvolia.intents.entities.foursquare;

import android.content.Context;

import com.fenvolia.intents.ServiceCheckin;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinMayorship{


	private String type;
	private String mayorName;
	private int checkins;
	private int daysBehind;
	
	public CheckinMayorship(Context context,String jsonObjString) {
		super();
		// Null or empty text returns early with every field at its default and no notification.
		if(jsonObjString==null || jsonObjString.equals(""))
		{
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonObjString);
			init(context, jsonObj);
		} catch (JSONException e) {
			ServiceCheckin.notifyException(context, e);
		}
	}
	
	public CheckinMayorship(Context context,JSONObject jsonObj) {
		super();
		init(context,jsonObj);
	}
	
	private void init(Context context,JSONObject jsonObj)
	{

		try {
				// "type" is required; if it is missing, the exception skips all later fields.
				setType(jsonObj.getString("type"));
				
				if(jsonObj.has("user"))
				{
						JSONObject user = jsonObj.getJSONObject("user");
						if(user.has("id"))
						{
							// The name is built only when the user has an id: "Ana" and "Ruiz"
							// give "Ana Ruiz", and a lone lastName gives " Ruiz".
							String name = "";
						
							if(user.has("firstName"))
								name+= user.getString("firstName");
							
							if(user.has("lastName"))
								name+= " "+user.getString("lastName");
								
							setMayorName(name);
						}
				}
				
				if(jsonObj.has("checkins"))
				{
					setCheckins(Integer.parseInt(jsonObj.getString("checkins")));
				}
				
				if(jsonObj.has("daysBehind"))
				{
					setDaysBehind(Integer.parseInt(jsonObj.getString("daysBehind")));
				}
				
		} catch (JSONException e) {
			ServiceCheckin.notifyException(context, e);
		}
		
	}

	public int getCheckins() {
		return checkins;
	}

	public void setCheckins(int checkins) {
		this.checkins = checkins;
	}

	public int getDaysBehind() {
		return daysBehind;
	}

	public void setDaysBehind(int daysBehind) {
		this.daysBehind = daysBehind;
	}

	public String getMayorName() {
		return mayorName;
	}

	public void setMayorName(String mayorName) {
		this.mayorName = mayorName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	
}
