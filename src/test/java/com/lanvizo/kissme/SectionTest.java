/*
 * Checks that home tiles open HomeProjectActivity with the tabs of their HomeModel, that a touch
 * on the header gallery selects a tab, and that logging in from a tab returns to that tab. The
 * static helpers are shared by the other tests. next turns the intent a screen just started into a
 * live activity, and section taps a tile and then calls next. tab reads a tab's content intent by
 * its tag, and text reads a TextView's text.
 */
package com.lanvizo.kissme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.CustomActivity;
import com.lanvizo.kissme.activity.Custom_HelpSalesTool;
import com.lanvizo.kissme.activity.HomeActivity;
import com.lanvizo.kissme.activity.HomeProjectActivity;
import com.lanvizo.kissme.activity.LatestInformation;
import com.lanvizo.kissme.activity.LoginActivity;
import com.lanvizo.kissme.activity.PublicProjectActivity;
import com.lanvizo.kissme.model.HomeModel;
import com.lanvizo.kissme.model.Interfaces;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SectionTest extends ServerTestBase {

	// 启动 from 刚打开的界面
	static <T extends Activity> T next(Activity from, Class<T> c) {
		// getNextStartedActivity removes the intent from the queue, so each started screen can be
		// taken only once. The assertion fails early if some other screen was started.
		Intent in = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), in.getComponent().getClassName());
		return Robolectric.buildActivity(c, in).setup().get();
	}

	// 首页点栏目图块
	static HomeProjectActivity section(HomeActivity home, int tile) {
		home.findViewById(tile).performClick();
		return next(home, HomeProjectActivity.class);
	}

	static TabHost tabs(Activity a) {
		return (TabHost) a.findViewById(android.R.id.tabhost);
	}

	static Intent tab(Activity a, String tag) {
		// The tab content is read as an intent and is not started here, so callers build that
		// activity themselves.
		return shadowOf(shadowOf(tabs(a)).getSpecByTag(tag)).getContentAsIntent();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// 在 x 处点一下
	static void tap(View v, float x) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same x, 50 ms apart and at y 10, reach the view as a single tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
	}

	@Test
	public void sectionTilesOpenTabsOfTheirModel() throws Exception {
		HomeActivity home = LaunchTest.launch();
		// 栏目、第一个子类型
		int[][] sections = { { R.id.activity_area_ll, 1, 5 }, { R.id.business_school_ll, 2, 10 }, { R.id.help_sales_tool_ll, 3, 13 },
				{ R.id.product_presentation_ll, 19, 20 } };
		// Each row holds a tile id, a HomeModel type and the first childType. Tab i of a section
		// maps to childType first + i, so activity-area tab 0 gives 5, which the server names
		// 亲子活动.
		for (int[] s : sections) {
			HomeProjectActivity a = section(home, s[0]);
			HomeModel m = new HomeModel(s[1], app());
			assertEquals(m.title, text(a, R.id.title_tv));
			for (int i = 0; i < m.getProjectArray().size(); i++) {
				String tag = m.getProjectArray().get(i);
				Intent in = tab(a, tag);
				// The two custom tags open their own screens and carry no childType, so only list
				// tabs are checked for it.
				Class<?> c = tag.equals("自定义活动") ? CustomActivity.class
						: tag.equals("自定义助销工具") ? Custom_HelpSalesTool.class : PublicProjectActivity.class;
				assertEquals(c.getName(), in.getComponent().getClassName());
				if (c == PublicProjectActivity.class) {
					assertEquals(s[2] + i, in.getIntExtra("childType", -1));
					assertEquals(s[1], ((HomeModel) in.getSerializableExtra("model")).type);
				}
			}
		}
		// 新品发布：两个标签打开最新、最热新品
		HomeProjectActivity a = section(home, R.id.new_product_launch_ll);
		assertEquals("新品发布", text(a, R.id.title_tv));
		// Each pair is a tab tag and the URL that the tab's LatestInformation is given.
		String[][] news = { { "最新新品", Interfaces.newest_product }, { "最热新品", Interfaces.hostest_product } };
		for (String[] n : news) {
			Intent in = tab(a, n[0]);
			assertEquals(LatestInformation.class.getName(), in.getComponent().getClassName());
			assertEquals(n[0], in.getStringExtra("title"));
			assertEquals(n[1], in.getStringExtra("url"));
		}
		// Without any tap, the first tab is the selected one.
		assertEquals("最新新品", tabs(a).getCurrentTabTag());
	}

	@Test
	public void tappingHeaderGallerySelectsTab() throws Exception {
		HomeActivity home = LaunchTest.launch();
		// 四个标签：点中第三项
		HomeProjectActivity a = section(home, R.id.activity_area_ll);
		View g = a.findViewById(R.id.gallery);
		// The arithmetic is integer: the width is halved first and then scaled by 5/6, and the
		// test expects that point to fall on the third of four tabs.
		tap(g, g.getWidth() / 2 * 5 / 6);
		assertEquals("门店活动", tabs(a).getCurrentTabTag());
		// 两个标签：按触点位置选中右边一个
		a = section(home, R.id.new_product_launch_ll);
		// Three quarters of the screen width lies in the right half, so with two tabs the right
		// one, 最热新品, is chosen.
		tap(a.findViewById(R.id.gallery), home.getResources().getDisplayMetrics().widthPixels * 3 / 4);
		assertEquals("最热新品", tabs(a).getCurrentTabTag());
	}

	@Test
	public void loginFromTabReturnsToThatTab() throws Exception {
		HomeActivity home = LaunchTest.launch();
		HomeProjectActivity a = section(home, R.id.activity_area_ll);
		Intent in = tab(a, "节日活动");
		final PublicProjectActivity list = Robolectric.buildActivity(PublicProjectActivity.class, in).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.listView);
		idleUntil(() -> lv.getAdapter() != null);
		// 未登录点项目：进入登录页
		lv.performItemClick(null, 0, 0);
		// Without a login, the tap starts LoginActivity instead of the project detail.
		LoginActivity login = next(list, LoginActivity.class);
		((EditText) login.findViewById(R.id.account_et)).setText("13800000001");
		((EditText) login.findViewById(R.id.passwd_et)).setText("123456");
		// The account is seed user 1's phone, 138 followed by the id padded to eight digits. The
		// server keeps the MD5 of 123456 and compares the sent password to it, ignoring case.
		login.findViewById(R.id.client_login_ll).performClick();
		// Login waits for a server reply. The activity finishing marks that the reply was handled
		// and the next screen was started.
		idleUntil(() -> login.isFinishing());
		a = next(login, HomeProjectActivity.class);
		assertEquals("活动专区", text(a, R.id.title_tv));
		// After login, the tab chosen before logging in is selected again.
		assertEquals("节日活动", tabs(a).getCurrentTabTag());
	}
}
