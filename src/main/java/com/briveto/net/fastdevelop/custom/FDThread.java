/*
 * Thread base class that receives a main-thread Handler and a network failure listener once, in
 * its constructor, for subclass run code to report through.
 */
package com.briveto.net.fastdevelop.custom;

import android.os.Handler;

import com.briveto.net.fastdevelop.listener.FDNetworkExceptionListener;

/**
 * 后台线程：持有主线程Handler与网络异常监听
 */
public class FDThread extends Thread {
	protected Handler handler;

	protected FDNetworkExceptionListener fdNetworkExceptionListener;

	public FDThread(Handler handler, FDNetworkExceptionListener listener) {
		this.handler = handler;
		this.fdNetworkExceptionListener = listener;
	}
}
