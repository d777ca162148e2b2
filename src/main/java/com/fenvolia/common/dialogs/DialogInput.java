package com.fenvolia.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fenvolia.common.action.Action;

/**
 * Asks for a line of text. OK hands the text to the action; Cancel does nothing.
 */
public class DialogInput {

	public static void show(Context context, String title, String message, final Action<String> onEntered) {
		final EditText input = new EditText(context);
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onEntered.run(input.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
