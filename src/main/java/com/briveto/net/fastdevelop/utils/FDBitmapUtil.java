/*
 * Bitmap helpers that wrap a bitmap as a Drawable and clip a bitmap to rounded corners by masking
 * it.
 */
package com.briveto.net.fastdevelop.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图片处理
 */
public class FDBitmapUtil {

	// Bitmap转Drawable（按屏幕密度）
	public static Drawable bitmap2drawable(Bitmap bitmap) {
		// Resources.getSystem() carries the system display metrics, not the app's, and those set
		// the drawable's density.
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	// 圆角图片，pixels为圆角半径
	public static Bitmap createRoundCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), pixels, pixels, paint);
		// The rounded rectangle drawn above acts as a mask, and SRC_IN keeps only the bitmap
		// pixels inside it, so the corners stay transparent in the ARGB_8888 output. With pixels 0
		// the mask fills the whole rectangle and the result is a plain copy.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
