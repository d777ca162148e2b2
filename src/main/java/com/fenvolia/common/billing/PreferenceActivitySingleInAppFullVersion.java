/*
 * A base settings screen for a Tasker plugin that shows ads and an unlock prompt only while a lite
 * check says the app is not the full version. On creation it stores the key returned by
 * getPublicKey as a screen preference and runs the lite check asynchronously. If the app turns out
 * to be the full version, it dismisses any ads dialog and may finish with the Tasker intent. After
 * the ads close, a lite user is asked to unlock, and the answer leads to a trial or
 * separate-package dialog or to the in-app purchase screen. Subclasses steer this through the
 * protected hooks for trial, separate package, benefits text and purchase route.
 */
package com.fenvolia.common.billing;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.fenvolia.common.Preferences;
import com.fenvolia.common.R;
import com.fenvolia.common.action.Action;
import com.fenvolia.common.dialogs.DialogInfo;
import com.fenvolia.common.dialogs.DialogOkCancel;
import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.common.tasker.PreferenceActivitySingle;

public abstract class PreferenceActivitySingleInAppFullVersion<TIntent extends IntentTaskerPlugin>
        extends PreferenceActivitySingle<TIntent> {
    protected String getPublicKey() {
        return PUBLIC_KEY;
    }

    /**
     * Returns the result of finishWithTaskerIntent only when shouldFinishWithTaskerIntentAfterAds
     * allows it; otherwise it returns false and the activity stays open.
     */
    public boolean finishIfIsNoPreferenceActivity() {
        if (shouldFinishWithTaskerIntentAfterAds()) {
            return super.finishWithTaskerIntent();
        } else {
            return false;
        }
    }

    @Override
    protected void doAfterOnCreated() {
        super.doAfterOnCreated();
        // The key is written to the "publickeysetting" preference before the asynchronous lite
        // check starts.
        Preferences.setScreenPreference(this, "publickeysetting", getPublicKey());
        isLiteWithCheck(new Action<Boolean>() {
            @Override
            public void run(Boolean isLite) {
                // Lite users keep their ads, so only the full version goes on to dismiss them and
                // possibly finish.
                if (isLite) return;

                // dialogAds may be null when no ads dialog was created, so it is dismissed only if
                // present.
                if (dialogAds != null)
                    com.fenvolia.common.Util.dismissDialog(dialogAds);

                finishIfIsNoPreferenceActivity();
            }
        });
    }

    protected boolean shouldPurchaseThroughAutoApps() {
        return true;
    }

    @Override
    protected void doAfterClosingAds() {
        isLiteWithCheck(new Action<Boolean>() {
            @Override
            public void run(Boolean isLite) {
                // Full-version users never see the unlock prompt.
                if (!isLite) return;
                final String seperateFullVersionPackage = getSeparateFullVersionPackageName();
                DialogOkCancel.show(context, "Unlock", "Unlock app now?", new Runnable() {
                    @Override
                    public void run() {
                        // There are three routes: with a trial offered, the combined dialog opens
                        // with its trial flag true; without a separate package, a confirmation
                        // leads to the in-app purchase activity; otherwise the separate-package
                        // dialog opens without a trial.
                        if (offerTrial())
                            ActivityBuyFullVersion.showDialogInAppOrSeparate(PreferenceActivitySingleInAppFullVersion.this, seperateFullVersionPackage, getPublicKey(), true, getNumberOfTrialDays(), shouldPurchaseThroughAutoApps());
                        else if (seperateFullVersionPackage == null) {
                            DialogOkCancel.show(PreferenceActivitySingleInAppFullVersion.this, "Full Version", getFullVersionSentence(), new Action<DialogInterface>() {
                                @Override
                                public void run(DialogInterface result) {
                                    com.fenvolia.common.Util.dismissDialog(result);
                                    ActivityBuyFullVersion.startBuyFullVersionActivity(PreferenceActivitySingleInAppFullVersion.this, getPublicKey(), shouldPurchaseThroughAutoApps());
                                }
                            }, new Action<DialogInterface>() {
                                @Override
                                public void run(DialogInterface result) {
                                    // Declining the purchase closes the screen only if
                                    // finishIfIsNoPreferenceActivity allows it.
                                    finishIfIsNoPreferenceActivity();
                                }
                            });
                        } else
                            ActivityBuyFullVersion.showDialogInAppOrSeparate(PreferenceActivitySingleInAppFullVersion.this, seperateFullVersionPackage, getPublicKey(), false, getNumberOfTrialDays(), shouldPurchaseThroughAutoApps());
                    }
                });
            }
        });

    }

    public String getFullVersionSentence() {
        // With the default benefits this yields "Get full version now to disable these ads?".
        return "Get full version now to " + getFullVersionBenefits() + "?";
    }

    public String getTrialVersionSentence() {
        return "Get 7 day trial of full version now to " + getFullVersionBenefits() + "?";
    }

    protected boolean isLite() {
        // This is the synchronous form; isLiteWithCheck delivers its answer through a callback
        // instead.
        return Util.isLite(this, getPublicKey());
    }

    public void isLiteWithCheck(Action<Boolean> action) {
        Util.isLite(this, getPublicKey(), action);
    }

    private static final String PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";
    ProgressDialog progressPurchase = null;

    @Override
    protected boolean shouldShowAds() {
        // Ads are shown only while the synchronous check reports a lite version.
        return isLite();
    }

    protected String getFullVersionBenefits() {
        return "disable these ads";
    }

    protected String getSeparateFullVersionPackageName() {
        return null;
    }

    protected boolean offerTrial() {
        return false;
    }

    protected Integer getNumberOfTrialDays() {
        return 7;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Accept returns the Tasker intent, cancel finishes without it, and help opens an info
        // dialog; each returns true, while any other item goes to the superclass.
        if (item.getItemId() == R.id.config_accept) {
            finishWithTaskerIntent();
        } else if (item.getItemId() == R.id.config_cancel) {
            finish();
        } else if (item.getItemId() == R.id.config_help) {
            new DialogInfo(this).show();
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // This menu is inflated before super runs, so any items the superclass adds come after it.
        inflater.inflate(R.menu.menu_info_tasker, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
