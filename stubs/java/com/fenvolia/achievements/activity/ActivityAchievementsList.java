// Stand-in for the achievements screen of the maker's achievements library, a games sign-in service this project lacks.
package com.fenvolia.achievements.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the achievements of the signed-in player. No player can sign in here, so it only says so.
 */
public class ActivityAchievementsList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Not signed in");
		setContentView(text);
	}
}
