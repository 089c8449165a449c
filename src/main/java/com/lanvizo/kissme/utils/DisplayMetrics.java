/*
 * Screen width in pixels, read from the context's current display metrics.
 */
package com.lanvizo.kissme.utils;

import android.content.Context;

public class DisplayMetrics {
	/**
	 * 屏幕宽度，单位像素
	 */
	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
