/*
 * Converts dp to pixels, rounding half up: 3dp at density 1.5 gives 4.5, which becomes 5.
 */
package com.briveto.net.fastdevelop.utils;

import android.content.Context;

/**
 * 单位换算
 */
public class FDUnitUtil {

	// dp转px
	public static int dp2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
