/*
 * Posts to venues/<venue>/marktodo, so the venue is both part of the path and sent as venueId;
 * "text" is optional.
 */
package com.fenvolia.intents.fsactions;

public class FoursquareTodo extends FoursquareActionPost{


	@Override
	protected String getSpecificUrlPart() {
		return "venues/"+getVenue()+"/marktodo";
	}

	@Override
	protected String getActionDescription() {
		return "Todo Add";
	}
	
	@Override
	protected void setParams()
	{
		super.setParams();
        this.dictionaryParams.add("text","text",false);
	}
}
