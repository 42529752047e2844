/*
 * Builds the low-priority notification shown while scanning, with either the default title and
 * text or ones the caller gives. Both public overloads go through one private builder. That
 * builder points the tap action at the app's launch activity and tags the notification with a
 * fixed channel id. On Android O and later it also registers that channel with the system
 * notification manager, since a notification on those versions is only shown on a registered
 * channel.
 */
package com.belbefen.poseidon.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belbefen.poseidon.R;

public class ForegroundUtils {

	/**
	 * Element 0 is the channel id used by the builder, and element 1 is the channel name shown in
	 * system settings.
	 */
	private static final String[] REGULAR_CHANNEL = { "id1", "Regular" };

	public static final int ON_GOING_NOTIFICATION_ID = 4816;

	public static final String DEFAULT_TITLE = "Shield";

	public static final String DEFAULT_SUB_TITLE = "Scanning ...";

	public static Notification GetScanningNotification(Context context) {
		return GetScanningNotificationImpl(context, DEFAULT_TITLE, DEFAULT_SUB_TITLE);
	}

	public static Notification GetScanningNotification(Context context, String title, String description) {
		return GetScanningNotificationImpl(context, title, description);
	}

	private static Notification GetScanningNotificationImpl(Context context, String title, String description) {
		NotificationManager notificationManager = (NotificationManager) context.getApplicationContext()
		                                                                        .getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = context.getPackageManager()
		                                   .getLaunchIntentForPackage(context.getPackageName());
		// Request code and flags are both 0, so a tap opens the same launch intent the home screen
		// uses.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, REGULAR_CHANNEL[0]);
		builder.setSmallIcon(R.drawable.ic_shield);
		builder.setContentIntent(pendingIntent);
		builder.setTicker("");
		builder.setContentTitle(title);
		builder.setContentText(description);
		builder.setPriority(NotificationCompat.PRIORITY_LOW);
		// Building before the channel exists is fine, because the channel only has to be
		// registered by the time the notification is posted.
		Notification notification = builder.build();
		// NotificationChannel exists only from API 26. Creating a channel whose id is already
		// registered again on each call does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(REGULAR_CHANNEL[0], REGULAR_CHANNEL[1], NotificationManager.IMPORTANCE_LOW);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
		return notification;
	}

}
