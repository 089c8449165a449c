/*
 * Callback that receives the messages delivered by FDActivity's main-looper handler.
 */
package com.briveto.net.fastdevelop.listener;

import android.os.Message;

/**
 * 主线程消息处理
 */
public interface FDHandlerListener {
	void handleMessage(Message msg);
}
