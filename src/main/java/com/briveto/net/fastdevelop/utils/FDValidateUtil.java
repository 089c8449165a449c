/*
 * String checks: blankness is tested after trim, and isDigit matches one or more ASCII digits with
 * an optional exact length, where length 0 accepts any length.
 */
package com.briveto.net.fastdevelop.utils;

/**
 * 字符串校验
 */
public class FDValidateUtil {

	// null或只有空白
	public static boolean isEmptyString(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 是否全为数字
	 * <br>@param length 要求的位数，0表示不限
	 */
	public static boolean isDigit(String str, int length) {
		return str != null && str.matches("[0-9]+") && (length == 0 || str.length() == length);
	}
}
