package com.fenvolia.common.tasker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.Menu;
import android.view.MenuItem;

import com.fenvolia.common.Ads;
import com.fenvolia.common.R;
import com.fenvolia.common.dialogs.DialogInfo;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A plug-in's configuration screen. Each key of the plug-in intent is edited by the preference
 * with the same key (a list, text, check box or multi-choice list). The screen opens with the
 * values of the host's intent; accept (or Back) returns the edited values as the plug-in result,
 * cancel returns nothing.
 */
public abstract class PreferenceActivitySingle<TIntent extends IntentTaskerPlugin> extends PreferenceActivity {
	protected Context context;
	/**
	 * The ads dialog while it is open; null when no ads are shown.
	 */
	protected Dialog dialogAds;

	/**
	 * The preference screen resource.
	 */
	protected abstract int getLayoutId();

	protected abstract boolean isResultValid(TIntent taskerIntent);

	/**
	 * A new, empty plug-in intent.
	 */
	protected abstract TIntent instantiateTaskerIntent();

	/**
	 * The plug-in intent configured by the host's intent.
	 */
	protected abstract TIntent instantiateTaskerIntent(Intent intent);

	protected abstract void notifyException(Throwable ex);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		try {
			addPreferencesFromResource(getLayoutId());
			showTaskerValues(instantiateTaskerIntent(getIntent()));
			doAfterOnCreated();
			if (shouldShowAds()) {
				dialogAds = Ads.showAdsDialog(this, new Runnable() {
					@Override
					public void run() {
						dialogAds = null;
						doAfterClosingAds();
					}
				});
			} else if (shouldFinishWithTaskerIntentAfterAds()) {
				finishWithTaskerIntent();
			}
		} catch (Exception ex) {
			notifyException(ex);
		}
	}

	/**
	 * Runs once the screen shows the host's values, before any ads.
	 */
	protected void doAfterOnCreated() {
	}

	protected boolean shouldShowAds() {
		return false;
	}

	/**
	 * Runs when the user has closed the ads: a screen with nothing to edit then finishes.
	 */
	protected void doAfterClosingAds() {
		if (shouldFinishWithTaskerIntentAfterAds())
			finishWithTaskerIntent();
	}

	/**
	 * True for a screen without preferences: there is nothing to edit, so once the ads are over
	 * it finishes with the plug-in result.
	 */
	protected boolean shouldFinishWithTaskerIntentAfterAds() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		return preferenceScreen == null || preferenceScreen.getPreferenceCount() == 0;
	}

	/**
	 * Returns the preference values as the plug-in result (RESULT_OK with its blurb and bundle)
	 * and finishes. Returns false, staying open, when the result is not valid.
	 */
	public boolean finishWithTaskerIntent() {
		try {
			TIntent taskerIntent = instantiateTaskerIntent();
			putPreferenceValues(taskerIntent);
			taskerIntent.setExtraStringBlurb();
			if (!isResultValid(taskerIntent))
				return false;
			setResult(RESULT_OK, taskerIntent);
			finish();
			return true;
		} catch (Exception ex) {
			notifyException(ex);
			return false;
		}
	}

	/**
	 * Shows the intent's values in the preferences of their keys. Keys the intent has no value
	 * for keep what the preference shows.
	 */
	private void showTaskerValues(TIntent taskerIntent) {
		for (String key : taskerIntent.getKeyCodeList()) {
			if (!taskerIntent.hasTaskerValue(key))
				continue;
			Preference preference = findPreference(key);
			if (preference instanceof MultiSelectListPreference)
				((MultiSelectListPreference) preference).setValues(new HashSet<String>(taskerIntent.getTaskerValueArrayList(key)));
			else if (preference instanceof ListPreference)
				((ListPreference) preference).setValue(taskerIntent.getTaskerValue(key));
			else if (preference instanceof EditTextPreference)
				((EditTextPreference) preference).setText(taskerIntent.getTaskerValue(key));
			else if (preference instanceof TwoStatePreference)
				((TwoStatePreference) preference).setChecked(Boolean.parseBoolean(taskerIntent.getTaskerValue(key)));
		}
	}

	/**
	 * Puts the value of each key's preference into the intent.
	 */
	private void putPreferenceValues(TIntent taskerIntent) {
		for (String key : taskerIntent.getKeyCodeList()) {
			Preference preference = findPreference(key);
			if (preference instanceof MultiSelectListPreference)
				taskerIntent.setTaskerValue(key, new ArrayList<String>(((MultiSelectListPreference) preference).getValues()));
			else if (preference instanceof ListPreference)
				taskerIntent.setTaskerValue(key, ((ListPreference) preference).getValue());
			else if (preference instanceof EditTextPreference)
				taskerIntent.setTaskerValue(key, ((EditTextPreference) preference).getText());
			else if (preference instanceof TwoStatePreference)
				taskerIntent.setTaskerValue(key, Boolean.toString(((TwoStatePreference) preference).isChecked()));
		}
	}

	/**
	 * Back accepts, as in every Locale plug-in; an invalid result cancels.
	 */
	@Override
	public void onBackPressed() {
		if (!finishWithTaskerIntent())
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A subclass may have inflated the same menu before calling super.
		if (menu.findItem(R.id.config_accept) == null)
			getMenuInflater().inflate(R.menu.menu_info_tasker, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.config_accept) {
			finishWithTaskerIntent();
		} else if (item.getItemId() == R.id.config_cancel) {
			finish();
		} else if (item.getItemId() == R.id.config_help) {
			new DialogInfo(this).show();
		} else return super.onOptionsItemSelected(item);
		return true;
	}
}
