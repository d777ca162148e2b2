// Stand-in for the maker's analytics library (com.fenvolia.analytics), which this project lacks.
package com.fenvolia.analytics;

import android.app.Activity;
import android.util.Log;

/**
 * Usage tracking. Nothing is sent anywhere: each tracked activity is only logged.
 */
public class Analytics {
	private static final String TAG = "Analytics";

	public static void trackActivity(Activity activity) {
		Log.d(TAG, "Activity: " + activity.getClass().getName());
	}
}
