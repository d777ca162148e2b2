// Stand-in for the maker's in-app purchase screen (com.fenvolia.common.billing.ActivityBuyFullVersion) and the billing service behind it.
package com.fenvolia.common.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fenvolia.common.Advertisement;

import java.util.ArrayList;

/**
 * Would run the in-app purchase of the full version. There is no billing service here, so every
 * purchase ends unpaid: the screen finishes at once with RESULT_CANCELED.
 */
public class ActivityBuyFullVersion extends Activity {
	public static final String EXTRA_PUBLIC_KEY = "publickey";
	public static final String EXTRA_PURCHASE_THROUGH_AUTOAPPS = "purchasethroughautoapps";
	/** Days of trial asked for; absent for a plain purchase. */
	public static final String EXTRA_TRIAL_DAYS = "trialdays";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Starts the in-app purchase of the full version.
	 */
	public static void startBuyFullVersionActivity(Context context, String publicKey, boolean purchaseThroughAutoApps) {
		startBuy(context, publicKey, purchaseThroughAutoApps, null);
	}

	private static void startBuy(Context context, String publicKey, boolean purchaseThroughAutoApps, Integer trialDays) {
		Intent intent = new Intent(context, ActivityBuyFullVersion.class);
		intent.putExtra(EXTRA_PUBLIC_KEY, publicKey);
		intent.putExtra(EXTRA_PURCHASE_THROUGH_AUTOAPPS, purchaseThroughAutoApps);
		if (trialDays != null)
			intent.putExtra(EXTRA_TRIAL_DAYS, trialDays.intValue());
		context.startActivity(intent);
	}

	/**
	 * Asks how to get the full version: a trial of trialDays days (when offerTrial), the in-app
	 * purchase, or the separate full version app in the market (when fullVersionPackage is not
	 * null).
	 */
	public static void showDialogInAppOrSeparate(final Activity activity, final String fullVersionPackage, final String publicKey, boolean offerTrial, final Integer trialDays, final boolean purchaseThroughAutoApps) {
		final ArrayList<String> choices = new ArrayList<String>();
		final String trial = "Start " + trialDays + " day trial";
		final String inApp = "Buy full version in app";
		final String separate = "Get full version app";
		if (offerTrial)
			choices.add(trial);
		choices.add(inApp);
		if (fullVersionPackage != null)
			choices.add(separate);
		new AlertDialog.Builder(activity)
				.setTitle("Full Version")
				.setItems(choices.toArray(new String[choices.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String choice = choices.get(which);
						if (choice.equals(trial))
							startBuy(activity, publicKey, purchaseThroughAutoApps, trialDays);
						else if (choice.equals(inApp))
							startBuyFullVersionActivity(activity, publicKey, purchaseThroughAutoApps);
						else
							activity.startActivity(Advertisement.getFullVersionFromMarketIntent(fullVersionPackage));
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
