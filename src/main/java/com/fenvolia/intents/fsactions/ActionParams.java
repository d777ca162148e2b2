/*
 * Keeps an ordered list of ActionParam entries, built with the three-argument add, and translates
 * a myParam name to its apiParam.
 */
package com.fenvolia.intents.fsactions;

import java.util.ArrayList;
import java.util.Iterator;

public class ActionParams extends ArrayList<ActionParam>{
	
	private static final long serialVersionUID = 1L;

	public void add(String myParam,String apiParam,boolean isMandatory)
	{
		ActionParam ap = new ActionParam();
		ap.setMyParam(myParam);
		ap.setApiParam(apiParam);
		ap.setMandatory(isMandatory);
		add(ap);
	}
	
	public String getApiParam(String myParam)
	{
		// Linear scan: with duplicate myParam names the first one added wins, and no match returns
		// null.
		Iterator<ActionParam> iterator = iterator();
		while(iterator.hasNext())
		{
			ActionParam actionParam = iterator.next();
			if(actionParam.getMyParam().equals(myParam))
				return actionParam.getApiParam();
		}
		
		return null;
	}

}
