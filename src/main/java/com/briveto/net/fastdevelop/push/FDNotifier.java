/*
 * Posts a status-bar notification whose tap opens the given uri through an ACTION_VIEW intent, and
 * which clears itself once tapped.
 */
package com.briveto.net.fastdevelop.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 通知器：在通知栏显示推送消息，点击打开uri
 */
public class FDNotifier {
	private Context context;

	public FDNotifier(Context context) {
		this.context = context;
	}

	/**
	 * notificationId must not be null, because its hashCode is taken twice below.
	 */
	public void notify(String notificationId, String apiKey, String title, String message, String uri) {
		//FDJPush存储的通知图标，没有时用应用图标
		int icon = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE)
				.getInt("NOTIFICATION_ICON", context.getApplicationInfo().icon);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// NEW_TASK is required when an activity is started from a context that is not an Activity,
		// such as a receiver or service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using the id hash as the request code keeps PendingIntents for different ids apart.
		// FLAG_UPDATE_CURRENT replaces the uri of an existing PendingIntent that has the same id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.getNotification();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This uses the same hash as the request code, so posting an id again replaces its visible
		// notification instead of adding a second one.
		nm.notify(notificationId.hashCode(), notification);
	}
}
