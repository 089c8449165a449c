/*
 * Drives the custom activity form (type "1") and the custom sales-tool form (type "3") end to end
 * in Robolectric against the test server. open starts HomeProjectActivity for a type and then
 * launches the custom tab's content; pick, fill and send work the form and its confirmation popup,
 * and awaitPop waits for that popup's title to change to a result string. redeemThenOrder chains
 * these steps for a logged-in client and returns the two newest applications the server recorded,
 * and the tests compare those field by field. The state these steps share is the app() session
 * fields, the "KidsMe" preferences, and the server's users and applications list.
 */
package com.lanvizo.kissme;

import static com.lanvizo.kissme.MyDomainTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.briveto.net.fastdevelop.utils.FDNetUtil;
import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.ApplyedItem;
import com.lanvizo.kissme.activity.HomeProjectActivity;
import com.lanvizo.kissme.activity.LoginActivity;
import com.lanvizo.kissme.model.Interfaces;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CustomRequestTest extends ServerTestBase {

	/** 活动专区（1）或助销工具（3）栏目里自定义标签的页面 */
	static Activity open(String type) throws Exception {
		// setup() runs the activity through create, start and resume, so the TabHost and its tabs
		// exist before they are looked up.
		HomeProjectActivity hp = Robolectric.buildActivity(HomeProjectActivity.class,
				new Intent(app(), HomeProjectActivity.class).putExtra("type", type)).setup().get();
		TabHost th = (TabHost) hp.findViewById(android.R.id.tabhost);
		// Any type other than "1" selects the sales-tool tag.
		String tag = type.equals("1") ? "自定义活动" : "自定义助销工具";
		// The tab's content is an Intent, not a view, so MyDomainTest.start builds the activity it
		// names; the caller gets the form activity, not HomeProjectActivity.
		return MyDomainTest.start(shadowOf(shadowOf(th).getSpecByTag(tag)).getContentAsIntent());
	}

	/** 点日期栏，在弹出的日期对话框中选日期并确定（月份从 0 起） */
	static void pick(Activity a, int id, int y, int m, int d) {
		a.findViewById(id).performClick();
		// The click must have shown a DatePickerDialog as the most recent dialog, otherwise this
		// cast fails.
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateDate(y, m, d);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the queued callbacks, so the date text view is updated
		// before any assertion reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void fill(Activity a, String purpose, String num, String product) {
		((TextView) a.findViewById(R.id.purpose_et)).setText(purpose);
		((TextView) a.findViewById(R.id.join_count_et)).setText(num);
		((TextView) a.findViewById(R.id.product_et)).setText(product);
	}

	static View popView(int id) {
		// Reads from whichever popup window was shown last, so after a new popup appears every
		// lookup goes to that popup.
		return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** 点兑换或下单，确认弹框的提问后点确定 */
	static void send(Activity a, int button, int ask) {
		a.findViewById(button).performClick();
		// The question text is asserted before the sure button is clicked, so a missing or
		// different popup fails here instead of submitting.
		assertEquals(a.getString(ask), ((TextView) popView(R.id.pop_title_tv)).getText().toString());
		popView(R.id.pop_sure_tv).performClick();
	}

	static void awaitPop(final Activity a, final int result) throws Exception {
		// The title is read again from the latest popup on each check, and the wait ends once it
		// equals the result string.
		idleUntil(() -> a.getString(result).equals(((TextView) popView(R.id.pop_title_tv)).getText().toString()));
	}

	/**
	 * Joins the values for the keys in the given order with "|"; an absent key adds "null", e.g.
	 * keys a,b with only a=x gives "x|null".
	 */
	static String fields(Map<String, String> m, String... keys) {
		String s = "";
		for (String k : keys) {
			// The separator is added only after the first value, so the string never starts with
			// "|".
			s += (s.isEmpty() ? "" : "|") + m.get(k);
		}
		return s;
	}

	/** 客户填表，先兑换后下单；返回服务器记下的两条申请 */
	List<Map<String, String>> redeemThenOrder(String type, String count, String credit) throws Exception {
		// The client starts with credit "5000", and the deductions checked below are measured from
		// that figure.
		loginAs("1", "1", "5000", "王小明");
		final Activity a = open(type);
		// Waits until the project's credit cost has loaded, because the booking count and the
		// balance are checked right after it.
		idleUntil(() -> text(a, R.id.project_credits_tv).equals(credit));
		assertEquals(count, text(a, R.id.bookings_et));
		assertEquals("5000", text(a, R.id.posting_tv));
		// Months are zero-based, so 11 appears as month 12 in the displayed text and in the
		// submitted dates.
		pick(a, R.id.startDate_tv, 2026, 11, 24);
		pick(a, R.id.endDate_tv, 2026, 11, 26);
		assertEquals("2026年12月24日", text(a, R.id.startDate_tv));
		fill(a, "圣诞派对", "30", "冬季童装");
		send(a, R.id.conversion_now_tv, R.string.redeem);
		awaitPop(a, R.string.redeem_success);
		// 积分减少并保存
		String left = "" + (5000 - Long.parseLong(credit));
		// left is 5000 minus the project cost, e.g. cost "500" gives "4500". It must match in
		// memory, in preferences, on screen and on the server.
		assertEquals(left, app().credit);
		assertEquals(left, app().getSharedPreferences("KidsMe", 0).getString("credit", null));
		assertEquals(left, text(a, R.id.posting_tv));
		assertEquals(left, server.user("1").get("credit"));
		send(a, R.id.order_now_tv, R.string.sure_order);
		awaitPop(a, R.string.order_success);
		// Placing the order leaves the server balance at the post-redemption value, so the order
		// costs no extra credit.
		assertEquals(left, server.user("1").get("credit"));
		int n = server.applications.size();
		// The last two entries are the redemption and then the order, in submission order, which
		// holds only if the server appends each new application.
		return server.applications.subList(n - 2, n);
	}

	static List<String> appliedRows() throws Exception {
		List<String> rows = ApplyedItemTest.rows(ApplyedItemTest.list(new Intent(app(), ApplyedItem.class)));
		// The first six rows are the seeded client's existing applications (six, as MyDomainTest
		// shows), so only the two new rows remain.
		return rows.subList(6, rows.size());
	}

	@Test
	public void clientRedeemsAndOrdersCustomActivity() throws Exception {
		List<Map<String, String>> apps = redeemThenOrder("1", "1", "500");
		String[] keys = { "purpose", "product_name", "start_time", "end_time", "num", "is_credit" };
		// is_credit is "1" on the redemption record and "2" on the order record; every other field
		// is identical.
		assertEquals("圣诞派对|冬季童装|2026-12-24|2026-12-26|30|1", fields(apps.get(0), keys));
		assertEquals("圣诞派对|冬季童装|2026-12-24|2026-12-26|30|2", fields(apps.get(1), keys));
		assertEquals(Arrays.asList("7.自定义活动|积分500|评论", "8.自定义活动|已下单|待审核"), appliedRows());
	}

	@Test
	public void clientRedeemsAndOrdersCustomSalesTool() throws Exception {
		List<Map<String, String>> apps = redeemThenOrder("3", "0", "300");
		// The sales-tool form stores the same inputs under tool_location and size instead of
		// product_name and num.
		String[] keys = { "purpose", "tool_location", "start_time", "end_time", "size", "is_credit" };
		assertEquals("圣诞派对|冬季童装|2026-12-24|2026-12-26|30|1", fields(apps.get(0), keys));
		assertEquals("圣诞派对|冬季童装|2026-12-24|2026-12-26|30|2", fields(apps.get(1), keys));
		assertEquals(Arrays.asList("7.自定义助销工具|积分300|申请成功", "8.自定义助销工具|已下单|待审核"), appliedRows());
	}

	@Test
	public void missingDateOrFieldAndRefusedRequests() throws Exception {
		loginAs("1", "1", "5000", "王小明");
		for (String type : new String[] { "1", "3" }) {
			final Activity a = open(type);
			// Matching any digits waits for a loaded cost without fixing its value, since both
			// types are checked in the same loop.
			idleUntil(() -> text(a, R.id.project_credits_tv).matches("\\d+"));
			fill(a, "圣诞派对", "30", "冬季童装");
			send(a, R.id.conversion_now_tv, R.string.redeem);
			// With no dates picked, confirming gives a toast, and the popup stays open for the
			// retry below.
			assertEquals(a.getString(R.string.tip_select_date), ShadowToast.getTextOfLatestToast());
			pick(a, R.id.startDate_tv, 2026, 11, 24);
			// The end date is earlier than the start date, which the server rejects later.
			pick(a, R.id.endDate_tv, 2026, 11, 20);
			fill(a, "圣诞派对", "", "冬季童装");
			send(a, R.id.conversion_now_tv, R.string.redeem);
			assertEquals(a.getString(R.string.tip_input_complete), ShadowToast.getTextOfLatestToast());
			// 补全后在同一弹框再点确定即提交；结束早于开始：服务器答 -2
			fill(a, "圣诞派对", "30", "冬季童装");
			// The earlier popup is still the latest one, so clicking its sure button submits the
			// completed form without reopening it.
			popView(R.id.pop_sure_tv).performClick();
			awaitPop(a, R.string.redeem_fail);
		}
		// 积分只剩 100：服务器答 -1
		new FDNetUtil().postDataForString(app(), new String[] { "user_id", "count", "per_credit", "project_id" },
				new String[] { "1", "1", "4900", "1" }, Interfaces.exchange_project, 5000, null);
		// The direct exchange above spends credit on the server only, so the form's request is
		// refused while the app still holds "5000".
		for (String type : new String[] { "1", "3" }) {
			final Activity a = open(type);
			idleUntil(() -> text(a, R.id.project_credits_tv).matches("\\d+"));
			pick(a, R.id.startDate_tv, 2026, 11, 24);
			pick(a, R.id.endDate_tv, 2026, 11, 26);
			fill(a, "圣诞派对", "30", "冬季童装");
			send(a, R.id.conversion_now_tv, R.string.redeem);
			awaitPop(a, R.string.redeem_fail1);
			// A refused redemption leaves the local balance as it was.
			assertEquals("5000", app().credit);
		}
	}

	@Test
	public void strangerLogsInAndOtherRolesSeeADisabledForm() throws Exception {
		for (String type : new String[] { "1", "3" }) {
			Activity a = open(type);
			// When no one is logged in, opening the form starts LoginActivity with the tab tag and
			// type, so login can return here (see LoginTest).
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(type.equals("1") ? "自定义活动" : "自定义助销工具", i.getStringExtra("tag"));
			assertEquals(type, i.getStringExtra("type"));
			assertTrue(a.isFinishing());
		}
		// A role "2" user sees the form but cannot edit it or submit it.
		loginAs("2", "2", "0", "李代理");
		for (String type : new String[] { "1", "3" }) {
			Activity a = open(type);
			for (int id : new int[] { R.id.purpose_et, R.id.join_count_et, R.id.product_et, R.id.startDate_tv, R.id.endDate_tv }) {
				assertFalse(a.findViewById(id).isEnabled());
			}
			// The bottom bar that holds the redeem and order buttons is hidden entirely.
			assertEquals(View.GONE, a.findViewById(R.id.bottom_ll).getVisibility());
		}
	}
}
