/*
 * Tests the "my site" screens for each role and the change-password screen. domain logs in a
 * seeded user, launches home, taps "my site" and builds the activity that tap started; start, also
 * used by CustomRequestTest, builds any activity named by an Intent's component. link finds the
 * TextView showing a string, clicks its parent and returns the Intent started; figures reads the
 * seven counters in FIGURES order. The tests compare those counters per role, follow the links,
 * check the toast shown when the server does not answer, and confirm that a changed password is
 * the one the next login uses.
 */
package com.lanvizo.kissme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briveto.net.fastdevelop.utils.FDMD5Util;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.ApplyedItem;
import com.lanvizo.kissme.activity.ChangePassword;
import com.lanvizo.kissme.activity.HomeActivity;
import com.lanvizo.kissme.activity.LoginActivity;
import com.lanvizo.kissme.activity.MyDomain;
import com.lanvizo.kissme.activity.MyDomainMarket;
import com.lanvizo.kissme.activity.MyDomainProxy;
import com.lanvizo.kissme.activity.OrderStatus;
import com.lanvizo.kissme.model.Interfaces;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MyDomainTest extends ServerTestBase {
	/**
	 * The order matches the expected lists: current credit, used credit, sales goal, completed
	 * sales, stock, applied items and items waiting for review.
	 */
	static final int[] FIGURES = { R.id.existing_integral_tv, R.id.used_integral_tv, R.id.sell_goal_tv, R.id.completed_sell_amount_tv,
			R.id.convention_stock_amount_tv, R.id.applyed_item_tv, R.id.no_evaluation_item_tv };

	/** 以种子用户登录，点首页“我的地盘”，打开它按身份启动的页面 */
	static Activity domain(String id, String isClient, String credit, String name) throws Exception {
		loginAs(id, isClient, credit, name);
		HomeActivity home = LaunchTest.launch();
		home.findViewById(R.id.my_site_ll).performClick();
		return start(shadowOf(home).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent i) throws Exception {
		// The class comes from the Intent's component name; the cast is unchecked, so a wrong T
		// fails only at the caller's own cast.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** 点击写有该文字的一行（布局中 android:onClick 所在的父控件），返回它启动的 Intent */
	static Intent link(Activity a, int textRes) {
		((View) find(a.getWindow().getDecorView(), a.getString(textRes)).getParent()).performClick();
		// If no TextView has the text, find returns null and this throws; the parent, not the
		// TextView, must handle the click.
		return shadowOf(a).getNextStartedActivity();
	}

	static View find(View v, String text) {
		// Needs an exact match on the whole text; the first match in depth-first,
		// parent-before-children order wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		// The instanceof test in the loop condition means views that are not groups skip the loop
		// and return null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String[] figures(Activity a) {
		String[] s = new String[FIGURES.length];
		for (int i = 0; i < s.length; i++) {
			// text casts each view to TextView, so an id missing from the layout throws here.
			s[i] = text(a, FIGURES[i]);
		}
		return s;
	}

	static void assertOpens(Class<?> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
	}

	/** 修改密码、已申请项目、待评价项目三个链接 */
	static void assertClientLinks(Activity a) {
		assertOpens(ChangePassword.class, link(a, R.string.change_password));
		Intent i = link(a, R.string.applyed_item);
		assertOpens(ApplyedItem.class, i);
		// Both links open ApplyedItem; the applied link has no url extra, while the review link
		// passes the uncommented-projects url.
		assertNull(i.getStringExtra("url"));
		i = link(a, R.string.no_evaluation_item);
		assertOpens(ApplyedItem.class, i);
		assertEquals(Interfaces.get_client_uncomment_project, i.getStringExtra("url"));
	}

	@Test
	public void clientSeesFiguresAndOpensLinks() throws Exception {
		final MyDomain a = (MyDomain) domain("1", "1", "5000", "王小明");
		// Only the first counter is waited for; the other six are read right after it, so they
		// must be set by the same update.
		idleUntil(() -> text(a, R.id.existing_integral_tv).length() > 0);
		// 已用积分：兑换 2×150 + 100 + 自定义活动 500；6 项申请，2 项待评价
		assertEquals(Arrays.asList("5000", "900", "100000", "65000", "42000", "6", "2"), Arrays.asList(figures(a)));
		assertClientLinks(a);
	}

	@Test
	public void agentOpensChangePasswordAndClientList() throws Exception {
		MyDomainMarket a = (MyDomainMarket) domain("2", "2", "0", "李代理");
		assertOpens(ChangePassword.class, link(a, R.string.change_password));
		assertOpens(OrderStatus.class, link(a, R.string.order_status));
	}

	@Test
	public void staffSeesFiguresAndOpensLinks() throws Exception {
		final MyDomainProxy a = (MyDomainProxy) domain("3", "3", "8000", "张营销");
		idleUntil(() -> text(a, R.id.existing_integral_tv).length() > 0);
		// The staff user has no used credit, stock or applications, so those counters read "0".
		assertEquals(Arrays.asList("8000", "0", "500000", "320000", "0", "0", "0"), Arrays.asList(figures(a)));
		assertClientLinks(a);
		assertOpens(OrderStatus.class, link(a, R.string.order_status));
	}

	@Test
	public void serverThatDoesNotAnswerShowsServerError() throws Exception {
		server.stop();
		for (Class<? extends Activity> c : Arrays.asList(MyDomain.class, MyDomainProxy.class)) {
			// The client uses id "1" and the staff screen id "3"; both share the same error path.
			String id = c == MyDomain.class ? "1" : "3";
			loginAs(id, id, "0", "");
			// The reset stops an earlier toast from satisfying the wait below.
			ShadowToast.reset();
			final Activity a = Robolectric.buildActivity(c).setup().get();
			idleUntil(() -> app().getString(R.string.tip_server_error).equals(ShadowToast.getTextOfLatestToast()));
			// After the error the counter is still empty.
			assertEquals("", text(a, R.id.existing_integral_tv));
		}
	}

	static void type(Activity a, String curr, String neu, String sure) {
		((TextView) a.findViewById(R.id.curr_password_et)).setText(curr);
		((TextView) a.findViewById(R.id.new_password_et)).setText(neu);
		((TextView) a.findViewById(R.id.sure_new_password_et)).setText(sure);
		// The confirm button is found by its text, since no id is used for it here.
		find(a.getWindow().getDecorView(), a.getString(R.string.sure)).performClick();
	}

	@Test
	public void changedPasswordIsTheNextLogins() throws Exception {
		// Logs in, opens the client domain, follows the change-password link and builds that
		// screen.
		final ChangePassword a = start(link(domain("1", "1", "5000", "王小明"), R.string.change_password));
		type(a, "123456", "654321", "654321");
		idleUntil(a::isFinishing);
		assertEquals(a.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
		// 只保存新密码的MD5；下次登录：登录页带出它，用它登录成功
		assertEquals(FDMD5Util.getMD5("654321"), app().getSharedPreferences("KidsMe", 0).getString("passwd", null));
		app().loginData = null;
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.account_et)).setText("13800000001");
		// The password field holds the stored MD5 string, not the plain password, and login sends
		// it as shown.
		assertEquals(FDMD5Util.getMD5("654321"), text(login, R.id.passwd_et));
		login.findViewById(R.id.client_login_ll).performClick();
		idleUntil(login::isFinishing);
		assertEquals("1", app().loginData);
	}

	@Test
	public void wrongDifferentOrEmptyPasswordsAreRefused() throws Exception {
		loginAs("1", "1", "5000", "王小明");
		final ChangePassword a = Robolectric.buildActivity(ChangePassword.class).setup().get();
		type(a, "111111", "654321", "654321");
		// A wrong old password is known only after a server reply, so it is waited for; the two
		// checks after it toast at once, with no wait.
		idleUntil(() -> a.getString(R.string.old_password_error).equals(ShadowToast.getTextOfLatestToast()));
		type(a, "123456", "654321", "654320");
		assertEquals(a.getString(R.string.password_different), ShadowToast.getTextOfLatestToast());
		type(a, "123456", "", "");
		assertEquals(a.getString(R.string.password_isnull), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// The server's stored password is still the seeded value after all three refused attempts.
		assertEquals("e14fcd72fc01736928c70c08a0328de5", server.user("1").get("password"));
	}
}
