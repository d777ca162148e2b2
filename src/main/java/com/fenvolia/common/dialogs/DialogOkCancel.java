/*
 * The Runnable overloads wrap their runnables in Actions and delegate to the Action overload,
 * which wires OK to onOk and both the Cancel button and a Back-key cancel to onCancel.
 */
package com.fenvolia.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenvolia.common.action.Action;

/**
 * A question with OK and Cancel buttons. Leaving it with Back counts as Cancel.
 */
public class DialogOkCancel {

	public static void show(Context context, String title, String message, Runnable onOk) {
		// Without a cancel runnable, Cancel and Back just close the dialog.
		show(context, title, message, onOk, null);
	}

	public static void show(Context context, String title, String message, final Runnable onOk, final Runnable onCancel) {
		// The wrappers ignore the dialog argument and do the null checks themselves, so null
		// Runnables still become non-null Actions.
		show(context, title, message, new Action<DialogInterface>() {
			@Override
			public void run(DialogInterface dialog) {
				if (onOk != null) onOk.run();
			}
		}, new Action<DialogInterface>() {
			@Override
			public void run(DialogInterface dialog) {
				if (onCancel != null) onCancel.run();
			}
		});
	}

	/**
	 * The actions receive the dialog.
	 */
	public static void show(Context context, String title, String message, final Action<DialogInterface> onOk, final Action<DialogInterface> onCancel) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The action receives the DialogInterface whose button was clicked.
						if (onOk != null) onOk.run(dialog);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onCancel != null) onCancel.run(dialog);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The Cancel button dismisses rather than cancels, so this listener fires
						// only for Back-style cancels and onCancel runs once per closing.
						if (onCancel != null) onCancel.run(dialog);
					}
				}).show();
	}
}
