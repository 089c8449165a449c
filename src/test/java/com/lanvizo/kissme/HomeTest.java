/*
 * Checks the home screen that LaunchTest.launch opens: the first-run guide image, the banner
 * loaded from the server and kept for offline start, where each tile goes, and the login/logout
 * button. tap clicks a view and returns the Intent it started, or null if it started none; opens
 * also checks the target class and the "type" extra. dots counts the banner indicator dots and
 * page reads the image url of the first pager child. The second test switches roles with loginAs
 * and checks which domain screen "my site" opens for each role.
 */
package com.lanvizo.kissme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.HomeActivity;
import com.lanvizo.kissme.activity.HomeProjectActivity;
import com.lanvizo.kissme.activity.LatestInformation;
import com.lanvizo.kissme.activity.LoginActivity;
import com.lanvizo.kissme.activity.MyDomain;
import com.lanvizo.kissme.activity.MyDomainMarket;
import com.lanvizo.kissme.activity.MyDomainProxy;
import com.lanvizo.kissme.custom.FDImageView;
import com.lanvizo.kissme.model.Interfaces;
import com.lanvizo.kissme.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends ServerTestBase {

	//点击首页的一个栏目，返回它启动的Intent
	static Intent tap(Activity home, int id) {
		home.findViewById(id).performClick();
		// getNextStartedActivity consumes the recorded Intent, so each tap sees only the activity
		// it started itself.
		return shadowOf(home).getNextStartedActivity();
	}

	static void opens(Activity home, int id, Class<?> screen, String type) {
		Intent i = tap(home, id);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		// A null type is expected for screens started without a "type" extra.
		assertEquals(type, i.getStringExtra("type"));
	}

	static int dots(Activity home) {
		return ((LinearLayout) home.findViewById(R.id.linearLayout1)).getChildCount();
	}

	//轮播图第一页显示的图片
	static String page(Activity home) {
		ViewGroup pager = (ViewGroup) home.findViewById(R.id.viewPager);
		// Returns null while the pager has no children yet; the cast expects every page to be an
		// FDImageView.
		return pager.getChildCount() == 0 ? null : ((FDImageView) pager.getChildAt(0)).url;
	}

	@Test
	public void homeShowsBannerGuideAndTilesOpenScreens() throws Exception {
		final HomeActivity home = LaunchTest.launch();
		// 第一次启动显示引导图，点击隐藏
		View guide = home.findViewById(R.id.guide_imageView);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		// 轮播图来自 index_pic，每张一个圆点，并保存
		final String pic = "http://127.0.0.1:8090/kidsme/pic/banner";
		// Both conditions must hold, three dots and the first banner on the first page, so the
		// test knows the server response has been applied.
		idleUntil(() -> dots(home) == 3 && (pic + "1.png").equals(page(home)));
		assertEquals(new ArrayList<Object>(Arrays.asList(pic + "1.png", pic + "2.png", pic + "3.png")),
				SharedPreferencesUtil.getArray(home, "mainPic"));
		opens(home, R.id.activity_area_ll, HomeProjectActivity.class, "1");
		opens(home, R.id.business_school_ll, HomeProjectActivity.class, "2");
		opens(home, R.id.help_sales_tool_ll, HomeProjectActivity.class, "3");
		opens(home, R.id.new_product_launch_ll, HomeProjectActivity.class, "16");
		opens(home, R.id.product_presentation_ll, HomeProjectActivity.class, "19");
		Intent news = tap(home, R.id.latest_information_ll);
		assertEquals(LatestInformation.class.getName(), news.getComponent().getClassName());
		assertEquals(Interfaces.news, news.getStringExtra("url"));
		assertEquals("最新资讯", news.getStringExtra("title"));
		// 未登录：我的地盘打开登录页
		Intent login = tap(home, R.id.my_site_ll);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("我的地盘", login.getStringExtra("name"));
		// 妈妈俱乐部只提示
		assertNull(tap(home, R.id.mom_club_ll));
		assertEquals("正在进行中，敬请期待！", ShadowToast.getTextOfLatestToast());

		// 再次启动（服务器无应答）：先显示保存的轮播图，不再显示引导图
		server.stop();
		final HomeActivity again = LaunchTest.launch();
		// Checked at once, without waiting, so the dots must come from the saved list during
		// startup.
		assertEquals(3, dots(again));
		idleUntil(() -> (pic + "1.png").equals(page(again)));
		assertEquals(View.GONE, again.findViewById(R.id.guide_imageView).getVisibility());
	}

	@Test
	public void mySiteOpensDomainOfRoleAndLogoutClearsSession() throws Exception {
		HomeActivity home = LaunchTest.launch();
		loginAs("3", "3", "8000", "张营销");
		// Role "3" opens MyDomainProxy, role "2" MyDomainMarket and role "1" MyDomain, none of
		// them with a type extra.
		opens(home, R.id.my_site_ll, MyDomainProxy.class, null);
		loginAs("2", "2", "0", "李代理");
		opens(home, R.id.my_site_ll, MyDomainMarket.class, null);
		loginAs("1", "1", "5000", "王小明");
		opens(home, R.id.my_site_ll, MyDomain.class, null);
		// 已登录：按钮显示注销，点击清除登录信息和保存的密码
		app().getSharedPreferences("KidsMe", 0).edit().putString("passwd", "123456").putBoolean("isRemember_me", true)
				.putBoolean("isAutomatic_login", true).commit();
		// A fresh launch reads the logged-in state, so the button shows the cancel text.
		home = LaunchTest.launch();
		Button btn = (Button) home.findViewById(R.id.login_btn);
		assertEquals(home.getString(R.string.canceled), btn.getText().toString());
		btn.performClick();
		assertEquals(home.getString(R.string.login), btn.getText().toString());
		assertNull(app().loginData);
		assertNull(app().is_client);
		assertNull(app().name);
		SharedPreferences sp = app().getSharedPreferences("KidsMe", 0);
		// The default is null, so "" proves that logout stored an empty string instead of removing
		// the key.
		assertEquals("", sp.getString("loginData", null));
		assertEquals("", sp.getString("passwd", null));
		// The default is true, so false here must have been written by logout.
		assertEquals(false, sp.getBoolean("isAutomatic_login", true));
		// 注销后点击按钮打开登录页
		assertEquals(LoginActivity.class.getName(), tap(home, R.id.login_btn).getComponent().getClassName());
	}
}
