// Stand-in for the maker's app updates library (com.fenvolia.appupdates), which this project lacks.
package com.fenvolia.appupdates;

import android.content.Context;

/**
 * Tells the user about updates to the maker's apps. There is no update feed here, so there is
 * never anything to show.
 */
public class AppUpdates {

	public static void showAppUpdates(Context context) {
	}
}
