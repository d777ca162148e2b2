package com.fenvolia.common.tasker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Helpers for working with Tasker.
 */
public class Util {
	private static final String[] TASKER_PACKAGES = { "net.dinglisch.android.taskerm", "net.dinglisch.android.tasker" };

	/**
	 * Opens Tasker, or its page in the market when it is not installed.
	 */
	public static void openTasker(Context context) {
		Intent intent = null;
		for (String taskerPackage : TASKER_PACKAGES) {
			intent = context.getPackageManager().getLaunchIntentForPackage(taskerPackage);
			if (intent != null)
				break;
		}
		if (intent == null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TASKER_PACKAGES[0]));
		context.startActivity(intent);
	}
}
