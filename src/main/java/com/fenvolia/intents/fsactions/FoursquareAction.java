/*
 * Builds a Foursquare API v2 request from the query parameters of an incoming URI, sends it
 * through a subclass, and turns the reply into a notification. Call init before performAction:
 * init stores the context and URI, rebuilds the parameter dictionary through setParams (which
 * subclasses extend), parses the query pairs and takes out an optional shout. submitAction checks
 * the mandatory parameters, renames supplied ones to API names, and adds broadcast, shout and
 * location fields. It then asks ActivityFsIntents whether the check-in may go ahead before calling
 * the subclass's makeHttpRequest. notifyAction turns the HttpResult into message text, an intent
 * and stored venue data, and only then does the caller's Runnable run.
 */
package com.fenvolia.intents.fsactions;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.fenvolia.intents.ActivityCheckinScores;
import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.ActivityMain;
import com.fenvolia.intents.ServiceCheckin;
import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.foursquare.CheckinScores;
import com.fenvolia.intents.library.R;
import com.fenvolia.web.HttpRequest;
import com.fenvolia.web.HttpResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public abstract class FoursquareAction {

	public static final String DRIVE_BY_PREVENTED_CHECKIN = "drivebypre";
	public static final String DUPLICATE_CHECKIN = "dupl";
	public static final String COOLDOWN_IN_EFFECT = "cool";
	public static final int GET_ACTION = 2;
	public static final int POST_ACTION = 1;
	public static String LAST_VENUE_ID = "lastVenue";
	public static String LAST_VENUES = "lastVenues";
	private static Pattern patternScore = Pattern.compile("\"total\":([^}]+)");
	/**
	 * Group 1 captures the venue id and group 2 the name, and only where "name" directly follows
	 * the id (",+" allows one or more commas between them).
	 */
	private static Pattern patternVenueName = Pattern.compile("\"venue\":\\{\"id\":\"([^\"]+)\",+\"name\":\"([^\"]+)\"");
    protected Context activity;
    protected String url = null;
    protected Uri uri = null;
    /**
     * Maps each of this class's own parameter names to the API name it is sent under, with a
     * mandatory flag; each setParams call builds it anew.
     */
    protected ActionParams dictionaryParams;
    HttpResult httpResult;
    /**
     * A shout from the URI; when set, it is used instead of the saved shout preference.
     */
    private String shoutParam = null;
    public static final String BASE_URL="https://api.foursquare.com/v2/";
	// Stays empty when init has no URI or cannot parse it, so the mandatory-parameter check fails.
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	public static final String MY_PARAM_TOKEN = "token";
	public static final String MY_PARAM_VENUE = "venue";
	
    protected abstract void makeHttpRequest(HttpRequest req, String url, List<NameValuePair> data, int nrRetries, int secondsBetweenRetries, HttpRequest.HttpRequestRetryAction actionForRetries, ActivityFsIntents.Action<HttpResult> callback) throws Exception;
    protected abstract String getSpecificUrlPart();
    protected abstract String getActionDescription();
    
    public void init(Context activity, Uri data){
    	this.activity=activity;
    	this.uri=data;
        // Runs before the null check so the dictionary exists even when there is no URI, letting
        // areParamsValid fail cleanly.
        setParams();
        if (data != null)
        {
			try {
				// If parsing throws, params keeps its earlier value and the exception is only
				// reported.
				params = URLEncodedUtils.parse(URI.create(data.toString()), "UTF-8");
			} catch (Exception e) {
				ServiceCheckin.notifyException(activity,e,data.toString());
			}
			// Every "shout" pair overwrites the previous one, so the last one in the query wins.
			for (NameValuePair param : params)
				{
					if (param.getName().equals("shout"))
					{
						shoutParam=param.getValue();
						if (shoutParam!=null)
							shoutParam=shoutParam.replace("+", " ");
					}
				}
        }
    }
    
    /**
     * Every action requires "token" (sent as oauth_token) and "venue" (sent as venueId); overrides
     * call super first and then add their own entries.
     */
    protected void setParams()
    {
    	this.dictionaryParams=new ActionParams();
        this.dictionaryParams.add(MY_PARAM_TOKEN,"oauth_token",true);
        this.dictionaryParams.add(MY_PARAM_VENUE,"venueId",true);
    }
    
    public String getUrl()
    {
    	return BASE_URL+getSpecificUrlPart();
    }
    
    protected String getVenue()
    {
    	return getParam(MY_PARAM_VENUE);
    }
    
    /**
     * Linear search that returns the first matching value, or null when the name is absent; a
     * parameter that is present with an empty value is returned as is.
     */
    private String getParam(String name)
    {
    	for (NameValuePair param : params)
		{
			if (param.getName().equals(name))
			{
		    	return param.getValue();
			}
		}
    	
    	return null;
    }

    /**
     * The Runnable runs after notifyAction, also when mandatory parameters are missing, where the
     * result is null and an unknown error is shown.
     */
    public void performAction(final Runnable callback) throws Exception {
	        submitAction(new ActivityFsIntents.Action<HttpResult>(){
				@Override
				public void run(HttpResult result) {
					notifyAction(result);
					callback.run();
				}});
    }
    
    private boolean isTestMode()
    {
    	return ActivityFsIntents.getScreenPreferenceBoolean(activity, R.string.settings_test_mode, false);
    }

    /**
     * The key is resolved to a preference name N; a URI parameter "Nsingle" overrides the shared
     * preference for this request only, for example "Nsingle=true" gives true, and any value other
     * than "true" (case-insensitive) gives false.
     */
    private boolean getSingleOrDefaultPreferenceBoolean(int key)
    {
    	String defaultPref = activity.getString(key);
		String specificAutoCheckinPref=defaultPref+"single";
		boolean pref=false;
		String prefString=getParam(specificAutoCheckinPref);
		if (prefString==null)
			pref=PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(defaultPref, false);
    	else
    		pref=Boolean.parseBoolean(prefString);
    	return pref;
    }
    /**
     * With no override and no stored value, or a blank one, the result is 30; a non-numeric value
     * makes parseInt throw NumberFormatException.
     */
    private int getSingleOrDefaultPreferenceInt(int key)
    {
    	String defaultPref = activity.getString(key);
		String specificAutoCheckinPref=defaultPref+"single";
		String pref=getParam(specificAutoCheckinPref);
		if (pref==null)
			pref=PreferenceManager.getDefaultSharedPreferences(activity).getString(defaultPref, null);
		if (pref==null || pref.trim().equals(""))
			pref="30";
		return Integer.parseInt(pref);
    }
    /**
     * An empty string, whether from the URI or from preferences, becomes null so callers treat it
     * as unset.
     */
    private String getSingleOrDefaultPreference(int key)
    {
    	String defaultPref = activity.getString(key);
		String specificAutoCheckinPref=defaultPref+"single";
		String pref=getParam(specificAutoCheckinPref);
		String toReturn = null;
		if (pref==null)
			toReturn=PreferenceManager.getDefaultSharedPreferences(activity).getString(defaultPref, null);
		else
			toReturn=pref;
		if (toReturn!=null && toReturn.equals(""))
			toReturn=null;
		return toReturn;
    }

	/**
	 * Missing mandatory parameters end the call at once with a null result, so no request or
	 * location lookup happens.
	 */
	private void submitAction(final ActivityFsIntents.Action<HttpResult> callback) throws Exception {
    	if (!areParamsValid())
    	{
    		callback.run(null);
    		return;
    	}
    	
    	final HttpRequest req = new HttpRequest(ActivityFsIntents.getIgnoreCertificateErrors(activity));

    	final List<NameValuePair> data = new ArrayList<NameValuePair>(2);  
        // Only parameters that the dictionary maps are sent, under their API names (token=abc
        // becomes oauth_token=abc); names with no mapping, such as the "single" overrides, are
        // dropped.
        for (NameValuePair param : params) {
        	String apiParam = dictionaryParams.getApiParam(param.getName());
        	if (apiParam!=null)
        		data.add(new BasicNameValuePair(apiParam, param.getValue()));
        }
        
        
        boolean sharefb = getSingleOrDefaultPreferenceBoolean(R.string.settings_fb); 
        boolean sharetw = getSingleOrDefaultPreferenceBoolean(R.string.settings_tw); 
        
        // For example, with the foursquare preference off and Facebook and Twitter on, broadcast
        // is "private,facebook,twitter".
        String valueToShare = "";
        if (getSingleOrDefaultPreferenceBoolean(R.string.settings_fs)) 
        	valueToShare = "public";
        else
        	valueToShare="private";
        if (sharefb) 
        	valueToShare+=",facebook";
        if (sharetw) 
        	valueToShare+=",twitter";
		data.add(new BasicNameValuePair("broadcast", valueToShare));
		
		// An empty shout is not sent at all.
		String shout=shoutParam;
		if (shout==null)
			shout=getSingleOrDefaultPreference(R.string.settings_shout);
		if (shout!=null && !shout.equals(""))
			data.add(new BasicNameValuePair("shout", shout));

        // A non-null result from this check means the check-in is blocked, so it is reported as is
        // and no location or HTTP request follows.
        ActivityFsIntents.getNullIfCanDoCheckin(activity,getVenue(),getCooldownConfiguredMinutes(),getAllowDuplicates(),new ActivityFsIntents.Action<HttpResult>() {
			@Override
			public void run(HttpResult result) {
				if (result!=null)
				{
					callback.run(result);
					return;
				}
				// Without a location the request still goes out, just without ll and llAcc.
				ActivityFsIntents.getCurrentLocation(activity, new ActivityFsIntents.Action<Location>(){

					@Override
					public void run(Location currentLocation) {
						FoursquareAction.this.notify("Connecting to foursquare...", R.string.settings_notification_connecting);
				        if (currentLocation!=null)
				        {
					        // Sent as "latitude,longitude", for example "52.1,4.3", with the
					        // accuracy in metres as llAcc.
					        data.add(new BasicNameValuePair("ll", String.format("%s,%s", currentLocation.getLatitude(), currentLocation.getLongitude())));
					        data.add(new BasicNameValuePair("llAcc", Float.toString(currentLocation.getAccuracy())));
				        }

				        try {
							// The retry notice always says "of 25", whatever count the subclass
							// actually uses.
							makeHttpRequest(req,getUrl(),data, 25, 15, new HttpRequest.HttpRequestRetryAction(){

								@Override
								public void doAction(int retry, int retriesTotal) {
									FoursquareAction.this.notify("Connection not successful. Retry "+retry+" of 25...", R.string.settings_notification_connecting);
								}
					        	
					        }, callback);
						} catch (Exception e) {
							ServiceCheckin.notifyException(activity, e);
							// No result: reported as an unknown error, and the caller still finishes.
							callback.run(null);
						}
					}
				});
			}
        });
	}
    
    private int getCooldownConfiguredMinutes()
    {
    	return getSingleOrDefaultPreferenceInt(R.string.settings_cooldown);
    }
    
    private boolean getAllowDuplicates()
    {
    	return getSingleOrDefaultPreferenceBoolean(R.string.settings_duplicate_checkins);
    }
    
    /**
     * Each mandatory dictionary entry must appear by its own name among the URI parameters, though
     * its value may be empty; the loop stops at the first one that is missing.
     */
    private boolean areParamsValid()
    {
    	boolean valid=true;
    	for (ActionParam dicParam : dictionaryParams) {
			if (dicParam.isMandatory())
			{
				boolean found=false;
				for (NameValuePair suppliedParam : params) {
					if (suppliedParam.getName().equals(dicParam.getMyParam()))
					{
						found=true;
						break;
					}
				}
				if (!found)
				{
					valid=false;
					break;
				}
			}
		}
    	return valid;
    }
    
    protected boolean needsToGetVenueName()
    {
    	return true;
    }
    
    /**
     * Three outcomes: a failed result, a successful one, or null; each sets the message text, the
     * notification preference id and the intent that are passed to notify.
     */
    protected void notifyAction(HttpResult result)
    {
        StringBuilder toWrite = new StringBuilder();
        Intent intent = new Intent();
        
        Time now = new Time();
        now.setToNow();

        Integer connectionResultId=null;
        
        if (result != null)
        {
        	if (!result.isSuccess()){
                // A result without an error message falls back to generic text and leaves the
                // intent as a blank one.
                if (result.getErrorMessage()!=null)
                {
                	toWrite.append(result.getErrorMessage());
                	intent = result.getErrorIntent();
                	connectionResultId = result.getErrorPreference();
                }
                else
                {
                    toWrite.append("Check-in not successful... Try again later.");
                    connectionResultId = R.string.settings_notification_unknown_error;
                }
            	// An auth failure clears the stored token and points the notification at
            	// ActivityMain, replacing any error intent.
            	if (result.getResultCode() == HttpResult.RESULT_CODE_AUTH){
            		ActivityFsIntents.setTokenToPreferences(activity, null);
            		intent = new Intent(activity, ActivityMain.class); 
            	}
        	}
        	else{   		
        		String venueName;

        		// The saved name is the default; test mode adds "(Test) " and skips the response,
        		// and otherwise the first name matched in the response replaces it.
        		Matcher venueNameMatcher= patternVenueName.matcher(result.getResult());
        		venueName=getVenueName();
            	if (isTestMode()){
            		venueName="(Test) "+venueName;
            	}
            	else if (venueNameMatcher.find())
        		{
        			  venueName=venueNameMatcher.group(2);
        		} 
        	    CheckinScores scores=null;
                try {
					scores = new CheckinScores();
					scores.initFromTop(activity,result.getResult());
					intent = new Intent(activity, ActivityCheckinScores.class);
					intent.putExtra(ActivityCheckinScores.CHECKIN_SCORES_ARRAY, scores.getScoresArrayString());
    				intent.putExtra(ActivityCheckinScores.CHECKIN_SCORES_MAYORSHIP, scores.getMayorshipString());
    				intent.putExtra(ActivityCheckinScores.CHECKIN_SCORES_VENUE, venueName);
				} catch (JSONException e) {
					// Scores that could not be read are not reported.
					scores = null;
				}
				
				FsVenue fsVenue = new FsVenue();
				String venueId=getVenue();
				fsVenue.setVenueId(venueId);
				fsVenue.setVenueName(venueName);
				ActivityFsIntents.saveVenueName(activity, fsVenue);
				connectionResultId = R.string.settings_notification_checkin;
		    	// Only the lite variant counts check-ins, as a long preference that goes up by one
		    	// on each success.
		    	if (ActivityFsIntents.isLite(activity)){
		    		long checkinCount = ActivityFsIntents.getPreferenceLong(activity, ActivityFsIntents.CHECKIN_COUNT);
		    		checkinCount++;
		    		ActivityFsIntents.setPreference(activity,ActivityFsIntents.CHECKIN_COUNT,checkinCount);
		    	}
		    	toWrite.append(this.getActionDescription());

				// Records the check-in time in milliseconds under a key for this venue, plus the
				// last venue id.
				ActivityFsIntents.setPreference(activity,ActivityFsIntents.getTimePref(getVenue()),now.toMillis(false));
				ActivityFsIntents.setPreference(activity, LAST_VENUE_ID, getVenue());
				//Get number of retries.
				int retries = result.getRetries();
        		toWrite.append(" at "+venueName);

        		if (retries>0)
        			toWrite.append(" after "+retries+" retries");
        		toWrite.append(".");
        		if (scores!=null)
        		{
    				int pointsScored = scores.getCheckinPoints();
	        		toWrite.append(" You scored "+pointsScored+" points");
        		}
        		// Mayorship is found by a plain substring test on the raw JSON; for example
        		// "Checked in at Cafe after 2 retries. You scored 5 points and are now mayor!".
        		if (result.getResult().contains("\"type\":\"new\"") || result.getResult().contains("\"type\":\"stolen\"")){
        			toWrite.append(" and are now mayor!");
        		} else {
        			toWrite.append(".");
            	}
        		// Passes this venue's id so that its own record is excluded.
        		clearCooldownsIfNeeded(activity, venueId);
        	}
        }
        else
        {
            toWrite.append("Check-in not successful... Unknown Error.");
            connectionResultId = R.string.settings_notification_unknown_error; 
        }

        // connectionResultId picks the notification preference, and it is null only if a failed
        // result carried a null error preference.
        notify(toWrite.toString(),connectionResultId,intent);
    }

    private void clearCooldownsIfNeeded(Context activity, String venueIdNotToDelete) {
    	ActivityFsIntents.clearCooldownsIfNeeded(activity, venueIdNotToDelete);
	}

	private String getVenueName() {
		return ActivityFsIntents.getSavedVenueName(activity , getVenue());
	}

	private void notify(String commentToDisplay, Integer connectionResultId) {
		ActivityFsIntents.notify(activity, commentToDisplay, connectionResultId);
	}
	private void notify(String commentToDisplay, Integer connectionResultId, Intent notificationIntent) {
		ActivityFsIntents.notify(activity, commentToDisplay, connectionResultId, notificationIntent);
	}

}
