/*
 * TextView with a public selected flag for callers to track choice state. The view itself never
 * reads or draws that flag.
 */
package com.lanvizo.kissme.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 记录是否被选中的选项
 */
public class MTextView extends TextView {

	public boolean selected;

	public MTextView(Context context) {
		super(context);
	}

	public MTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
