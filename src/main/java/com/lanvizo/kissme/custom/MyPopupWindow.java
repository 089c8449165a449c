/*
 * PopupWindow that only forwards the content view, width and height to the standard constructor.
 */
package com.lanvizo.kissme.custom;

import android.view.View;
import android.widget.PopupWindow;

/**
 * 弹出框
 */
public class MyPopupWindow extends PopupWindow {

	public MyPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
	}
}
