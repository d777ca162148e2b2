/*
 * Builds the main settings screen for an app that ships as a lite and a full edition, wiring
 * preference entries to the purchase, help, achievements, leaderboards, logs and FAQ screens.
 * Subclasses report edition facts through the abstract methods (lite, trial, in-app purchase,
 * separate package, key, layout), and onCreate reads them to choose which dialogs to show and how
 * the buy entry behaves. onResume registers a local "islicensed" receiver that hides the buy entry
 * and closes the trial dialog, and onPause unregisters it, so the two calls must stay paired.
 * onStart refreshes the achievements summary through setAchievementScores, which posts its result
 * through a UIHandler. Static helpers build the same intents for callers outside this activity.
 */
package com.fenvolia.common.billing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.fenvolia.achievements.UtilAchievements;
import com.fenvolia.achievements.activity.ActivityAchievementsList;
import com.fenvolia.achievements.activity.ActivityLeaderboards;
import com.fenvolia.analytics.Analytics;
import com.fenvolia.appupdates.AppUpdates;
import com.fenvolia.autoapps.BroadcastReceiverAutoApps;
import com.fenvolia.common.Ads;
import com.fenvolia.common.Advertisement;
import com.fenvolia.common.Preferences;
import com.fenvolia.common.R;
import com.fenvolia.common.UIHandler;
import com.fenvolia.common.action.Action;
import com.fenvolia.common.dialogs.Dialog2Choices;
import com.fenvolia.common.dialogs.DialogInfo;
import com.fenvolia.common.dialogs.DialogInstructions;
import com.fenvolia.log.ActivityLogTabs;

import java.util.ArrayList;

/**
 * Subclasses must supply the package of the separate full version, the public key and the
 * preference layout; the boolean hooks steer the purchase route.
 */
public abstract class ActivityMainWithFullVersion extends PreferenceActivity {
	public abstract String getFullVersionPackage();
	public abstract boolean hasInAppFull();
	public abstract boolean hasSeperateFullVersion();
	public abstract boolean isLite();
	public abstract boolean hasTrial();
	public abstract String getPublicKey();
 	public abstract int getLayoutResId();
	
