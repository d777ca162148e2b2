/*
 * Builds and shows a two-button alert in one call: the positive button shows label1 and runs
 * choice1, the negative shows label2 and runs choice2.
 */
package com.fenvolia.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A question with two labelled answers, each running its own action.
 */
public class Dialog2Choices {

	public static void show(Context context, String title, String message, String label1, String label2, final Runnable choice1, final Runnable choice2) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(label1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Neither runnable is null-checked, so both must be non-null; dismissing
						// with Back runs neither, since no cancel listener is set.
						choice1.run();
					}
				})
				.setNegativeButton(label2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						choice2.run();
					}
				}).show();
	}
}
