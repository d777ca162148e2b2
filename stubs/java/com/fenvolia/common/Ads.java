// Stand-in for the maker's ads code (com.fenvolia.common.Ads and the ad network behind it), which this project lacks.
package com.fenvolia.common;

import android.app.Activity;
import android.app.Dialog;

/**
 * The ads of an activity. There is no ad network here, so no ad is ever shown.
 */
public class Ads {

	/**
	 * Ads for activity; isLite tells whether the user has the lite (ad-supported) version.
	 */
	public Ads(Activity activity, boolean isLite, boolean showInterstitial) {
	}

	/**
	 * Would show a full-screen ad; there is none to show.
	 */
	public void displayInterstitial() {
	}

	public void pause() {
	}

	public void resume() {
	}

	/**
	 * Would show the ads dialog and run onClosed when the user closes it. With no ads to show,
	 * the ads are over at once: runs onClosed and returns null (no dialog).
	 */
	public static Dialog showAdsDialog(Activity activity, Runnable onClosed) {
		onClosed.run();
		return null;
	}
}
