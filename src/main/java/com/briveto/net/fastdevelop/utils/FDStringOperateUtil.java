/*
 * Strips spaces, tabs and line breaks from a string through a regex.
 */
package com.briveto.net.fastdevelop.utils;

/**
 * 字符串处理
 */
public class FDStringOperateUtil {

	// 去掉全部空白字符
	public static String deltctEmptyStr(String str) {
		return str.replaceAll("\\s", "");
	}
}
