/*
 * Posts a tip to tips/add with mandatory "text", optional "url", and optional "share" sent as
 * broadcast, beside the broadcast value that submitAction always adds.
 */
package com.fenvolia.intents.fsactions;

public class FoursquareTip extends FoursquareActionPost{



	@Override
	protected String getActionDescription() {
		return "Tip Add";
	}

	@Override
	protected String getSpecificUrlPart() {
		return "tips/add";
	}
	
	@Override
	protected void setParams()
	{
		super.setParams();
        this.dictionaryParams.add("text","text",true);
        this.dictionaryParams.add("url","url",false);
        this.dictionaryParams.add("share","broadcast",false);
	}
}
