/*
 * Starts the JPush service and saves the notification icon id under NOTIFICATION_ICON in the
 * private client_preferences store, which TalkReceiver also opens.
 */
package com.briveto.net.fastdevelop.push;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

public class FDJPush {
	private static SharedPreferences sharedPrefs;

	/**
	 * 初始化极光推送服务（绑定通知栏图标）
	 * <br>@param context 活动实例 
	 * <br>@param notifyIconId 通知栏图标的id:R.drawable.dfdf（）
	 * */
	public static void JPushInit(Context context,Integer notifyIconId){
		//初始化JPush
    	JPushInterface.init(context);
    	//存储通知图标
		sharedPrefs = context.getSharedPreferences("client_preferences",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();			
		editor.putInt("NOTIFICATION_ICON", notifyIconId);
		// putInt unboxes the Integer, so a null notifyIconId throws here after JPush is already
		// initialised; commit writes synchronously.
		editor.commit();
	}

}
