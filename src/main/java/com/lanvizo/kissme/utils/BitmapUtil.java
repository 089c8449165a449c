/*
 * Returns a vertically flipped copy of a bitmap through a scale(1, -1) matrix, without filtering.
 */
package com.lanvizo.kissme.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtil {
	/**
	 * 上下翻转的图片
	 */
	public static Bitmap createMirrorBitmap(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.setScale(1, -1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}
}
