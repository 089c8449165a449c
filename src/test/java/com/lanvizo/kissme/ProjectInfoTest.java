/*
 * Exercises the project detail screen ProjectInfo against the local KidsMeServer: redeeming with
 * credit, ordering, and which bottom bar each kind of user sees. open taps a list row and builds
 * ProjectInfo from the intent that tap started. pop, popTitle and sure read or confirm the most
 * recently shown popup. Each confirm step shows a new popup, so after every click pop() refers to
 * the dialog now on screen.
 */
package com.lanvizo.kissme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.ProjectInfo;
import com.lanvizo.kissme.custom.FDImageView;
import com.lanvizo.kissme.custom.FDViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProjectInfoTest extends ServerTestBase {

	// 点列表第 pos 项打开详情
	static ProjectInfo open(ListView lv, int pos) {
		lv.performItemClick(null, pos, pos);
		// The started intent is read from the application's shadow and carries the tapped row's
		// data.
		return Robolectric.buildActivity(ProjectInfo.class, shadowOf(app()).getNextStartedActivity()).setup().get();
	}

	static PopupWindow pop() {
		// getLatestPopupWindow returns the popup shown last, so each step of the redeem and order
		// flows is read in the order the screen shows it.
		return shadowOf(app()).getLatestPopupWindow();
	}

	static String popTitle() {
		return ((TextView) pop().getContentView().findViewById(R.id.pop_title_tv)).getText().toString();
	}

	static void sure() {
		pop().getContentView().findViewById(R.id.pop_sure_tv).performClick();
	}

	@Test
	public void clientRedeemsProjectWithCount() throws Exception {
		// Seed user 1 is a client with 5000 credits. loginAs sets both the application fields and
		// the saved preferences.
		loginAs("1", "1", "5000", "王小明");
		ProjectInfo p = open(ProjectListTest.open(R.id.activity_area_ll, "亲子活动"), 0);
		assertEquals("亲子活动 1", SectionTest.text(p, R.id.title_tv));
		// 两张图片、两个圆点，下方是项目页
		FDViewPager vp = (FDViewPager) p.findViewById(R.id.viewPager);
		assertEquals(2, vp.getAdapter().getCount());
		// Picture URLs are built from the project id, so project 1 has project_1_a and
		// project_1_b.
		assertTrue(((FDImageView) vp.getChildAt(0)).url.endsWith("/pic/project_1_a.png"));
		assertEquals(2, ((LinearLayout) p.findViewById(R.id.linearLayout1)).getChildCount());
		assertEquals("http://127.0.0.1:8090/kidsme/page/project/1", shadowOf((WebView) p.findViewById(R.id.webView)).getLastLoadedUrl());
		// The server prices project 1 at 100 + 50 × (1 % 5) = 150.
		assertEquals("150", SectionTest.text(p, R.id.project_credits_tv));
		assertEquals("5000", SectionTest.text(p, R.id.posting_tv));
		// 兑换：确认，输入数量3，合计450
		p.findViewById(R.id.conversion_now_tv).performClick();
		assertTrue(pop().isShowing());
		assertEquals(p.getString(R.string.redeem), popTitle());
		sure();
		assertEquals(p.getString(R.string.redeem_count), popTitle());
		((EditText) pop().getContentView().findViewById(R.id.count_et)).setText("3");
		// The total follows the typed count: 3 × 150 = 450.
		assertEquals("450", ((TextView) pop().getContentView().findViewById(R.id.total_credit_tv)).getText().toString());
		sure();
		// Redeeming is a server call, so the test waits for the success title instead of asserting
		// at once.
		idleUntil(() -> popTitle().equals(p.getString(R.string.redeem_success)));
		// 5000 − 450 = 4550 is checked in four places: the app field, the saved preferences, the
		// on-screen label and the server's own user record.
		assertEquals("4550", app().credit);
		assertEquals("4550", app().getSharedPreferences("KidsMe", 0).getString("credit", ""));
		assertEquals("4550", SectionTest.text(p, R.id.posting_tv));
		assertEquals("4550", server.user("1").get("credit"));
	}

	@Test
	public void redeemBeyondCreditFailsOrderSucceedsThenFailsOnMinusOne() throws Exception {
		loginAs("1", "1", "5000", "王小明");
		ProjectInfo p = open(ProjectListTest.open(R.id.activity_area_ll, "亲子活动"), 0);
		// 100 x 150 超过积分：服务器回 -1
		p.findViewById(R.id.conversion_now_tv).performClick();
		sure();
		((EditText) pop().getContentView().findViewById(R.id.count_et)).setText("100");
		sure();
		// Redeeming 100 costs 100 × 150 = 15000, which is more than 5000. The server answers -1,
		// and the credit must stay 5000.
		idleUntil(() -> popTitle().equals(p.getString(R.string.redeem_fail1)));
		assertEquals("5000", app().credit);
		// 下单成功，服务器记下申请
		int n = server.applications.size();
		p.findViewById(R.id.order_now_tv).performClick();
		assertEquals(p.getString(R.string.sure_order), popTitle());
		sure();
		idleUntil(() -> popTitle().equals(p.getString(R.string.order_success)));
		assertEquals(n + 1, server.applications.size());
		// The new record is the one at index n and keeps the ordered project's id.
		assertEquals("1", server.applications.get(n).get("project_id"));
		// 项目已下架：下单失败
		ProjectListTest.clearProjects(server);
		p.findViewById(R.id.order_now_tv).performClick();
		sure();
		idleUntil(() -> popTitle().equals(p.getString(R.string.order_fail)));
		assertEquals(n + 1, server.applications.size());
	}

	@Test
	public void marketingStaffRedeemsOnlyInBusinessSchool() throws Exception {
		// One list is reused across several logins. The test therefore relies on each new
		// ProjectInfo reading the login state when it is built.
		ListView school = ProjectListTest.open(R.id.business_school_ll, "培训课程");
		// Seed user 3 is marketing staff (is_client "0") with 8000 credits.
		loginAs("3", "3", "8000", "张营销");
		ProjectInfo p = open(school, 0);
		assertEquals(View.VISIBLE, p.findViewById(R.id.bottom_ll1).getVisibility());
		assertEquals("8000", SectionTest.text(p, R.id.posting_tv));
		// 销售代理：只看会员积分
		loginAs("2", "2", "0", "李代理");
		p = open(school, 0);
		assertEquals(View.GONE, p.findViewById(R.id.bottom_ll1).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.bottom_ll2).getVisibility());
		// 营销人员在活动专区：也只看会员积分
		loginAs("3", "3", "8000", "张营销");
		p = open(ProjectListTest.open(R.id.activity_area_ll, "亲子活动"), 0);
		assertEquals(View.GONE, p.findViewById(R.id.bottom_ll1).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.bottom_ll2).getVisibility());
		// The member prices come from the server: 150 × 9 / 10 = 135 and 150 × 8 / 10 = 120.
		assertEquals("135", SectionTest.text(p, R.id.gold_integration_tv));
		assertEquals("120", SectionTest.text(p, R.id.diamond_integration_tv));
	}
}
