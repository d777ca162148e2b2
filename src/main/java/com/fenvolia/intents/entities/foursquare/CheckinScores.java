/*
 * Collects the scores of a check-in as a list of CheckinScore and totals their points, keeping the
 * raw JSON text of the scores array and of any mayorship notification. initFromTop walks a full
 * response and hands response.checkin.score.scores to initFromScoresArray, which also accepts an
 * array given directly as text. A missing level anywhere on that path is skipped silently.
 */
package com.fenvolia.intents.entities.foursquare;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinScores extends ArrayList<CheckinScore>{

	private static final long serialVersionUID = 8122027998560541083L;
	private String scoresArrayString;
	private String mayorshipString;
	
	public void initFromTop(Context context,String json) throws JSONException
	{
		JSONObject top = new JSONObject(json);
		
		if(top.has("notifications"))
		{
			JSONArray notifications = top.getJSONArray("notifications");
			
			for (int i = 0; i < notifications.length(); i++) {
				JSONObject notification = notifications.getJSONObject(i);
				
				// Each notification needs a "type" key or get throws; when several mayorship
				// notifications arrive, the last one's item is kept.
				if(notification.get("type").equals("mayorship"))
					setMayorshipString(notification.getJSONObject("item").toString());
			}
			
		}
		
		if(top.has("response"))
		{
			JSONObject response = top.getJSONObject("response");
			
			if(response.has("checkin"))
			{
				JSONObject checkin = response.getJSONObject("checkin");
				
				if(checkin.has("score"))
				{
					JSONObject score = checkin.getJSONObject("score");
					
					if(score.has("scores"))
					{
						JSONArray scores = score.getJSONArray("scores");
						initFromScoresArray(context,scores);
					}
				}
			}
			
		}
		
		
	}
	
	public void initFromScoresArray(Context context,String scoresString) throws JSONException
	{
		
		JSONArray scores = new JSONArray(scoresString);
		
		initFromScoresArray(context, scores);
	}
	
	protected void initFromScoresArray(Context context,JSONArray scores) throws JSONException
	{
		// The list is not cleared first, so calling this twice appends both arrays while only the
		// second array's text is kept.
		setScoresArrayString(scores.toString());

		for (int j = 0; j < scores.length(); j++) {
			JSONObject score = scores.getJSONObject(j);
			add(new CheckinScore(context, score));
		}
	}
	
	public String getScoresArrayString() {
		return scoresArrayString;
	}

	public void setScoresArrayString(String scoresArrayString) {
		this.scoresArrayString = scoresArrayString;
	}

	public String getMayorshipString() {
		return mayorshipString;
	}

	public void setMayorshipString(String mayorshipString) {
		this.mayorshipString = mayorshipString;
	}

	public int getCheckinPoints()
	{
		// Sums getPoints over all entries; an empty list gives 0.
		int result=0;
		Iterator<CheckinScore> checkinScoresIterator = iterator();
		while(checkinScoresIterator.hasNext())
		{
			CheckinScore checkinScore = checkinScoresIterator.next();
			result+=checkinScore.getPoints();
		}
		return result;
	}
}