	/**
	 * Screen preference key that getShowAchievementsIntent sets to true the first time it runs;
	 * later calls leave it unchanged.
	 */
	private static final String ACHIEVEMENT_NOTIFICATION = "achievementNotification";
	/**
	 * Holds this activity once onCreate has run; the listeners and callbacks use it as their
	 * context, so it is null before onCreate.
	 */
	protected PreferenceActivity context;
	private BroadcastReceiver receiver;
	/**
	 * Stays null when the loaded layout has no buy entry; onResume removes it from the screen for
	 * full builds and when the licensed broadcast arrives.
	 */
	Preference prefBuy;
	private Ads ads;
	/**
	 * Only created for a lite build with a trial, otherwise null; the licensed receiver checks for
	 * null before dismissing it.
	 */
	private DialogInstructions instructionsUnlockDialog;
	Preference openTaskerPref;
	Preference gettingStartedPref;
	Preference faqPref;
	Preference achievementsPref;
	Preference leaderboardsPref;
	/**
	 * Passed to ActivityBuyFullVersion to pick the purchase route; subclasses override it to
	 * change the default of true.
	 */
	protected boolean shouldPurchaseThroughAutoApps(){
		return true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so subclasses can act before the activity is set up; the base
		// version does nothing.
		preOnCreate();

		super.onCreate(savedInstanceState);
	    context = this;
	    // Registers an Action that passes every uncaught throwable to Util.notifyException, with
	    // this activity as the context.
	    com.fenvolia.common.Util.setUncaughtExceptionHandler(new Action<Throwable>() {

			@Override
			public void run(Throwable result) {
				com.fenvolia.common.Util.notifyException(context, result);				
			}
		});
		// The layout must be loaded before the findPreference calls below, or every lookup returns
		// null.
		addPreferencesFromResource(getLayoutResId());
		AppUpdates.showAppUpdates(context);
		// Each lookup uses a string resource as the preference key and returns null when the
		// layout lacks that entry, which is why most of the listeners below are guarded.
		prefBuy =(Preference)findPreference(getString(R.string.setings_get_full));
	    openTaskerPref = findPreference(getString(R.string.setings_open_tasker));
	    faqPref = findPreference(getString(R.string.setings_open_faq));
		gettingStartedPref = findPreference(getString(R.string.setings_open_getting_started));
		achievementsPref = findPreference(getString(R.string.settings_achievements));
		leaderboardsPref = findPreference(getString(R.string.settings_leaderboards));

	    if (achievementsPref!=null){
		    // The intent is built once here, so the achievement notification flag is set during
		    // onCreate rather than on the first click.
		    final Intent intent = getShowAchievementsIntent(context, isLite());
		    
		    
		    achievementsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(intent);
					return true;
				}
			}); 
	    }
	    
	    if (leaderboardsPref!=null){
    	    leaderboardsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				// The leaderboards intent, by contrast, is built fresh on each click.
    				startActivity(getShowLeaderboardsIntent(context));
    				return true;
    			}
    		}); 
	    }

       if (faqPref!=null){
		   faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			   @Override
			   public boolean onPreferenceClick(Preference preference) {
				   // getFaqPage turns the package name into the page segment; openFaqPage then
				   // opens that page and unlocks the FAQ achievement.
				   String faqPage = getFaqPage();
				   openFaqPage(context, faqPage);
				   return true;
			   }
		   });
	   }
		if (gettingStartedPref!=null){
			gettingStartedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					String faqPage= getFaqPage();
					Intent intent = getGettingStartedIntent(faqPage);
					startActivity(intent);
					return true;
				}
			});
		}
		
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		// Only a lite build with a trial shows the trial instructions at start, keyed
		// "trialunlockatstart" in DialogInstructions.
		if (hasTrial()&&isLite()) {
			instructionsUnlockDialog = new DialogInstructions(this, "trialunlockatstart", "Start Trial", R.string.explain_trial);
			instructionsUnlockDialog.show();
		}
		if (prefBuy!=null)
		prefBuy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// With a trial, the dialog offers both purchase routes with the trial flag true
				// and the length from getNumberOfTrialDays; without a trial, buyApp picks the
				// route.
				if (hasTrial())
					ActivityBuyFullVersion.showDialogInAppOrSeparate(ActivityMainWithFullVersion.this, getFullVersionPackage(), getPublicKey(), true, getNumberOfTrialDays(),shouldPurchaseThroughAutoApps());
				else
					buyApp();
				return true;
			}
		});
		try {
			// Appends the installed version name to the title, so a title "Settings" with version
			// 2.1 becomes "Settings (v 2.1)"; if the package lookup fails, the title is left as it
			// is.
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			this.setTitle(this.getTitle()+" (v "+version+")");
		} catch (PackageManager.NameNotFoundException e) {
		}

		openTaskerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				com.fenvolia.common.tasker.Util.openTasker(ActivityMainWithFullVersion.this);
				return true;
			}
		});
		// The log entry opens ActivityLogTabs through showLogs, and addExtrasToLogIntent lets
		// subclasses add data to that intent first.
		logs = findPreference(getString(R.string.config_logs));
				
				logs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						showLogs(context, isLite(), new Action<Intent>() {
							
							@Override
							public void run(Intent result) {
								addExtrasToLogIntent(result);
								
							}
						});
						return true;
					}
				});

		
	    // Subclasses list their instruction keys in fillInstructionToShow, and if any of those
	    // dialogs will show, the RSS prompt is held back. For example, with ["a","b"] where only
	    // "b" is still pending, showRssFeed ends up false.
	    ArrayList<String> arrayList = new ArrayList<String>();
		fillInstructionToShow(arrayList);
		boolean showRssFeed=true;
		for (String string : arrayList) {
			if (DialogInstructions.willShowDialog(context, string)){
				showRssFeed=false;
				break;
			}
		}
		// Accepting the RSS prompt opens a second choice, to view the feed or copy its address to
		// the clipboard.
		if (showRssFeed)
			new DialogInstructions(context,"rss","Subsribe to RSS feed","Subscribe to the sampledev rss feed where every new sampledev app will be announced?",null,new Runnable() {
				
				@Override
				public void run() {
					Dialog2Choices.show(context, "How to Subscribe", "Would you like to open the RSS Feed directly or copy it to your clipboard?", "Open", "Copy", new Runnable() {

						@Override
						public void run() {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NEW_RELEASES_FEED)));
						}
					}, new Runnable() {

						@Override
						public void run() {
							// The android.text ClipboardManager is the deprecated variant, hence
							// the suppression.
							@SuppressWarnings("deprecation")
							ClipboardManager clipboard = (ClipboardManager) 
							getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(NEW_RELEASES_FEED);
							com.fenvolia.common.Util.showToastWithIconShort(context,"Feed URL copied\n\nPaste it in your favourite RSS Reader.", R.drawable.ic_launcher);						
						}
					});
					
	
				}
			}).show();
		// The help dialog shows at most once: "helpfirsttime" is stored right after it is shown,
		// and only when a subclass returns true from showHelpScreenOnTheFirstTime.
		if (showHelpScreenOnTheFirstTime()&&!Preferences.getScreenPreferenceBoolean(context, "helpfirsttime")){
			showDialogInfo();
			
			Preferences.setScreenPreference(context, "helpfirsttime", true);
		}
		// Ads are created last here, and onResume and onPause use the field without a null check.
		ads = new Ads(this, isLite(), true);

	}


	/**
	 * Builds an explicit intent to ActivityAchievementsList with the edition flag under
	 * "EXTRA_IS_LITE", and marks ACHIEVEMENT_NOTIFICATION as true as a side effect.
	 */
	public static Intent getShowAchievementsIntent(final Context context,
			boolean isLite) {
		final Intent intent = new Intent();
		intent.setComponent(new ComponentName(context,ActivityAchievementsList.class));
		intent.putExtra("EXTRA_IS_LITE", isLite);
	
		if (!Preferences.getScreenPreferenceBoolean(context, ACHIEVEMENT_NOTIFICATION)){
			Preferences.setScreenPreference(context, ACHIEVEMENT_NOTIFICATION, true);
		}
		return intent;
	}

	Preference logs;
	private static final String NEW_RELEASES_FEED = "http://goo.gl/JxPfpq";

	/**
	 * Hook for subclasses to add extras to the log intent before it starts; it is empty here.
	 */
	protected void addExtrasToLogIntent(Intent intent) {
	
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.trackActivity(this);
		// Runs on every start, so the summary picks up achievements unlocked while the activity
		// was stopped.
		if (achievementsPref!=null)
		setAchievementScores(context, new Action<String>() {
		
			@Override
			public void run(String result) {
				achievementsPref.setSummary(result);			
			}
		}, new Action<Spannable>() {
			
			@Override
			public void run(Spannable result) {
				achievementsPref.setSummary(result);			
				
			}
		});

	}


	/**
	 * Fetches the scores asynchronously, then builds the summary inside a UIHandler post. When a
	 * score is present it also sends the unlocked count and submits the scores to the
	 * leaderboards. Colour: red with no score, 0xcccc00 while some achievements remain, green when
	 * all are unlocked. For example, 3 of 10 gives "Current Score: 3 of 10" in 0xcccc00, and 10 of
	 * 10 gives green.
	 */
	public static void setAchievementScores(final Context context,
			final Action<String> setActionNormalText,
			final Action<Spannable> setActionSpannableText) {
		UtilAchievements.getScores(context, new Action<UtilAchievements.TotalAchievementScore>() {
			
			@Override
			public void run(final UtilAchievements.TotalAchievementScore score) {
				new UIHandler().post(new Runnable() {
					
					@Override
					public void run() {
						String summaryText;
						int color = Color.RED;
						if (score!=null){
							BroadcastReceiverAutoApps.sendAchievementsData(context, score.unlocked);
						    summaryText = String.format("Current Score: %d of %d", score.unlocked, score.total);
							if (score.total>score.unlocked)
								color = Color.argb(0xff, 0xcc, 0xcc, 0);
							else
								color = Color.GREEN;
							UtilAchievements.submitCurrentScoresToLeaderboards(context, score);
						} else {
							summaryText="Sign-in now to check out achievements and try to unlock them all!";
						}
						if (summaryText!=null){
							if (color!=Color.WHITE){
								Spannable s = new SpannableString(summaryText);
								s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
								setActionSpannableText.run(s);
							} else {
								setActionNormalText.run(summaryText);
							}
						}
						
					}
				});

			}
		});

	}
	protected String getFaqPage(){
		// Removes every occurrence of the prefix, e.g. "com.fenvolia.app" gives "app"; other
		// packages come back whole.
		return getPackageName().replace("com.fenvolia.", "");
	}

	/**
	 * Subclasses add the keys of the instruction dialogs they will show; onCreate uses them only
	 * to decide whether to show the RSS prompt.
	 */
	protected void fillInstructionToShow(ArrayList<String> arrayList) {
		
	}


	protected void preOnCreate() {
		
	}

	
	protected void onFaq(){
		onFaq(context);
	}
	/**
	 * Its only effect is to unlock the achievement; openFaqPage calls it after starting the page.
	 */
	private static void onFaq(Context context){
		UtilAchievements.unlockAchievement(context,R.string.achievement_wise_guy);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    ads.resume();
	    final PreferenceScreen screen = getPreferenceScreen();

		// A new receiver is created and registered on each resume, replacing the field; onPause
		// unregisters it and clears the field, so every resume needs a matching pause.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Once the license broadcast arrives, the buy entry is removed and the trial
				// dialog is closed if it is still showing.
				screen.removePreference(prefBuy);
				if (instructionsUnlockDialog!=null&&instructionsUnlockDialog.isShowing())
					com.fenvolia.common.Util.dismissDialog(instructionsUnlockDialog);
				
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,	
		new IntentFilter("islicensed"));	    
		// Full builds that are not beta never show the buy entry; lite and beta builds keep it
		// until licensed.
		if (!isLite()&&!isBeta()&&prefBuy!=null)
			screen.removePreference(prefBuy);

	}
	protected boolean isBeta() {
		return false;
	}

	@Override
	protected void onPause() {
	    // The interstitial is shown before the ads are paused and before the superclass pause.
	    ads.displayInterstitial();

	    ads.pause();
	    super.onPause();

	    if (receiver!=null){
	    	LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	    	receiver=null;
	    }
	}

	/**
	 * Picks one of three routes. In-app with a separate package shows the choice dialog with the
	 * trial flag false. In-app alone opens the purchase activity directly. Without in-app, it
	 * opens the store intent for the full package.
	 */
	public void buyApp() {
		if (hasInAppFull()) {
			if (hasSeperateFullVersion())
				ActivityBuyFullVersion.showDialogInAppOrSeparate(this, getFullVersionPackage(),getPublicKey(), false,getNumberOfTrialDays(),shouldPurchaseThroughAutoApps());
			else {
				ActivityBuyFullVersion.startBuyFullVersionActivity(context,getPublicKey(),shouldPurchaseThroughAutoApps());
			}
		} else {
			startActivity(Advertisement.getFullVersionFromMarketIntent(getFullVersionPackage()));
		}
	}
	/**
	 * Trial length in days passed to the purchase dialogs; subclasses may override it.
	 */
	protected Integer getNumberOfTrialDays(){
		return 7;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Only the help item is handled here; every other item goes to the superclass.
		if (item.getItemId() == R.id.config_help) {
			showDialogInfo();
			handled = true;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		else
			return true;
	}
	public void showDialogInfo() {
		new DialogInfo(this).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_info, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	protected boolean showHelpScreenOnTheFirstTime() {
		return false;
	}




	/**
	 * The callback runs on the intent before the achievement is unlocked and the activity starts,
	 * so any extras it adds reach ActivityLogTabs.
	 */
	public static void showLogs(Context context, boolean isLite, Action<Intent> addExtrasToLogIntent) {
		Intent intent = new Intent(context,ActivityLogTabs.class);
		intent.putExtra("EXTRA_IS_LITE", isLite);
		addExtrasToLogIntent.run(intent);
		UtilAchievements.unlockAchievement(context, R.string.achievement_logs);
		context.startActivity(intent);
	}


	public static Intent getShowLeaderboardsIntent(final Context context) {
		return new Intent(context, ActivityLeaderboards.class);
	}
	/**
	 * The %s slot takes the page name from getFaqPage, forming the whole path.
	 */
	private static String GETTING_STARTED_FORMAT = "http://sampledev.example/%s";
	public static Intent getGettingStartedIntent(String faqPage) {
		Uri uri = Uri.parse(String.format(GETTING_STARTED_FORMAT, faqPage));
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	/**
	 * The page name becomes the first path segment, followed by faq/.
	 */
	private static String FAQ_FORMAT = "http://sampledev.example/%s/faq/";
	public static void openFaqPage(Context context, String faqPage) {
		Intent intent = getOpenFaqPageIntent(context, faqPage);
		context.startActivity(intent);

		ActivityMainWithFullVersion.onFaq(context);
	}

	/**
	 * An ACTION_VIEW intent, so the system picks the app that opens the address.
	 */
	public static Intent getOpenFaqPageIntent(Context context, String faqPage) {
		Uri uri = Uri.parse(String.format(FAQ_FORMAT, faqPage));
		return new Intent(Intent.ACTION_VIEW, uri);
	}
}
