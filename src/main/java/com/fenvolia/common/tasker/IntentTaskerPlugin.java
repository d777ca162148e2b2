package com.fenvolia.common.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenvolia.common8.NotificationInfo;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A Locale/Tasker plug-in intent. The plug-in's values live in the bundle that travels as the
 * BUNDLE extra, keyed by the strings of the resources registered in addKeysToList; the BLURB
 * extra is the text the host shows for the configuration.
 */
public abstract class IntentTaskerPlugin extends Intent {
	public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

	protected Context context;
	/**
	 * The intent this one was built from (the host's intent); null when built from scratch.
	 */
	protected Intent originalIntent;
	private Bundle taskerBundle;
	private final ArrayList<Integer> keyIds = new ArrayList<Integer>();
	private final ArrayList<Integer> setKeyIds = new ArrayList<Integer>();

	/**
	 * A new, empty configuration.
	 */
	public IntentTaskerPlugin(Context context) {
		super();
		this.context = context;
		init();
	}

	/**
	 * Without a context the keys cannot be resolved: only the accessors taking key strings work.
	 */
	public IntentTaskerPlugin(Intent originalIntent) {
		super();
		init();
		initFromIntent(originalIntent);
	}

	/**
	 * The configuration stored as an intent URI (Intent.toUri) in the screen preference
	 * prefKeyWithIntentUri. Intent.toUri keeps no Bundle extras, so there the String values are
	 * the intent's own extras under their keys. Nothing stored gives an empty configuration.
	 */
	public IntentTaskerPlugin(Context context, String prefKeyWithIntentUri) {
		super();
		this.context = context;
		init();
		String uri = PreferenceManager.getDefaultSharedPreferences(context).getString(prefKeyWithIntentUri, null);
		if (uri == null)
			return;
		Intent storedIntent;
		try {
			storedIntent = Intent.parseUri(uri, 0);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Not an intent URI in " + prefKeyWithIntentUri + ": " + uri, e);
		}
		initFromIntent(storedIntent);
		for (String key : getKeyCodeList()) {
			if (storedIntent.hasExtra(key))
				setTaskerValue(key, storedIntent.getStringExtra(key));
		}
	}

	public IntentTaskerPlugin(Context context, Intent originalIntent) {
		this(context, originalIntent, false);
	}

	/**
	 * isFromPlugin tells that the intent was sent by the plug-in host (a query or a fire) rather
	 * than built by this app. The values are read the same way; subclasses decide what else the
	 * two cases need.
	 */
	public IntentTaskerPlugin(Context context, Intent originalIntent, boolean isFromPlugin) {
		super();
		this.context = context;
		init();
		initFromIntent(originalIntent);
	}

	private void init() {
		taskerBundle = new Bundle();
		putExtra(EXTRA_BUNDLE, taskerBundle);
		addKeysToList();
	}

	/**
	 * Registers the keys this plug-in stores, with addStringKey and addSetKey.
	 */
	protected void addKeysToList() {
	}

	/**
	 * Registers a String-valued key (a string resource whose text is the key).
	 */
	protected void addStringKey(int keyResId) {
		keyIds.add(keyResId);
	}

	/**
	 * Registers a list-valued key (a string resource whose text is the key), shown in the
	 * configuration screen as a multi-choice list.
	 */
	protected void addSetKey(int keyResId) {
		keyIds.add(keyResId);
		setKeyIds.add(keyResId);
	}

	/**
	 * The key strings registered by addKeysToList, in their order.
	 */
	public List<String> getKeyCodeList() {
		ArrayList<String> keys = new ArrayList<String>();
		for (int keyId : keyIds)
			keys.add(context.getString(keyId));
		return keys;
	}

	/**
	 * Takes the values from the intent's plug-in bundle, if it has one, and its blurb.
	 */
	protected void initFromIntent(Intent intent) {
		originalIntent = intent;
		Bundle values = intent.getBundleExtra(EXTRA_BUNDLE);
		if (values != null)
			taskerBundle.putAll(values);
		String blurb = intent.getStringExtra(EXTRA_BLURB);
		if (blurb != null)
			setExtraStringBlurb(blurb);
	}

	boolean hasTaskerValue(String key) {
		return taskerBundle.containsKey(key);
	}

	/**
	 * The stored String value of a key resource; null when unset.
	 */
	public String getTaskerValue(int keyResId) {
		return getTaskerValue(context.getString(keyResId));
	}

