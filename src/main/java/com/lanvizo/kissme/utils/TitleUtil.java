/*
 * Sets the text of the activity's title_tv view from either a string or a string resource id.
 */
package com.lanvizo.kissme.utils;

import android.app.Activity;
import android.widget.TextView;

import com.lanvizo.kidsme.R;

public class TitleUtil {
	/**
	 * 
	 * @param activity
	 * @param title
	 *            可以String 可以int
	 */
	public static void setTitle(Activity activity, Object title) {
		// Null or any other type leaves the title unchanged; an Integer goes to setText(int),
		// which treats it as a resource id.
		if (title != null) {
			if (title instanceof String) {
				TextView titleTv = (TextView) activity
						.findViewById(R.id.title_tv);
				titleTv.setText(title.toString());
			} else if (title instanceof Integer) {
				TextView titleTv = (TextView) activity
						.findViewById(R.id.title_tv);
				titleTv.setText(((Integer) title).intValue());
			}
		}

	}
}
