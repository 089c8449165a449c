/*
 * Builds a loading dialog in code: a vertical, centred layout holding an image and an optional
 * caption. The dialog is shown right away and returned, so the caller can dismiss it when its task
 * ends.
 */
package com.briveto.net.fastdevelop.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 加载对话框
 */
public class FDDialogUtil {

	/**
	 * 创建并显示加载对话框
	 * <br>@param message 图片下方的提示文字，为空时不显示
	 * <br>@param onCancelListener 取消监听，可为null
	 * <br>@param onDismissListener 关闭监听，可为null
	 * <br>@param imageRes 图片资源id
	 * <br>@param flag 0：可按返回键取消；其他：不可取消（须等任务结束）
	 */
	public static Dialog create(Context context, String message,
			DialogInterface.OnCancelListener onCancelListener,
			DialogInterface.OnDismissListener onDismissListener, int imageRes, int flag) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The padding is 16dp on every side, for example 32px at density 2. The caption gets half
		// of that above it.
		int padding = FDUnitUtil.dp2px(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(imageRes);
		layout.addView(imageView);
		// The check goes through isEmptyString, so a message made only of spaces also leaves out
		// the caption.
		if (!FDValidateUtil.isEmptyString(message)) {
			TextView textView = new TextView(context);
			textView.setText(message);
			textView.setPadding(0, padding / 2, 0, 0);
			layout.addView(textView);
		}
		dialog.setContentView(layout);
		// Only flag 0 lets the Back key cancel the dialog, and a touch outside never cancels it.
		dialog.setCancelable(flag == 0);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling a Dialog also dismisses it, so the dismiss listener runs on both paths, while
		// the cancel listener runs only on Back.
		dialog.setOnCancelListener(onCancelListener);
		dialog.setOnDismissListener(onDismissListener);
		dialog.show();
		return dialog;
	}
}
