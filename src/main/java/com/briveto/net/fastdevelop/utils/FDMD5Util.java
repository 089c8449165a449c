/*
 * Lowercase hex encoding of the MD5 digest of a string's UTF-8 bytes.
 */
package com.briveto.net.fastdevelop.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public class FDMD5Util {

	// UTF-8字节的MD5，小写十六进制；空串或null返回""
	public static String getMD5(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// OR-ing with 0x100 forces three hex digits, so substring(1) keeps a leading zero.
				// Byte 0x0a gives "10a", which becomes "0a".
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
