/*
 * Handles JPush broadcasts: a custom message's extras JSON is parsed for title, text and link and
 * handed to FDNotifier as a new notification, while the registration, notification-received and
 * notification-opened broadcasts only print to standard output. Each broadcast overwrites the
 * context, intent and preferences fields, while the NotificationManager is fetched once per
 * receiver instance and then reused.
 */
package com.briveto.net.fastdevelop.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 消息接收器
 * 
 */
public class TalkReceiver extends BroadcastReceiver {
	private static final String TAG = "TalkReceiver";
	String LOGTAG = "tag";
	private SharedPreferences sharedPrefs;
	Context context;
	Intent intent;
	private NotificationManager nm;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
		sharedPrefs = context.getSharedPreferences("client_preferences",Context.MODE_PRIVATE);

		if (nm == null) {
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		final Bundle bundle = intent.getExtras();
		
		if(JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())){

			System.out.println("00000000000000");
			
		} else if(JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())){

			// EXTRA_EXTRA carries the message extras as a JSON string, for example
			// {"m_title":"Hi","m_message":"Class starts","m_url":"page"}.
			String JSON = bundle.getString(JPushInterface.EXTRA_EXTRA);
			//上层应用功能
            String m_message ="";
            String m_url = "";
            String m_title = "";
			JSONTokener jsonParser = new JSONTokener(JSON);	  
			JSONObject jsonObject;
			try {
				jsonObject = (JSONObject) jsonParser.nextValue();
				// getString throws JSONException when a key is absent, so all three keys must be
				// present; extras without m_url end at the return below.
				m_message = jsonObject.getString("m_message");
				m_url = jsonObject.getString("m_url");
				m_title = jsonObject.getString("m_title");
			} catch (JSONException e) {
				e.printStackTrace();
				//内容不完整时不发通知
				return;
			}
			String action = intent.getAction();
			Log.d(LOGTAG, "action=" + action);
			
			// Id and API key stay empty and are only logged; the notifier gets time-based values
			// instead.
			String notificationId = "";
			String notificationApiKey = "";
			String notificationTitle = m_title;
			String notificationMessage = m_message;
			String notificationUri = m_url;
			
			Log.d(LOGTAG, "notificationId=" + notificationId);
			Log.d(LOGTAG, "notificationApiKey=" + notificationApiKey);
			Log.d(LOGTAG, "notificationTitle=" + notificationTitle);
			Log.d(LOGTAG, "notificationMessage=" + notificationMessage);
			Log.d(LOGTAG, "notificationUri=" + notificationUri);
			// 通知器
			FDNotifier notifier = new FDNotifier(context);
			// The first two arguments are current-time strings in milliseconds, so consecutive
			// messages receive differing values rather than reusing one.
			notifier.notify(System.currentTimeMillis()+"", System.currentTimeMillis()+"", notificationTitle, notificationMessage, notificationUri);

		} else if(JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())){
			
			System.out.println("222222222222222222"+bundle.getString(JPushInterface.EXTRA_ALERT));

		} else if(JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			
			System.out.println("3333333333333333");

		}
	}



}
