/*
 * Runs the app by hand against a server that is already running, instead of asserting anything. It
 * launches home, pumps the main looper 100 times with 20 ms sleeps (about two seconds) so network
 * replies can arrive, then prints the text of every visible view, the saved banner list and the
 * login button's text.
 */
package com.lanvizo.kissme;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 启动应用（对已运行的服务器替身）：mvn -B test -Dtest=KidsMeStart */
@RunWith(RobolectricTestRunner.class)
public class KidsMeStart {
	@Test
	public void start() throws Exception {
		HomeActivity home = LaunchTest.launch();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("首页 HomeActivity:");
		print(home.getWindow().getDecorView(), "  ");
		System.out.println("轮播图片: " + com.lanvizo.kissme.utils.SharedPreferencesUtil.getArray(home, "mainPic"));
		System.out.println("登录按钮: " + ((TextView) home.findViewById(R.id.login_btn)).getText());
	}

	private static void print(View view, String indent) {
		// Returning here also skips every child, so text inside a hidden container is never
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The same indent is passed down, so the printed text is a flat list in
				// depth-first order.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
