/*
 * Runs blocking HTTP GET and form POST requests and reports failures to an
 * FDNetworkExceptionListener instead of throwing. Both request paths go through connect, which
 * checks connectivity, opens the connection, sends any body and waits for the status code.
 * readString then reads the reply as trimmed UTF-8 and disconnects. Each instance tracks its
 * current connection and a closed flag, so another thread can abort it with closeConnection. After
 * that, later requests stop and failures are no longer reported.
 */
package com.briveto.net.fastdevelop.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briveto.net.fastdevelop.listener.FDNetworkExceptionListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 网络请求工具（在后台线程调用）
 */
public class FDNetUtil {
	// 默认超时时间（毫秒）
	private static final int DEFAULT_TIMEOUT = 30000;

	/**
	 * Volatile because closeConnection reads it on a thread other than the one running the
	 * request.
	 */
	private volatile HttpURLConnection connection;

	/**
	 * Only ever set to true here, so once closed the instance refuses every later request.
	 */
	private volatile boolean closed;

	/**
	 * POST表单，返回内容字符串；失败通知监听器并返回null
	 * <br>@param timeoutMs 为null时用默认超时
	 */
	public String postDataForString(Context context, String[] keys, String[] values, String url,
			Integer timeoutMs, FDNetworkExceptionListener listener) {
		return readString(postDataForHttpURLConnection(context, keys, values, url,
				timeoutMs == null ? DEFAULT_TIMEOUT : timeoutMs, listener), listener);
	}

	/**
	 * GET请求，返回内容字符串；失败通知监听器并返回null
	 */
	public String getString(Context context, String url, int timeoutMs, FDNetworkExceptionListener listener) {
		return readString(connect(context, url, timeoutMs, null, listener), listener);
	}

	/**
	 * POST表单（values为null时不带表单），返回已发送的连接，由调用者读取；失败返回null
	 */
	public HttpURLConnection postDataForHttpURLConnection(Context context, String[] names, String[] values,
			String url, int timeoutMs, FDNetworkExceptionListener listener) {
		StringBuilder body = new StringBuilder();
		try {
			// Null values mean no fields: the loop does not run and the empty body still makes
			// connect send a POST. A null value is sent as empty, e.g. "a=1&b=" for values {"1",
			// null}.
			for (int i = 0; values != null && i < names.length; i++) {
				if (i > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(names[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
			}
		} catch (IOException e) {
			// The only checked failure is an unsupported charset, which UTF-8 never is, so it is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return connect(context, url, timeoutMs, body.toString(), listener);
	}

	/**
	 * 从其他线程断开当前连接
	 */
	public void closeConnection() {
		// Flag first, then disconnect: a request that has not yet published its connection sees
		// the flag, and one already published is disconnected.
		closed = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	/**
	 * 是否已执行过断开连接
	 */
	public boolean isExcuteCloseConnection() {
		return closed;
	}

	/**
	 * 当前是否有可用网络
	 */
	public static boolean isConn(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// 建立连接并发送（body为null时GET），等到响应码返回
	private HttpURLConnection connect(Context context, String url, int timeoutMs, String body,
			FDNetworkExceptionListener listener) {
		if (!isConn(context)) {
			if (listener != null) {
				listener.networkDisable();
			}
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Published before the flag check, so a concurrent closeConnection either disconnects
			// this connection or is seen on the next line.
			connection = conn;
			if (closed) {
				return null;
			}
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Uses the byte length, not the character length; e.g. a Chinese character takes 3
				// UTF-8 bytes.
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			// Forces the exchange to happen here, so connect errors and timeouts go to onFailure
			// rather than surfacing in the caller.
			conn.getResponseCode();
			return conn;
		} catch (IOException e) {
			if (conn != null) {
				conn.disconnect();
			}
			onFailure(e, listener);
			return null;
		}
	}

	// 读取返回内容（UTF-8，去首尾空白），为空时通知监听器
	private String readString(HttpURLConnection conn, FDNetworkExceptionListener listener) {
		// Null means connect already failed and notified the listener.
		if (conn == null) {
			return null;
		}
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			String result = new String(out.toByteArray(), "UTF-8").trim();
			// An empty or whitespace-only reply counts as a failure and is reported as
			// resultIsNull.
			if (result.length() > 0) {
				return result;
			}
			if (listener != null) {
				listener.resultIsNull();
			}
		} catch (IOException e) {
			onFailure(e, listener);
		} finally {
			conn.disconnect();
		}
		return null;
	}

	// 主动断开时不再提示
	private void onFailure(IOException e, FDNetworkExceptionListener listener) {
		e.printStackTrace();
		if (listener == null || closed) {
			return;
		}
		// SocketTimeoutException covers both connect and read timeouts; any other IOException is a
		// general network error.
		if (e instanceof SocketTimeoutException) {
			listener.connectionTimeOut();
		} else {
			listener.networkException();
		}
	}
}
