/*
 * Fetches venues/<venue> with a GET and overrides notifyAction with an empty body, so no
 * notification is shown and no venue data is saved; the caller's Runnable still runs.
 */
package com.fenvolia.intents.fsactions;

import com.fenvolia.web.HttpResult;

public class FoursquareVenueDetails extends FoursquareActionGet {


	@Override
	protected String getSpecificUrlPart() {
		return "venues/"+getVenue();
	}

	@Override
	protected String getActionDescription() {
		return "Venue Details";
	}
	
	@Override
	protected boolean needsToGetVenueName()
	{
		return false;
	}

	@Override
    protected void notifyAction(HttpResult result)
	{
	}

}
