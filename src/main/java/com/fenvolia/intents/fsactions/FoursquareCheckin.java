/*
 * Posts a check-in to checkins/add, adding an optional "text" parameter that is sent under the API
 * name shout.
 */
package com.fenvolia.intents.fsactions;

public class FoursquareCheckin extends FoursquareActionPost{

	@Override
	protected String getSpecificUrlPart() {
		return "checkins/add";
	}

	@Override
	protected String getActionDescription() {
		return "Checked in";
	}
	
	@Override
	protected void setParams()
	{
		super.setParams();
        this.dictionaryParams.add("text","shout", false);
	}

}
