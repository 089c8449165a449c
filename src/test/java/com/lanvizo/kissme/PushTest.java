/*
 * Imitates push broadcasts to the app. A custom message must become one notification whose tap
 * opens the message URL, and the other three actions must add none. deliver sends the broadcast to
 * the app package and idles the main looper, so the receiver has run before the assertions.
 */
package com.lanvizo.kissme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.LogoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends ServerTestBase {

	//像推送SDK一样向本应用发出广播
	static void deliver(String action, String extra) {
		// Both setPackage and addCategory use the app's package name, so only this app receives
		// it, and it matches a receiver that filters on that category.
		Intent i = new Intent(action).setPackage(app().getPackageName()).addCategory(app().getPackageName());
		app().sendBroadcast(i.putExtra("cn.jpush.android.EXTRA", extra));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void customMessageShowsNotificationOpeningUrl() throws Exception {
		Robolectric.buildActivity(LogoActivity.class).setup();
		deliver("cn.jpush.android.intent.MESSAGE_RECEIVED",
				"{\"m_title\":\"六一活动\",\"m_message\":\"亲子游园会报名开始\",\"m_url\":\"http://127.0.0.1:8090/kidsme/page/news/101\"}");
		ShadowNotificationManager nm = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		// There must be exactly one notification: its title, text and content intent come from
		// m_title, m_message and m_url.
		assertEquals(1, nm.size());
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("六一活动", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("亲子游园会报名开始", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1:8090/kidsme/page/news/101", open.getDataString());
		// 其余三个动作只记录日志
		deliver("cn.jpush.android.intent.REGISTRATION", null);
		deliver("cn.jpush.android.intent.NOTIFICATION_RECEIVED", null);
		deliver("cn.jpush.android.intent.NOTIFICATION_OPENED", null);
		// The count is still 1 after the other three actions, which shows none of them posts a
		// notification.
		assertEquals(1, nm.size());
	}
}
