/*
 * One receiver handles two broadcasts: boot-completed sets up the repeating reminder alarm again,
 * and any other broadcast, such as the alarm firing, posts a reminder notification that opens the
 * game menu.
 */
package com.velrarel.ludomania;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * After a boot, sets the 3-day repeating reminder alarm again. When the alarm fires, posts a
 * notification that opens the game menu.
 */
public class LudomaniaBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The alarm's intent names this receiver with no action, which is why every non-boot
		// broadcast is treated as the alarm firing.
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// the same alarm as GameMenuActivity.onStop: request code 1, flags 0
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, LudomaniaBootReceiver.class), 0);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The first reminder comes 72 hours from now and repeats every 72 hours (72×60×60×1000
			// = 259,200,000 ms). RTC does not wake the device, and inexact timing lets the system
			// shift deliveries.
			am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 72L*60*60*1000, 72L*60*60*1000, pendingIntent);
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if(Build.VERSION.SDK_INT >= 26) {
			// From API 26 a notification must name a channel. Creating one again with the same ID
			// does not add a second channel.
			nm.createNotificationChannel(new NotificationChannel("reminder", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "reminder");
		}
		else
			builder = new Notification.Builder(context);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, GameMenuActivity.class), 0);
		builder.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText(context.getString(R.string.reminder_text))
		.setContentIntent(contentIntent)
		.setAutoCancel(true);
		// The fixed ID 1 replaces a reminder that is still showing instead of stacking another
		// one.
		nm.notify(1, builder.build());
	}
}
