/*
 * An ImageView with two public fields, a bitmap and a url, for other code to set and read; its
 * three constructors only pass through to ImageView.
 */
package com.lanvizo.kissme.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 
 * 记录url
 */

public class FDImageView extends ImageView {
	
	public Bitmap bitmap;
	
	public String url;

	public FDImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FDImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FDImageView(Context context) {
		super(context);
	}

}
