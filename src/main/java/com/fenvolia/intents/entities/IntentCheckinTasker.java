package com.fenvolia.intents.entities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenvolia.intents.ActivityCheckin;
import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.BroadcastReceiverDelayedCheckin;
import com.fenvolia.intents.CreateShortcutActivity;
import com.fenvolia.intents.ServiceCheckin;
import com.fenvolia.intents.delayed.DelayedCheckin;
import com.fenvolia.intents.delayed.DelayedWifiNearCheckin;
import com.fenvolia.intents.library.R;

import java.net.URLEncoder;

public class IntentCheckinTasker extends Intent {
	private String extraStringBlurb;
	private String venueId;
	private String driveOrWalk;
	private boolean shareFb;
	private boolean shareTw;
	private boolean shareFs;
	private String shout;
	/**
	 * Set to true when the settings came from an Intent with no BUNDLE extra. When true, getData
	 * returns only the base token/venue/shout URI and getRegularIntent leaves out the BLURB and
	 * BUNDLE extras.
	 */
	private boolean shortcut = false;
	private Context context;
	private Bundle extraBundle;
	private int cooldown;
	private boolean duplicate;

	/**
	 * Copies the settings from an existing Intent and also carries over its DELAY_INFO Bundle.
	 */
	public IntentCheckinTasker(Context context, Intent intent) {
		super();
		this.context = context;
		setInfo(intent);
		putExtra(DelayedCheckin.DELAY_INFO, intent.getBundleExtra(DelayedCheckin.DELAY_INFO));
	}

	/**
	 * Reads the text that toString writes; text without "¨¨¨" leaves the object empty. Pieces 0 to
	 * 7 must all be present. Piece 8, the duplicate flag, is optional, so text with only eight
	 * pieces reads that flag as false.
	 */
	public IntentCheckinTasker(Context context, String asString) {
		super();
		this.context = context;
		if (asString == null || !asString.contains("¨¨¨"))
			return;

		String[] split = asString.split("¨¨¨");
		setExtraStringBlurb(split[0]);
		setVenueId(split[1]);
		setDriveOrWalk(split[2]);
		setShareFb(Boolean.parseBoolean(split[3]));
		setShareTw(Boolean.parseBoolean(split[4]));
		setShareFs(Boolean.parseBoolean(split[5]));
		setShout(split[6]);
		setCooldown(Integer.parseInt(split[7]));
		setDuplicate(getPrefBoolean(8, split));

	}

	/**
	 * Fills every setting from the screen preferences for the given venue id and leaves shortcut
	 * false.
	 */
	public IntentCheckinTasker(Context context, String venueId, boolean justVenue) {
		super();
		this.context = context;
		setDefaultPreferences(venueId);
	}

	private String getPref(int position, String[] split) {
		String value = null;
		if (split.length > position)
			value = split[position];
		return value;
	}
	
	private boolean getPrefBoolean(int position, String[] split) {
		String pref = getPref(position, split);
		return pref!=null?Boolean.parseBoolean(pref):false;
	}

	/**
	 * Each helper reads a value from the Bundle under a resource string and appends it under that
	 * same name, so URI parameter names match the Bundle keys; a missing key gives false or 0.
	 */
	private static void appendParamBoolean(Context context, Uri.Builder newBuilder,
			Bundle extras, int id) {
		appendParam(context, newBuilder, context.getString(id),extras.getBoolean(context.getString(id)));
	}
	
	private static void appendParamInt(Context context, Uri.Builder newBuilder,
			Bundle extras, int id) {
		appendParam(context, newBuilder, context.getString(id),extras.getInt(context.getString(id)));
	}

	private static void appendParam(Context context, Uri.Builder newBuilder,
			String id, boolean value) {
		newBuilder.appendQueryParameter(id,
				Boolean.toString(value));
	}

	private static void appendParam(Context context, Uri.Builder newBuilder,
			String id, int value) {
		newBuilder.appendQueryParameter(id,
				Integer.toString(value));
	}

	@Override
	public Uri getData() {
		// The base holds the token, the venue and the URL-encoded shout; for example, venue "a1"
		// and shout "hi there" give "venue=a1&shout=hi+there". For non-shortcut intents, the
		// remaining settings are appended from the extras Bundle.
		Bundle extras = getExtraBundle();
		String uriBase = String.format("fsintents://checkin/?token=%s&venue="
				+ "%s&shout=%s", ActivityFsIntents.getTokenFromPreferences(context), venueId, URLEncoder.encode(getShout()));
		Uri parse = Uri.parse(uriBase);
		if (!shortcut) {
			Uri.Builder newBuilder = parse.buildUpon().appendQueryParameter(
					CreateShortcutActivity.DRIVE_WALK_BY_PREF, getDriveOrWalk());
			appendParamBoolean(context, newBuilder, extras, R.string.settings_fb_single);
			appendParamBoolean(context, newBuilder, extras, R.string.settings_tw_single);
			appendParamBoolean(context, newBuilder, extras, R.string.settings_fs_single);
			newBuilder.appendQueryParameter(
					context.getString(R.string.settings_shout_single), getShout());
			appendParamInt(context, newBuilder, extras, R.string.settings_cooldown_single);
			appendParamBoolean(context, newBuilder, extras, R.string.settings_duplicate_single);
			parse = newBuilder.build();
		}
		return parse;
	}

