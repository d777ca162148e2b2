package com.fenvolia.common8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.fenvolia.common.R;

/**
 * Builds and posts a notification: title, text and what a touch on it does.
 */
public class NotificationInfo {
	private static final String CHANNEL_ID = "notificationinfo";
	private final Context context;
	private String title;
	private String text;
	private PendingIntent actionPending;

	public NotificationInfo(Context context) {
		this.context = context;
	}

	public NotificationInfo setTitle(String title) {
		this.title = title;
		return this;
	}

	public NotificationInfo setText(String text) {
		this.text = text;
		return this;
	}

	/**
	 * What a touch on the notification starts; the notification goes away with the touch.
	 */
	public NotificationInfo setActionPending(PendingIntent actionPending) {
		this.actionPending = actionPending;
		return this;
	}

	/**
	 * Posts the notification. Its id follows from the title, so a later notification with the same
	 * title replaces the earlier one.
	 */
	public void notifyAutomaticType() {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true);
		if (actionPending != null)
			builder.setContentIntent(actionPending);
		notificationManager.notify(String.valueOf(title).hashCode(), builder.build());
	}
}
