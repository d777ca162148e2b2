/*
 * Shows an alert where the OK button and a Back-key cancel both lead to the same optional
 * runnable, so the caller continues however the message is closed.
 */
package com.fenvolia.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with one OK button. Leaving it with Back counts as OK.
 */
public class DialogOk {

	public static void show(Context context, String title, String message) {
		// With null, either way of closing just dismisses the dialog.
		show(context, title, message, null);
	}

	public static void show(Context context, String title, String message, final Runnable onOk) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onOk != null) onOk.run();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A cancel is not a button click, so onOk runs once whichever way the
						// dialog closes.
						if (onOk != null) onOk.run();
					}
				}).show();
	}
}
