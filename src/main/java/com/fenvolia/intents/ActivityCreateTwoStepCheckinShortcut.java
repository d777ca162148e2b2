/*
 * Answers a launcher's shortcut request with a shortcut named "Check-in", using the favourites
 * icon, that opens ActivityTwoStepCheckin; the activity then closes at once without showing
 * anything.
 */
package com.fenvolia.intents;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.fenvolia.intents.library.R;

public class ActivityCreateTwoStepCheckinShortcut extends ActivityFsIntents {

	@Override
	protected void onCreateSpecific(Bundle savedInstanceState) {
		Intent shortcutIntent = new Intent();
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
		shortcutIntent.setClass(this,ActivityTwoStepCheckin.class);
		           
		Intent outShortcutIntent = new Intent();
	    outShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);         
	    outShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Check-in");
	    Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,R.drawable.favourites);              
	    outShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);          
	    // The launcher reads the shortcut intent, name and icon resource from this result, and
	    // RESULT_OK tells it to create the shortcut.
	    setResult(RESULT_OK, outShortcutIntent);
	    finish();          			

	}
}
