/*
 * A base activity that gives subclasses a main-looper Handler, which forwards each message to the
 * FDHandlerListener set most recently. It also gives them a ready-made FDNetworkExceptionListener
 * that turns four network failure callbacks into short toasts. That listener may be called from a
 * background thread such as FDThread, so showTip posts the toast through runOnUiThread.
 */
package com.briveto.net.fastdevelop.custom;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.briveto.net.fastdevelop.listener.FDHandlerListener;
import com.briveto.net.fastdevelop.listener.FDNetworkExceptionListener;
import com.briveto.net.fastdevelop.utils.FDToastUtil;

/**
 * 基础活动：主线程Handler与交给FDThread的网络异常提示
 */
public class FDActivity extends Activity {
	/**
	 * Null until setFDHandlerListener is called, and messages that arrive before then are dropped
	 * silently.
	 */
	private FDHandlerListener fdHandlerListener;

	// 主线程Handler，消息交给最后设置的监听器
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (fdHandlerListener != null) {
				fdHandlerListener.handleMessage(msg);
			}
		}
	};

	// 网络异常提示（后台线程回调，切回主线程弹出）
	protected FDNetworkExceptionListener fdThreadListener = new FDNetworkExceptionListener() {
		@Override
		public void connectionTimeOut() {
			showTip("连接超时，请稍后重试");
		}

		@Override
		public void networkException() {
			showTip("网络异常，请稍后重试");
		}

		@Override
		public void networkDisable() {
			showTip("网络不可用，请检查网络连接");
		}

		@Override
		public void resultIsNull() {
			showTip("服务器无数据");
		}
	};

	public void setFDHandlerListener(FDHandlerListener listener) {
		fdHandlerListener = listener;
	}

	private void showTip(final String tip) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FDToastUtil.show(FDActivity.this, tip);
			}
		});
	}
}
