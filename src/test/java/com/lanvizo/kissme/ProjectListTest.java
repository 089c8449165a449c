/*
 * Tests the project list screen PublicProjectActivity and its row adapter KidsAdapter against the
 * local KidsMeServer. It covers the first page with its "more" footer, loading the next page, a
 * reused row, the empty reply and where a tap leads. open goes from home into a section and builds
 * the tab's screen from its intent. It then waits for either an adapter or a toast, so each caller
 * checks which of the two arrived.
 */
package com.lanvizo.kissme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.HomeActivity;
import com.lanvizo.kissme.activity.LatestInformationInfo;
import com.lanvizo.kissme.activity.ProjectInfo;
import com.lanvizo.kissme.activity.PublicProjectActivity;
import com.lanvizo.kissme.adapter.KidsAdapter;
import com.lanvizo.kissme.model.Interfaces;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kidsme.server.KidsMeServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProjectListTest extends ServerTestBase {

	// 栏目某标签的项目列表，等第一页
	static ListView open(int tile, String tag) throws Exception {
		HomeActivity home = LaunchTest.launch();
		Intent in = SectionTest.tab(SectionTest.section(home, tile), tag);
		PublicProjectActivity a = Robolectric.buildActivity(PublicProjectActivity.class, in).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.listView);
		// The wait also stops on a toast because an empty reply sets no adapter and only shows
		// tip_no_data. Without that, emptyReplyShowsNoData would time out.
		idleUntil(() -> lv.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
		return lv;
	}

	// 服务器上的项目全部下架
	static void clearProjects(KidsMeServer server) throws Exception {
		// Reflection reaches the server's private projects map. Once it is cleared, project_list
		// returns an empty array and exchange or order calls answer -1.
		Field f = KidsMeServer.class.getDeclaredField("projects");
		f.setAccessible(true);
		((Map<?, ?>) f.get(server)).clear();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void tabListsProjectsAndFooterLoadsNextPage() throws Exception {
		// The server seeds 25 亲子活动 projects. The first page of 20 therefore shows 20 rows plus one
		// "more" footer, 21 in all, and the second page brings the last 5.
		final ListView lv = open(R.id.activity_area_ll, "亲子活动");
		// 一页20个，底部"更多"
		assertEquals(21, lv.getCount());
		assertEquals(1, lv.getFooterViewsCount());
		// Row 0 is project 1, priced 150, with 135 and 120 as its 9/10 and 8/10 member prices. Its
		// image starts as the default resource and counts as downloaded once getCreatedFromResId
		// reads -1.
		final View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("亲子活动 1", text(row, R.id.name));
		assertEquals("150积分", text(row, R.id.integral_tv));
		assertEquals("金卡积分：135", text(row, R.id.gold_tv));
		assertEquals("钻石卡积分：120", text(row, R.id.diamond_tv));
		// 图片从服务器下载（不是默认图）
		idleUntil(() -> shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId() == -1);
		// 点"更多"：第二页5个，不再有"更多"
		lv.performItemClick(lv.getAdapter().getView(20, null, lv), 20, 20);
		// The second page brings 20 + 5 = 25 rows and drops the footer, because fewer than 20 came
		// back.
		idleUntil(() -> lv.getCount() == 25);
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals("亲子活动 25", text(lv.getAdapter().getView(24, null, lv), R.id.name));
	}

	@Test
	public void recycledRowShowsItsOwnItem() {
		// Item 0 has a credit text that is not a plain number, and item 1 has no title. Together
		// they show what a reused row could keep from an earlier item.
		HashMap<String, Object> zero = new HashMap<>(), noTitle = new HashMap<>();
		zero.put("title", "玩具 1");
		zero.put("credit", "@#$-1");
		noTitle.put("credit", "300");
		KidsAdapter adapter = new KidsAdapter(app(), new ArrayList<>(Arrays.asList(zero, noTitle)), R.layout.item_public_project,
				new String[] { "title", "credit" }, new int[] { R.id.name, R.id.integral_tv }, null, "KidsMe", 400, R.drawable.default_img_215_150);
		View row = adapter.getView(0, null, null);
		assertEquals(View.GONE, row.findViewById(R.id.integral_tv).getVisibility());
		// 同一行换成下一项：积分重新显示，没有的名称不留上一项的
		adapter.getView(1, row, null);
		// The same row is passed back as convertView for item 1. The adapter must reset the
		// credit's visibility and the name text, otherwise item 0's hidden credit and title would
		// stay.
		assertEquals(View.VISIBLE, row.findViewById(R.id.integral_tv).getVisibility());
		assertEquals("300积分", text(row, R.id.integral_tv));
		assertEquals("", text(row, R.id.name));
	}

	@Test
	public void emptyReplyShowsNoData() throws Exception {
		// With no projects the server returns an empty list, so the screen shows tip_no_data and
		// leaves the adapter null.
		clearProjects(server);
		ListView lv = open(R.id.business_school_ll, "培训课程");
		assertEquals(app().getString(R.string.tip_no_data), ShadowToast.getTextOfLatestToast());
		assertNull(lv.getAdapter());
	}

	@Test
	public void tapOpensDetailForLoggedInAndIntroductionWithout() throws Exception {
		loginAs("1", "1", "5000", "王小明");
		ListView lv = open(R.id.business_school_ll, "经营讲座");
		// Logged in, a tap on row 1 starts ProjectInfo with the row's map as data, the exchange
		// and order URLs, and type "2".
		lv.performItemClick(null, 1, 1);
		Intent in = shadowOf(app()).getNextStartedActivity();
		assertEquals(ProjectInfo.class.getName(), in.getComponent().getClassName());
		assertEquals("经营讲座 2", ((HashMap<?, ?>) in.getSerializableExtra("data")).get("title"));
		assertEquals(Interfaces.exchange_project, in.getStringExtra("url1"));
		assertEquals(Interfaces.order_project, in.getStringExtra("url2"));
		assertEquals("2", in.getStringExtra("type"));
		// 产品介绍：积分为0的不显示，点开是产品详情
		lv = open(R.id.product_presentation_ll, "玩具");
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.GONE, row.findViewById(R.id.integral_tv).getVisibility());
		lv.performItemClick(null, 0, 0);
		in = shadowOf(app()).getNextStartedActivity();
		assertEquals(LatestInformationInfo.class.getName(), in.getComponent().getClassName());
		assertEquals("玩具 1", ((HashMap<?, ?>) in.getSerializableExtra("data")).get("title"));
	}
}
