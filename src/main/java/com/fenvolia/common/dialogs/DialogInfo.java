package com.fenvolia.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.fenvolia.common.billing.ActivityMainWithFullVersion;

/**
 * The help dialog: the app's name and version, and a button that opens the app's FAQ page.
 */
public class DialogInfo extends AlertDialog {

	public DialogInfo(final Context context) {
		super(context);
		String version = "";
		try {
			version = " v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()) + version);
		setMessage("Questions about this app are answered on its FAQ page.");
		setButton(BUTTON_NEUTRAL, "FAQ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The same page as the FAQ entry of ActivityMainWithFullVersion.
				ActivityMainWithFullVersion.openFaqPage(context, context.getPackageName().replace("com.fenvolia.", ""));
			}
		});
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
	}
}
