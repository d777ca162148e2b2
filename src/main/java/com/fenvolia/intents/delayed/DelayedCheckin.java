/*
 * Base for a check-in held back until a condition is checked again. init stores the context and
 * the check-in intent and passes its DELAY_INFO bundle to the subclass. checkAndcheckin then has
 * the subclass test the condition and checks in only if it holds. With the no-argument
 * constructor, init must be called before checkAndcheckin.
 */
package com.fenvolia.intents.delayed;

import android.content.Context;
import android.os.Bundle;

import com.fenvolia.intents.entities.IntentCheckinTasker;

public abstract class DelayedCheckin {
	private IntentCheckinTasker intentCheckin;
	protected Context context;
	public static String DELAY_INFO = "delayinfo";
	/**
	 * A subclass may declare its own DELAY_TYPE, which hides this one.
	 */
	public static String DELAY_TYPE = "delaytype";
	public DelayedCheckin(Context context, IntentCheckinTasker intentCheckin)
	{
		init(context,intentCheckin);
	}

	public DelayedCheckin() {		
	}

	public void checkAndcheckin(final Runnable doInTheEnd)
	{
		checkIfStillInCondition(new Runnable(){

			@Override
			public void run() {
				checkin();				
			}						
		}, new Runnable(){

			@Override
			public void run() {
				// Forwarded to the subclass unchanged; checkIfStillInCondition decides when it
				// runs.
				doInTheEnd.run();				
			}						
		});		
	}

	protected void checkin() {
		getIntentCheckin().checkin();		
	}



	public IntentCheckinTasker getIntentCheckin() {
		return intentCheckin;
	}

	public void setIntentCheckin(IntentCheckinTasker intentCheckin) {
		this.intentCheckin = intentCheckin;
	}	

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void init(Context context, IntentCheckinTasker intentCheckin) {
		setIntentCheckin(intentCheckin);
		setContext(context);
		initFromBundle(intentCheckin.getBundleExtra(DELAY_INFO));
	}

	protected abstract void checkIfStillInCondition(final Runnable doIfStillInCondition, final Runnable doInTheEnd) ;

	protected abstract void initFromBundle(final Bundle bundle);
}
