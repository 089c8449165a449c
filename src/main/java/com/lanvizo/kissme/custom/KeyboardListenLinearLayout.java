/*
 * LinearLayout that reports soft keyboard changes by watching its own height. Shrinking is
 * reported as -3 and growing as -2, together with the new and old heights.
 */
package com.lanvizo.kissme.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 由高度变化得知软键盘弹出(-3)或收起(-2)
 */
public class KeyboardListenLinearLayout extends LinearLayout {

	/**
	 * While this is null, size changes are not reported.
	 */
	private IOnKeyboardStateChangedListener listener;

	public KeyboardListenLinearLayout(Context context) {
		super(context);
	}

	public KeyboardListenLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 第一次布局(oldh为0)不算，变矮是键盘弹出，变高是键盘收起
		if (listener != null && oldh != 0 && h != oldh) {
			// Example: going from 1800px to 1100px tall reports (-3, 1100, 1800), and the reverse
			// change reports (-2, 1800, 1100).
			listener.onKeyboardStateChanged(h < oldh ? -3 : -2, h, oldh);
		}
	}

	public interface IOnKeyboardStateChangedListener {
		void onKeyboardStateChanged(int state, int height, int oldHeight);
	}
}
