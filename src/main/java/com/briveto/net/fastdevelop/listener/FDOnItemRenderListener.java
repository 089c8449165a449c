/*
 * Callback given one FDItemModel after a list row has been rendered.
 */
package com.briveto.net.fastdevelop.listener;

import com.briveto.net.fastdevelop.bean.FDItemModel;

/**
 * 列表子项渲染完成监听
 */
public interface FDOnItemRenderListener {
	void onItemRender(FDItemModel model);
}
