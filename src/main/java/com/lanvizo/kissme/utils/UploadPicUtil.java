/*
 * Builds a multipart/form-data POST by hand. Text fields go first, then each image is streamed
 * from disk as image/jpeg under one field name, then the closing boundary. It returns the reply as
 * trimmed UTF-8. I/O errors reach the caller, and the connection is disconnected either way.
 */
package com.lanvizo.kissme.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadPicUtil {
	/**
	 * 以 multipart/form-data 上传图片和表单字段，返回服务器的回复
	 * fileKey 图片的字段名，null 时为 "file"；timeout 毫秒，0 为不限时
	 */
	public String post(String url, String[] files, String[] keys, String[] values, String fileKey, int timeout) throws IOException {
		// The boundary changes with the current time; multipart requires that it not occur inside
		// any part.
		String boundary = "----KidsMe" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try {
			OutputStream out = conn.getOutputStream();
			// Null keys means no text fields; values must then be at least as long as keys.
			for (int i = 0; keys != null && i < keys.length; i++) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + keys[i] + "\"\r\n\r\n"
						+ values[i] + "\r\n").getBytes("UTF-8"));
			}
			byte[] buf = new byte[4096];
			int n;
			// files must not be null; every file uses the same field name, so the server gets that
			// field repeated.
			for (String file : files) {
				File f = new File(file);
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + (fileKey == null ? "file" : fileKey)
						+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(f);
				try {
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
				// CRLF ends the file's bytes before the next boundary line.
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// 读回复
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return new String(bos.toByteArray(), "UTF-8").trim();
		} finally {
			// 出错时也断开连接，关闭其流
			conn.disconnect();
		}
	}
}
