/*
 * EditText that draws a rule under each text line in the current text colour.
 */
package com.lanvizo.kissme.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 每行文字下面画一条线的输入框
 */
public class UnderlineEditText extends EditText {

	private Rect rect = new Rect();

	private Paint paint = new Paint();

	public UnderlineEditText(Context context) {
		super(context);
	}

	public UnderlineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 线和文字同色，画在每行基线下一点
		paint.setColor(getCurrentTextColor());
		for (int i = 0; i < getLineCount(); i++) {
			// getLineBounds fills rect with the line's box and returns its baseline. The rule goes
			// 2px below the baseline and spans the rect's width.
			int baseline = getLineBounds(i, rect);
			canvas.drawLine(rect.left, baseline + 2, rect.right, baseline + 2, paint);
		}
		// The rules are drawn first, so the text and cursor paint over them.
		super.onDraw(canvas);
	}
}
