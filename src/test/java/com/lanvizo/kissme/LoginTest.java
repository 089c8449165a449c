/*
 * Tests LoginActivity: its empty-field and wrong-password checks, how a successful login fills the
 * app() session fields and the "KidsMe" preferences, the remember-me and auto-login boxes, and
 * where it goes next depending on the Intent it was started with. submit types the account and
 * password, clicks login, then waits until the activity finishes or the given toast text shows.
 * Sessions carry over between logins through the saved account and the stored password MD5.
 */
package com.lanvizo.kissme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TabHost;

import com.briveto.net.fastdevelop.utils.FDMD5Util;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.CustomActivity;
import com.lanvizo.kissme.activity.HomeActivity;
import com.lanvizo.kissme.activity.HomeProjectActivity;
import com.lanvizo.kissme.activity.LoginActivity;
import com.lanvizo.kissme.activity.MyDomain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTestBase {

	//填写账号密码并点击登录，等待结果
	static void submit(final LoginActivity login, String phone, String passwd, final String toast) throws Exception {
		((EditText) login.findViewById(R.id.account_et)).setText(phone);
		((EditText) login.findViewById(R.id.passwd_et)).setText(passwd);
		login.findViewById(R.id.client_login_ll).performClick();
		// Callers that expect success pass "", and the wait then ends only when the activity
		// finishes.
		idleUntil(() -> login.isFinishing() || toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	static SharedPreferences sp() {
		return app().getSharedPreferences("KidsMe", 0);
	}

	@Test
	public void loginFromMySiteSavesSessionAndOpensDomain() throws Exception {
		HomeActivity home = LaunchTest.launch();
		// The Intent from tapping "my site" while logged out is handed to LoginActivity, so after
		// login it goes on to MyDomain.
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, HomeTest.tap(home, R.id.my_site_ll)).setup();
		LoginActivity login = c.get();
		// 登录图片来自 login_pic
		idleUntil(() -> !sp().getString("loginPic", "").equals(""));
		assertEquals("http://127.0.0.1:8090/kidsme/pic/login.png", sp().getString("loginPic", ""));
		// 自动登录同时记住密码
		login.findViewById(R.id.check_ib2).performClick();
		submit(login, "13800000001", "123456", "");
		assertTrue(login.isFinishing());
		assertEquals("1", app().loginData);
		assertEquals("1", app().is_client);
		assertEquals("5000", app().credit);
		assertEquals("王小明", app().name);
		assertEquals("1", sp().getString("loginData", ""));
		assertEquals("1", sp().getString("is_client", ""));
		assertEquals(MyDomain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The checkbox flags are asserted only after destroy, so they must be written no later
		// than teardown.
		c.destroy();
		assertTrue(sp().getBoolean("isRemember_me", false));
		assertTrue(sp().getBoolean("isAutomatic_login", false));
		assertEquals("13800000001", sp().getString("account", ""));
		// 只保存密码的MD5；下次登录页带出它，直接登录成功
		assertEquals(FDMD5Util.getMD5("123456"), sp().getString("passwd", ""));
		// Clearing loginData makes the next LoginActivity act as logged out; the stored MD5 fills
		// the password field, so clicking without typing logs in.
		app().loginData = null;
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000001", ((EditText) again.findViewById(R.id.account_et)).getText().toString());
		again.findViewById(R.id.client_login_ll).performClick();
		idleUntil(again::isFinishing);
		assertEquals("1", app().loginData);
	}

	@Test
	public void emptyFieldOrWrongPasswordRefusedAndRememberMeClearsAutoLogin() throws Exception {
		sp().edit().putBoolean("isRemember_me", true).putBoolean("isAutomatic_login", true).putString("account", "13800000001").commit();
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = c.get();
		assertEquals("13800000001", ((EditText) login.findViewById(R.id.account_et)).getText().toString());
		login.findViewById(R.id.client_login_ll).performClick();
		// Clicking with an empty password gives the input tip at once, with no server round-trip.
		assertEquals(login.getString(R.string.tip_input_info), ShadowToast.getTextOfLatestToast());
		submit(login, "13800000001", "654321", login.getString(R.string.tip_login_fail));
		// After a wrong password the activity stays open and no session is set.
		assertFalse(login.isFinishing());
		assertNull(app().loginData);
		// 取消记住密码同时取消自动登录
		login.findViewById(R.id.check_ib1).performClick();
		// The flags are checked after destroy, as in the first test.
		c.destroy();
		assertFalse(sp().getBoolean("isRemember_me", true));
		assertFalse(sp().getBoolean("isAutomatic_login", true));
	}

	@Test
	public void loginReturnsToTabItCameFromOrBack() throws Exception {
		// 未登录打开自定义活动：转到登录页，登录后回到活动专区的该标签
		CustomActivity custom = Robolectric.buildActivity(CustomActivity.class).setup().get();
		// CustomActivity, opened while logged out, starts LoginActivity; that Intent tells login
		// to return to the activity area.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(custom).getNextStartedActivity()).setup().get();
		submit(login, "13800000002", "123456", "");
		assertEquals(login.getString(R.string.tip_login_success), ShadowToast.getTextOfLatestToast());
		assertEquals("2", app().is_client);
		Intent tab = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeProjectActivity.class.getName(), tab.getComponent().getClassName());
		assertEquals("1", tab.getStringExtra("type"));
		HomeProjectActivity project = Robolectric.buildActivity(HomeProjectActivity.class, tab).setup().get();
		// The returned HomeProjectActivity opens on the custom tab, not its first tab.
		assertEquals("自定义活动", ((TabHost) project.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		// 从首页登录按钮进入：登录后返回
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submit(login, "13800000003", "123456", "");
		assertTrue(login.isFinishing());
		assertEquals("3", app().loginData);
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
