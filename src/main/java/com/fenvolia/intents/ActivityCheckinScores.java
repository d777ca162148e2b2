/*
 * Shows a checkin's scores and mayorship as a dialog inside an activity with no title bar. The
 * three constants name the intent string extras that carry the scores array, the mayorship data
 * and the venue name. Cancelling the dialog finishes the activity.
 */
package com.fenvolia.intents;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.fenvolia.intents.controls.DialogCheckinScores;
import com.fenvolia.intents.entities.foursquare.CheckinMayorship;
import com.fenvolia.intents.entities.foursquare.CheckinScores;

import org.json.JSONException;

public class ActivityCheckinScores extends Activity {
	public static String CHECKIN_SCORES_ARRAY = "scores";
	public static String CHECKIN_SCORES_MAYORSHIP = "mayorship";
	public static String CHECKIN_SCORES_VENUE = "venue";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content is set, as requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CheckinScores scores = new CheckinScores();
		// If parsing throws JSONException, the dialog still opens with the scores object in
		// whatever state parsing left it.
		try {
			scores.initFromScoresArray(this, getIntent().getStringExtra(CHECKIN_SCORES_ARRAY));
		} catch (JSONException e) {
		}
		CheckinMayorship mayorship = new CheckinMayorship(this,getIntent().getStringExtra(CHECKIN_SCORES_MAYORSHIP));
		DialogCheckinScores dialog = new DialogCheckinScores(this, true, getIntent().getStringExtra(CHECKIN_SCORES_VENUE), scores, mayorship, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				ActivityCheckinScores.this.finish();
			}
		});
		dialog.show();
	}
}
