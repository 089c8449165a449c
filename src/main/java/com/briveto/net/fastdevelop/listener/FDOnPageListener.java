package com.briveto.net.fastdevelop.listener;

/**
 * 分页加载监听（在后台线程回调）
 */
public interface FDOnPageListener {
	// 加载第page页数据
	void onPageInBackground(int page);
}
