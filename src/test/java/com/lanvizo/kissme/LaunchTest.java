/*
 * Starts the app the way the launcher would and checks what home shows at first. launch, which
 * other tests reuse, resolves the package's launch Intent, builds LogoActivity, moves the main
 * looper clock forward 1500 ms so the splash starts HomeActivity, and builds home from that
 * recorded Intent. The tests check the push icon preference, the visible tiles, the login button
 * text and the banner dots. The auto-login test seeds the "KidsMe" preferences before launch so
 * that startup restores the session.
 */
package com.lanvizo.kissme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.HomeActivity;
import com.lanvizo.kissme.activity.LogoActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends ServerTestBase {

	/** 像 Android 启动桌面图标那样启动 LogoActivity，动画结束后进入首页 */
	static HomeActivity launch() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// The manifest's launcher entry must be LogoActivity.
		assertEquals(LogoActivity.class.getName(), launcher.getComponent().getClassName());
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, launcher).setup().get();
		assertTrue(logo.findViewById(R.id.imageLogo).isShown());
		// idleFor moves the main looper clock forward 1500 ms and runs the delayed tasks due by
		// then; a longer splash delay would leave next null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());
		// Building home from the recorded Intent keeps whatever extras the splash put on it.
		return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
	}

	@Test
	public void launcherOpensHomeWithTilesBannerAndLogin() throws Exception {
		final HomeActivity home = launch();
		// 推送初始化保存了通知图标
		assertEquals(R.drawable.icon, app().getSharedPreferences("client_preferences", 0).getInt("NOTIFICATION_ICON", 0));
		for (int id : new int[] { R.id.activity_area_ll, R.id.business_school_ll, R.id.help_sales_tool_ll, R.id.latest_information_ll,
				R.id.my_site_ll, R.id.new_product_launch_ll, R.id.mom_club_ll, R.id.product_presentation_ll, R.id.viewPager }) {
			// isShown is true only when the view and every ancestor are visible.
			assertTrue(home.findViewById(id).isShown());
		}
		Button login = (Button) home.findViewById(R.id.login_btn);
		assertEquals(home.getString(R.string.login), login.getText().toString());
		// 轮播图来自服务器：每张一个圆点
		idleUntil(() -> ((LinearLayout) home.findViewById(R.id.linearLayout1)).getChildCount() == 3);
	}

	@Test
	public void autoLoginRestoresSavedSession() throws Exception {
		// The session is seeded before launch because it is restored during startup, which the
		// assertions then read from app().
		app().getSharedPreferences("KidsMe", 0).edit().putBoolean("isAutomatic_login", true).putString("loginData", "1")
				.putString("is_client", "1").putString("credit", "5000").putString("name", "王小明").commit();
		HomeActivity home = launch();
		assertEquals("1", app().loginData);
		assertEquals("1", app().is_client);
		assertEquals("5000", app().credit);
		assertEquals("王小明", app().name);
		assertEquals(home.getString(R.string.canceled), ((Button) home.findViewById(R.id.login_btn)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.login_btn).getVisibility());
	}
}
