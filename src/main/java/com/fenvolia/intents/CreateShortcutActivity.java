package com.fenvolia.intents;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.IntentCheckinTasker;
import com.fenvolia.intents.library.R;

/**
 * The check-in plug-in's edit screen (Locale/Tasker EDIT_SETTING) and the launcher's
 * CREATE_SHORTCUT: picks a venue and its check-in settings, then returns them as the plug-in
 * result (blurb and bundle) or as a shortcut that checks in there.
 */
public class CreateShortcutActivity extends ActivityFsIntents {
	/**
	 * Name of the check-in URI parameter that carries the drive/walk-by choice.
	 */
	public static String DRIVE_WALK_BY_PREF = "drivewalkbypref";

	@Override
	protected void onCreateSpecific(Bundle savedInstanceState) {
		choosePlaceFoursquareTasker();
	}

	@Override
	protected void onTaskerVenueChosen(IntentCheckinTasker intentCheckin, FsVenue venue) {
		Intent result = new Intent();
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentCheckin.getRegularIntent(false));
			result.putExtra(Intent.EXTRA_SHORTCUT_NAME, venue.getVenueName());
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.favourites);
			result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		} else {
			result.putExtra(IntentTaskerPlugin.EXTRA_BLURB, intentCheckin.getExtraStringBlurb());
			result.putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, intentCheckin.getExtraBundle());
		}
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onActivityResultCancel() {
		finish();
	}
}
