/*
 * Subclass of ActivityFsIntents that opens the Foursquare place chooser on creation. It checks in
 * at the chosen venue as a shortcut, using the venue's shout, and then finishes. If no venue is
 * chosen, it finishes without checking in.
 */
package com.fenvolia.intents;

import android.os.Bundle;

import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.IntentCheckinTasker;

public class ActivityTwoStepCheckin extends ActivityFsIntents {

	@Override
	protected void onVenueChosen(FsVenue venue) {
		IntentCheckinTasker intentCheckin = new IntentCheckinTasker(this, venue.getVenueId(), true);
		intentCheckin.setShortcut(true);
		intentCheckin.setShout(venue.getVenueShout());
		intentCheckin.checkin();
		this.finish();
	}

	@Override
	protected void onNoVenueChosen() {
		this.finish();
	}

	@Override
	protected void onCreateSpecific(Bundle savedInstanceState) {
		choosePlaceFoursquare(this);		
	}

}
