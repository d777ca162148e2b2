package com.fenvolia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Screen preferences: the default shared preferences that the preference screens edit. An int
 * overload takes a string resource id whose text is the key. Int settings may be stored as decimal
 * text, because text and list preferences store strings.
 */
public class Preferences {
	/**
	 * Name of the private preferences file that holds the app's own data (not edited by any
	 * preference screen), such as which instruction dialogs were shown.
	 */
	public static final String PREFERENCES_NAME = "fsintents_data";

	private static SharedPreferences getScreenPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getScreenPreferenceBoolean(Context context, String key) {
		return getScreenPreferences(context).getBoolean(key, false);
	}

	public static boolean getScreenPreferenceBoolean(Context context, int keyResId) {
		return getScreenPreferenceBoolean(context, context.getString(keyResId));
	}

	/**
	 * Reads an int stored as a number or as decimal text. An absent or blank value gives the
	 * default.
	 */
	public static int getScreenPreferenceInt(Context context, String key, int defaultValue) {
		Object value = getScreenPreferences(context).getAll().get(key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value == null || value.toString().trim().length() == 0)
			return defaultValue;
		return Integer.parseInt(value.toString().trim());
	}

	public static int getScreenPreferenceInt(Context context, int keyResId, int defaultValue) {
		return getScreenPreferenceInt(context, context.getString(keyResId), defaultValue);
	}

	public static void setScreenPreference(Context context, String key, boolean value) {
		getScreenPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void setScreenPreference(Context context, int keyResId, boolean value) {
		setScreenPreference(context, context.getString(keyResId), value);
	}

	public static void setScreenPreference(Context context, String key, String value) {
		getScreenPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Stores the current time in milliseconds as a long under the key.
	 */
	public static void setScreenPreferenceNow(Context context, String key) {
		getScreenPreferences(context).edit().putLong(key, System.currentTimeMillis()).commit();
	}
}
