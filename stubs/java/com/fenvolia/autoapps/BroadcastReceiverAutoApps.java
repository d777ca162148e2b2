// Stand-in for the maker's AutoApps library (com.fenvolia.autoapps), which this project lacks.
package com.fenvolia.autoapps;

import android.content.Context;

/**
 * Shares data with the AutoApps app. AutoApps is not part of this project, so nothing receives
 * the data and nothing is sent.
 */
public class BroadcastReceiverAutoApps {

	public static void sendAchievementsData(Context context, int unlocked) {
	}
}
