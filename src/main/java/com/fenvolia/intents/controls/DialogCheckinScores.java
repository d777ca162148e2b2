/*
 * Pops up a full-width dialog after a check-in, listing the returned scores and a sentence about
 * the venue's mayorship. The constructor stores the data and prepares window layout params. show()
 * then wires the views and applies those params once the window is up. The OK button hands the
 * dialog to the supplied cancel listener, which decides what happens next.
 */
package com.fenvolia.intents.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvolia.intents.adapters.CheckinScoreAdapter;
import com.fenvolia.intents.entities.foursquare.CheckinMayorship;
import com.fenvolia.intents.entities.foursquare.CheckinScores;
import com.fenvolia.intents.library.R;

public class DialogCheckinScores extends Dialog 
{
	/**
	 * Copy of the window attributes with the width forced to fill the parent; built in init,
	 * applied in show.
	 */
	private WindowManager.LayoutParams lp;
	private Activity context;
	private CheckinScores scores;
	private String venue;
	private CheckinMayorship mayorship;
	private DialogInterface.OnCancelListener cancelListener;

	public DialogCheckinScores(Activity context, boolean cancelable, String venue, CheckinScores scores,CheckinMayorship mayorship, DialogInterface.OnCancelListener cancelListener)
	{
		super(context,R.style.Theme_MyTheme);				
		this.setCancelable(cancelable);
		this.setOnCancelListener(cancelListener);
		this.cancelListener = cancelListener;
		init(context, venue,scores,mayorship);
	}

	private void init(Activity context, String venue, CheckinScores scores,CheckinMayorship mayorship)
	{	
		setContentView(R.layout.dialog_checkin);	
		this.scores = scores;
		this.venue = venue;
		this.mayorship = mayorship;
		this.context = context;
		setTitle("Checked in at " + venue);			
		lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());			 
		lp.width = WindowManager.LayoutParams.FILL_PARENT;			 
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;			 


	}

	@Override
	public void show()
	{		
		populateControl();
		super.show();				
		// Set once the dialog is showing; the copy taken in init carries the theme's other
		// attributes along.
		getWindow().setAttributes(lp);			
	}

	private void populateControl() {
		Button buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The listener is called directly rather than through cancel(), so this code does
				// not dismiss the dialog itself.
				cancelListener.onCancel(DialogCheckinScores.this);				
			}			
		});
		ListView listViewScores = (ListView) findViewById(R.id.listViewScores);
		CheckinScoreAdapter scoreAdapter = new CheckinScoreAdapter(context, scores,new CheckinScoreControlFactory(),listViewScores);
		listViewScores.setAdapter(scoreAdapter);
		// A null type means there is no mayorship data, and the mayorship text view is left
		// untouched.
		if (mayorship.getType() != null)
		{
			boolean beenHereBefore = mayorship.getCheckins()>0;
			boolean keptYourMayorship = mayorship.getType().equals("nochange") && mayorship.getMayorName()==null;
			// Counts as trailing only for a 'nochange' result that names a mayor and has a
			// positive gap.
			boolean hasDaysBehind = mayorship.getType().equals("nochange") && !keptYourMayorship && mayorship.getDaysBehind()>0;
			boolean newMayorshipForYou = mayorship.getType().equals("new");
			boolean stolenMayorship = mayorship.getType().equals("stolen");
			boolean areYouMayor = keptYourMayorship || newMayorshipForYou || stolenMayorship;
			TextView textViewMayorship = (TextView) findViewById(R.id.textViewCheckinMayorship);
			String text = "";
			if (beenHereBefore)
			{
				// Example: 10 check-ins while 3 days behind a named mayor gives 'been here 7
				// times'. Someone who holds the mayorship gets the raw count, and any other
				// visitor with check-ins gets no first sentence.
				if (areYouMayor) 
					text = String.format("You have been here %d times in the last 60 days.\n\n",mayorship.getCheckins());
				else if (hasDaysBehind)
					text = String.format("You have been here %d times in the last 60 days.\n\n",mayorship.getCheckins()-mayorship.getDaysBehind());
			}
			else
				text = String.format("This is your first time here in the last 60 days!\n\n");


			// The first matching case supplies the second sentence. With 'nochange', a named mayor
			// and no gap, it names that mayor. 'new' and 'stolen' are separate ifs, but a type can
			// equal only one of them.
			if (keptYourMayorship)
				text += String.format("You kept your mayorship of %s!", venue);
			else if (hasDaysBehind)
				text += String.format("You are %d days behind %s to get mayorship!", mayorship.getDaysBehind(),mayorship.getMayorName());
			else if (mayorship.getType().equals("nochange"))
				text += String.format("%s is the current mayor of %s!", mayorship.getMayorName(),venue);				
			if (newMayorshipForYou)
				text += String.format("You are the new mayor of %s! All hail!!", venue);
			if (stolenMayorship)
				text += String.format("You stole the mayorship of %s from %s! Awesome!!", venue, mayorship.getMayorName());				
			textViewMayorship.setText(text);				
		}
	}			
}
