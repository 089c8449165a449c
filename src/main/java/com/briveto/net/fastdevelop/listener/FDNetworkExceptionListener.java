package com.briveto.net.fastdevelop.listener;

/**
 * 网络异常监听（在发起请求的线程回调）
 */
public interface FDNetworkExceptionListener {
	// 连接超时
	void connectionTimeOut();

	// 网络异常
	void networkException();

	// 网络不可用
	void networkDisable();

	// 返回内容为空
	void resultIsNull();
}
