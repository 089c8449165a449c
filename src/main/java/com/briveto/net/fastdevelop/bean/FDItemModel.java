/*
 * Plain holder that passes one list row's view, data map and index.
 */
package com.briveto.net.fastdevelop.bean;

import android.view.View;

import java.util.HashMap;

/**
 * 列表子项：视图、数据与位置
 */
public class FDItemModel {
	public View itemView;

	public HashMap<String, Object> map;

	public int position;
}
