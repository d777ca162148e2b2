package com.fenvolia.intents.entities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Helpers around Tasker: whether it is installed and how to get it.
 */
public class TaskerIntent {
	private static final String TASKER_PACKAGE = "net.dinglisch.android.taskerm";

	public static boolean taskerInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(TASKER_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens Tasker's store page: in the market app, or on the web when marketAvailable is false.
	 */
	public static Intent getTaskerInstallIntent(boolean marketAvailable) {
		String url = marketAvailable ? "market://details?id=" + TASKER_PACKAGE
				: "https://play.google.com/store/apps/details?id=" + TASKER_PACKAGE;
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
