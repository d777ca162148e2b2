// Stand-in for the maker's advertisement helpers (com.fenvolia.common.Advertisement), which this project lacks.
package com.fenvolia.common;

import android.content.Intent;
import android.net.Uri;

/**
 * Links to the maker's apps in the market.
 */
public class Advertisement {

	/**
	 * Opens the market page of the full version app.
	 */
	public static Intent getFullVersionFromMarketIntent(String fullVersionPackage) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + fullVersionPackage));
	}
}
