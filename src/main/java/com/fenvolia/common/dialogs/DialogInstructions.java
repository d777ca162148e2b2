package com.fenvolia.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.fenvolia.common.Preferences;

/**
 * Instructions shown once per key. Whether a key was shown is a boolean under the key itself in
 * the private preferences file Preferences.PREFERENCES_NAME (true = shown), so it travels with
 * the app's exported settings. With an accept action the dialog asks: OK runs the action and
 * Cancel runs the cancel action, when there is one.
 */
public class DialogInstructions extends AlertDialog {
	private String key;

	public DialogInstructions(Context context, String key, int textResId) {
		this(context, key, "Instructions", context.getString(textResId), null, null);
	}

	public DialogInstructions(Context context, String key, String title, int textResId) {
		this(context, key, title, context.getString(textResId), null, null);
	}

	public DialogInstructions(Context context, String key, String title, int textResId, Runnable onCancel, Runnable onAccept) {
		this(context, key, title, context.getString(textResId), onCancel, onAccept);
	}

	public DialogInstructions(Context context, String key, String title, String text, final Runnable onCancel, final Runnable onAccept) {
		super(context);
		this.key = key;
		setTitle(title);
		setMessage(text);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onAccept != null) onAccept.run();
			}
		});
		if (onAccept != null) {
			setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onCancel != null) onCancel.run();
				}
			});
		}
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(Preferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * True while the dialog of this key has not been shown yet.
	 */
	public static boolean willShowDialog(Context context, String key) {
		return !getPreferences(context).getBoolean(key, false);
	}

	/**
	 * Shows the dialog only the first time for its key, and marks the key as shown.
	 */
	@Override
	public void show() {
		if (!willShowDialog(getContext(), key)) return;
		getPreferences(getContext()).edit().putBoolean(key, true).commit();
		super.show();
	}
}
