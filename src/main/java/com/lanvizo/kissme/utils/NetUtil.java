/*
 * Connectivity check that simply delegates to FDNetUtil.isConn with the given context.
 */
package com.lanvizo.kissme.utils;

import android.content.Context;

import com.briveto.net.fastdevelop.utils.FDNetUtil;

public class NetUtil {
	/**
	 * 是否连着网络
	 */
	public static boolean isConnectingToInternet(Context context) {
		return FDNetUtil.isConn(context);
	}
}