	/**
	 * The stored String value of a key; null when unset.
	 */
	public String getTaskerValue(String key) {
		return taskerBundle.getString(key);
	}

	public void setTaskerValue(String key, String value) {
		taskerBundle.putString(key, value);
	}

	/**
	 * The stored list value of a key resource; an empty list when unset.
	 */
	public ArrayList<String> getTaskerValueArrayList(int keyResId) {
		return getTaskerValueArrayList(context.getString(keyResId));
	}

	public ArrayList<String> getTaskerValueArrayList(String key) {
		ArrayList<String> value = taskerBundle.getStringArrayList(key);
		if (value == null)
			value = new ArrayList<String>();
		return value;
	}

	public void setTaskerValue(int keyResId, ArrayList<String> value) {
		setTaskerValue(context.getString(keyResId), value);
	}

	public void setTaskerValue(String key, ArrayList<String> value) {
		taskerBundle.putStringArrayList(key, value);
	}

	/**
	 * Sets the blurb the host shows for this configuration.
	 */
	public void setExtraStringBlurb(String blurb) {
		putExtra(EXTRA_BLURB, blurb);
	}

	/**
	 * Builds the blurb from appendToStringBlurb, one "Name: value" line per entry.
	 */
	public void setExtraStringBlurb() {
		StringBuilder blurb = new StringBuilder();
		appendToStringBlurb(blurb);
		setExtraStringBlurb(blurb.toString());
	}

	/**
	 * Appends this plug-in's entries to the blurb. The base has none of its own.
	 */
	protected void appendToStringBlurb(StringBuilder blurb) {
	}

	/**
	 * Appends "name: value" on a line of its own, unless value is null.
	 */
	protected void appendIfNotNull(StringBuilder blurb, String name, String value) {
		if (value == null)
			return;
		if (blurb.length() > 0)
			blurb.append("\n");
		blurb.append(name).append(": ").append(value);
	}

	/**
	 * The activity that edits this plug-in's configuration; null when the host finds it by its
	 * EDIT_SETTING filter.
	 */
	protected abstract Class<?> getConfigActivity();

	/**
	 * Puts the Tasker local variables this plug-in sets (name with its "%", value). The base sets
	 * none.
	 */
	public void fillLocalVarsAndValues(HashMap<String, String> localVarsAndValues) {
	}

	/**
	 * The names of the variables the user chose to get. The base offers no variables, so none.
	 */
	public ArrayList<String> getFieldsToGet() {
		return new ArrayList<String>();
	}

	/**
	 * Stores the chosen variable names. The base offers no variables, so there is nothing to
	 * keep.
	 */
	public void setFieldsToGet(ArrayList<String> fieldsToGet) {
	}

	/**
	 * The variables this plug-in can set. The base offers none.
	 */
	public ArrayList<TaskerVariableClass> getTaskerVariables() {
		return new ArrayList<TaskerVariableClass>();
	}

	/**
	 * The variables to set: without a choice of fields, all of them.
	 */
	public ArrayList<TaskerVariableClass> getSelectedTaskerVariables() {
		return getTaskerVariables();
	}

	/**
	 * The blurb text for the chosen fields; null when there is no such choice.
	 */
	public String getFieldsToGetEntry() {
		return null;
	}

	/**
	 * The only variable names to hand to Tasker; null means all that fillLocalVarsAndValues puts.
	 */
	protected ArrayList<String> getOnlyAddTheseTaskerVariables() {
		return null;
	}

	/**
	 * Put before the names of this plug-in's variables, to keep them apart from other plug-ins'.
	 * None by default.
	 */
	public String getVarNamePrefix() {
		return "";
	}

	/**
	 * Whether this is an alpha-test build; builds handed out for alpha testing override this.
	 */
	public boolean isAlpha() {
		return false;
	}

	/**
	 * Whether the user holds an alpha-test subscription. There is no licence for it here.
	 */
	public boolean isLicensedAlpha() {
		return false;
	}

	/**
	 * Tells the user that the alpha version needs the alpha-test subscription.
	 */
	public void notifyAlphaNotSubscribed() {
		new NotificationInfo(context)
				.setTitle("Alpha version")
				.setText("This alpha version only works for subscribed alpha testers.")
				.notifyAutomaticType();
	}
}
