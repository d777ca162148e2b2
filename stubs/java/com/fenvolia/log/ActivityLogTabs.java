// Stand-in for the log screen of the maker's log library (com.fenvolia.log), which this project lacks.
package com.fenvolia.log;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's log. No log is kept here, so the screen lists no entries.
 */
public class ActivityLogTabs extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("No log entries");
		setContentView(text);
	}
}
