/*
 * 极光推送（JPush）SDK 的替身：这里没有哪个仓库提供该 SDK，
 * 只留 FDJPush 和 TalkReceiver 用到的常量和 init。
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";

	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";

	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	/**
	 * 像 SDK 一样在本地完成注册：向本应用发出注册广播
	 */
	public static void init(Context context) {
		// Real JPush init registers with its servers; this stub only broadcasts the registration
		// action locally.
		context.sendBroadcast(new Intent(ACTION_REGISTRATION_ID).setPackage(context.getPackageName())
				.addCategory(context.getPackageName()));
	}
}