	public void setExtraStringBlurb(String extraStringBlurb) {
		this.extraStringBlurb = extraStringBlurb;
		// The label is kept both in the field and as the BLURB string extra, which setInfo(Intent)
		// and getRegularIntent read.
		this.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
				extraStringBlurb);
	}

	public String getExtraStringBlurb() {
		return extraStringBlurb;
	}

	public Bundle getExtraBundle() {
		// The Bundle is created and attached under the BUNDLE key only on the first call; later
		// calls return the same field.
		if (extraBundle == null) {
			extraBundle = new Bundle();
			putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
					extraBundle);
		}
		return extraBundle;
	}

	public void setVenueId(String venueId) {
		this.venueId = venueId;
		getExtraBundle().putString(ActivityFsIntents.VENUE_ID, venueId);
	}

	public String getVenueId() {
		return venueId;
	}

	public void setDriveOrWalk(String driveOrWalk) {
		this.driveOrWalk = driveOrWalk;
		getExtraBundle().putString(ActivityFsIntents.DRIVE_OR_WALK,
				driveOrWalk);
	}

	public String getDriveOrWalk() {
		return driveOrWalk == null ? "" : driveOrWalk;
	}

	public void setShareFb(boolean shareFb) {
		this.shareFb = shareFb;
		getExtraBundle().putBoolean(
				context.getString(R.string.settings_fb_single), shareFb);
	}

	public boolean isShareFb() {
		return shareFb;
	}

	public void setShareTw(boolean shareTw) {
		this.shareTw = shareTw;
		getExtraBundle().putBoolean(
				context.getString(R.string.settings_tw_single), shareTw);
	}

	public boolean isShareTw() {
		return shareTw;
	}

	public void setShareFs(boolean shareFs) {
		this.shareFs = shareFs;
		getExtraBundle().putBoolean(
				context.getString(R.string.settings_fs_single), shareFs);
	}

	public boolean isShareFs() {
		return shareFs;
	}

	public boolean isShortcut() {
		return shortcut;
	}

	public void setShortcut(boolean shortcut) {
		this.shortcut = shortcut;
	}

	public void setShout(String shout) {
		// A null shout is ignored and any earlier shout is kept. This lets the shortcut branch of
		// setInfo(Intent) keep the preference shout when the URI has none.
		if (shout != null) {
			this.shout = shout;
			getExtraBundle().putString(
					context.getString(R.string.settings_shout_single), shout);
		}
	}

	public String getShout() {
		// Returns an empty string in place of null, so toString and getData never write "null" for
		// the shout.
		return shout == null ? "" : shout;
	}

	public void setInfoFromSinglePreferences(FsVenue fsVenue) {
		// Resets shortcut so that getData appends the full parameter list, then fills every
		// setting from the single-venue preferences and uses the venue name as the label.
		shortcut = false;
		setExtraStringBlurb(fsVenue.getVenueName());
		setInfo(
				fsVenue.getVenueId(),
				ActivityFsIntents.getDriveOrWalkBySingle(context),
				ActivityFsIntents.getShareFbSingle(context),
				ActivityFsIntents.getShareTwSingle(context),
				ActivityFsIntents.getShareFsSingle(context), ActivityFsIntents
						.getShoutSingle(context), ActivityFsIntents
						.getCooldownSingle(context), ActivityFsIntents.getDuplicateSingle(context));
	}

	public void setInfo(String venueId, String driveOrWalk, boolean shareFb,
			boolean shareTw, boolean shareFs, String shout, int cooldown, boolean allowDuplicate) {
		setVenueId(venueId);
		setDriveOrWalk(driveOrWalk);
		setShareFb(shareFb);
		setShareFs(shareFs);
		setShareTw(shareTw);
		setShout(shout);
		setCooldown(cooldown);
		setDuplicate(allowDuplicate);
	}

	public void setInfo(Intent intent) {
		if (intent != null) {
			// When a BUNDLE extra is present, the settings come from it; a missing boolean key
			// reads false and a missing cooldown reads 0.
			Bundle extras = intent
					.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			if (extras != null) {
				setExtraStringBlurb(intent
						.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

				setInfo(extras.getString(ActivityFsIntents.VENUE_ID),
						extras.getString(ActivityFsIntents.DRIVE_OR_WALK),
						extras.getBoolean(context
								.getString(R.string.settings_fb_single)),
						extras.getBoolean(context
								.getString(R.string.settings_tw_single)),
						extras.getBoolean(context
								.getString(R.string.settings_fs_single)),
						extras.getString(context
								.getString(R.string.settings_shout_single)),
						extras.getInt(context.getString(R.string.settings_cooldown_single)),
						extras.getBoolean(context.getString(R.string.settings_duplicate_single)));
			} else {
				// Without a BUNDLE extra, the Intent is treated as a shortcut: venue and shout
				// come from the URI query, and every other setting comes from the screen
				// preferences.
				setShortcut(true);
				String venueId = null;
				String shout = null;
				if (intent.getData() != null) {
					venueId = intent
							.getData()
							.getQueryParameter("venue");
					shout = intent.getData().getQueryParameter("shout");
					setVenueId(venueId);
				}
				// This must run before setShout so that a shout from the URI overrides the
				// preference shout, not the other way round. With no URI data, venueId is null
				// here.
				setDefaultPreferences(venueId);
				setShout(shout);
			}
		}

	}

	private void setDefaultPreferences(String venueId) {
		setInfo(venueId, ActivityFsIntents
				.getScreenPreference(context, ActivityFsIntents.DRIVE_OR_WALK),
				ActivityFsIntents.getScreenPreferenceBoolean(context,
						R.string.settings_fb), ActivityFsIntents
						.getScreenPreferenceBoolean(context,
								R.string.settings_tw), ActivityFsIntents
						.getScreenPreferenceBoolean(context,
								R.string.settings_fs), ActivityFsIntents
						.getScreenPreference(context, R.string.settings_shout), 
						ActivityFsIntents.getScreenPreferenceInt(context,R.string.settings_cooldown),
						ActivityFsIntents.getScreenPreferenceBoolean(context, R.string.settings_duplicate_checkins));
	}

	@Override
	public String toString() {
		// Writes nine pieces in the order the String constructor reads them; changing the order or
		// the separator breaks reading saved text. An unset blurb or venue id is written as
		// "null".
		return String.format("%s¨¨¨%s¨¨¨%s¨¨¨%s¨¨¨%s¨¨¨%s¨¨¨%s¨¨¨%s¨¨¨%s",
				getExtraStringBlurb(), getVenueId(), getDriveOrWalk(),
				isShareFb(), isShareTw(), isShareFs(), getShout(), getCooldown(), allowDuplicate());
	}

	public void setCooldown(int cooldown) {
		this.cooldown = cooldown;
		getExtraBundle().putInt(context.getString(R.string.settings_cooldown_single), cooldown);
	}

	public int getCooldown() {
		return cooldown;
	}
	
	public Intent getRegularIntent(boolean service){
		// For the activity, the URI alone carries the settings; for the service, non-shortcut
		// intents also carry the label and the Bundle as extras.
		Intent intent = new Intent();
		intent.setData(getData());
		if(!service) {
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(context, ActivityCheckin.class);
		} else {
			intent.setClass(context, ServiceCheckin.class);
			if(!isShortcut()){
				intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
						getExtraStringBlurb());
				intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
						getExtraBundle());
			}
		}
		return intent;
	}
	
	public void checkin(){
		context.startService(getRegularIntent(true));
	}
	
	public void checkinDelayed(String delayType, Bundle bundle){
		// Retargets the service intent at BroadcastReceiverDelayedCheckin and records the delay
		// type in the caller's Bundle, changing that Bundle in place. The delay is the
		// settings_delay_time preference, default 3, converted from minutes to milliseconds: 3
		// gives 180000.
		Intent intent = getRegularIntent(true);
		intent.setClass(context, BroadcastReceiverDelayedCheckin.class);
		bundle.putString(DelayedCheckin.DELAY_TYPE, delayType);
		intent.putExtra(DelayedCheckin.DELAY_INFO, bundle);
		int preferenceInt = ActivityFsIntents.getScreenPreferenceInt(context, R.string.settings_delay_time, 3);
		// The notification text reads the venue name from the same Bundle under WIFI_VENUE_NAME.
		ActivityFsIntents.notify(context, "Detected closeness to " + bundle.getString(DelayedWifiNearCheckin.WIFI_VENUE_NAME) + "! Will check-in if conditions are still met in " + preferenceInt + " minutes.", R.string.settings_notification_delay_wifi_checkin);
		ActivityFsIntents.setAlarm(context, intent, preferenceInt*1000*60);
	}

	public boolean allowDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean allowDuplicate) {
		this.duplicate = allowDuplicate;
		getExtraBundle().putBoolean(context.getString(R.string.settings_duplicate_single), allowDuplicate);
	}
}
