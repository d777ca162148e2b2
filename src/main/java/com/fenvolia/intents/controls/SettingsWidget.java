/*
 * Home-screen widget that wires one image button. The button shows whether wifi scanning is on
 * and, when tapped, broadcasts a plugin fire-setting intent to BroadcastReceiverFsIntents.
 * onUpdate redraws each id the system passes in, and updateAppWidget is static so other code can
 * redraw an instance too.
 */
package com.fenvolia.intents.controls;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.BroadcastReceiverFsIntents;
import com.fenvolia.intents.library.R;

public class SettingsWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Every placed instance is refreshed.
		for (int appWidgetId : appWidgetIds)
			updateAppWidget(context, appWidgetManager, appWidgetId);
	}

	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {		
		
		Intent toggleIntent = new Intent(context, BroadcastReceiverFsIntents.class);
		toggleIntent.setAction( "com.twofortyfouram.locale.intent.action.FIRE_SETTING" );		
        final Bundle extraBundle = new Bundle();
        // The key comes from a string resource and the value is the string "3"; the receiver gets
        // it inside the EXTRA_BUNDLE extra.
        extraBundle.putString(context.getString(R.string.settings_tasker_wifi_near), "3");
        toggleIntent.putExtra(IntentTaskerPlugin.EXTRA_BUNDLE,extraBundle);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every instance share one pending intent,
		// whose extras are replaced on each update.
		PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_settings);
		views.setOnClickPendingIntent(R.id.imageButtonWifiScanState, togglePendingIntent);
		// The icon reflects the scanning state at redraw time and changes only when the widget is
		// updated again.
		if (ActivityFsIntents.isWifiScanningEnabled(context))
			views.setImageViewResource(R.id.imageButtonWifiScanState, R.drawable.wifiscan);
		else
			views.setImageViewResource(R.id.imageButtonWifiScanState, R.drawable.wifiscanbw);

		
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

}
