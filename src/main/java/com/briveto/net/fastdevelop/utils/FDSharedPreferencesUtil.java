/*
 * Thin helpers over private SharedPreferences files named by the caller. Each call looks the file
 * up again through the context.
 */
package com.briveto.net.fastdevelop.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences存取
 */
public class FDSharedPreferencesUtil {

	public static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context, String name) {
		return getSharedPreferences(context, name).edit();
	}

	// 没有该键时返回""
	public static String get(Context context, String name, String key) {
		return getSharedPreferences(context, name).getString(key, "");
	}

	public static void save(Context context, String name, String key, String value) {
		// commit writes synchronously, blocking the calling thread until the file is written, and
		// its boolean result is not checked here.
		getEditor(context, name).putString(key, value).commit();
	}
}
