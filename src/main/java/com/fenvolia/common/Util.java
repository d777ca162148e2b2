package com.fenvolia.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvolia.common.action.Action;

/**
 * Small helpers shared by the apps: dialogs, connectivity, location, toasts and exceptions.
 */
public class Util {
	private static final String TAG = "com.fenvolia.common";
	private static Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler;
	private static Action<Throwable> uncaughtExceptionAction;

	/**
	 * A null dialog is ignored, and so is a dialog whose window is already gone.
	 */
	public static void dismissDialog(DialogInterface dialog) {
		if (dialog == null) return;
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			// the window the dialog was attached to no longer exists
		}
	}

	/**
	 * The network the device is connected to now; its BSSID is null when it is not connected.
	 */
	public static WifiInfo getCurrentWifiNetwork(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo();
	}

	/**
	 * The most recent last known location of all enabled providers, or null when none has one.
	 */
	public static Location getLastKnownLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		return newest;
	}

	public static boolean isConnectedToWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	public static boolean isThereInternetConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = connectivityManager.getActiveNetworkInfo();
		return active != null && active.isConnected();
	}

	/**
	 * Reports the exception in the log, tagged with the app's package.
	 */
	public static void notifyException(Context context, Throwable throwable) {
		Log.e(TAG, "Exception in " + context.getPackageName(), throwable);
	}

	/**
	 * The action runs first; then the handler that was installed before the first call gets the
	 * exception, so the process still ends as it would have. A later call replaces the action.
	 */
	public static synchronized void setUncaughtExceptionHandler(Action<Throwable> action) {
		uncaughtExceptionAction = action;
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ActionUncaughtExceptionHandler)) {
			previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new ActionUncaughtExceptionHandler());
		}
	}

	private static class ActionUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			try {
				uncaughtExceptionAction.run(throwable);
			} finally {
				if (previousUncaughtExceptionHandler != null)
					previousUncaughtExceptionHandler.uncaughtException(thread, throwable);
			}
		}
	}

	/**
	 * A short toast with the icon (a drawable id) left of the text.
	 */
	public static void showToastWithIconShort(Context context, String text, int iconResId) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundResource(android.R.drawable.toast_frame);
		ImageView icon = new ImageView(context);
		icon.setImageResource(iconResId);
		layout.addView(icon);
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setPadding(10, 0, 0, 0);
		layout.addView(textView);

		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
}
