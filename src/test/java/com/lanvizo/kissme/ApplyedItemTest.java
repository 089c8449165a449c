/*
 * Robolectric tests for the list screens opened from links: applied items, uncommented items and
 * order status. They check rows, the paging footer, status-button behaviour and the empty case.
 * list starts an activity and waits for rows, rows renders each data row as a pipe-joined string,
 * and status clicks a row's third column. Client users see their own applications, where the
 * status button opens Comment or a popup. Staff users see a paged client list whose rows open that
 * client's applications.
 */
package com.lanvizo.kissme;

import static com.lanvizo.kissme.MyDomainTest.domain;
import static com.lanvizo.kissme.MyDomainTest.link;
import static com.lanvizo.kissme.MyDomainTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.ApplyedItem;
import com.lanvizo.kissme.activity.Comment;
import com.lanvizo.kissme.activity.OrderStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ApplyedItemTest extends ServerTestBase {

	/** 打开列表页，等列表载入 */
	static ListView list(Intent i) throws Exception {
		Activity a = start(i);
		// OrderStatus uses a different list id from the other list screens.
		final ListView lv = (ListView) a.findViewById(a instanceof OrderStatus ? R.id.listView1 : R.id.listView);
		idleUntil(() -> lv.getChildCount() > 0);
		return lv;
	}

	/** 各行的文字，列间以 | 分隔 */
	static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<String>();
		// Footers are left out so the "more" row is not counted; rows come from the adapter, so
		// rows off screen are included.
		for (int p = 0; p < lv.getAdapter().getCount() - lv.getFooterViewsCount(); p++) {
			View v = lv.getAdapter().getView(p, null, lv);
			String s = "";
			for (int id : new int[] { R.id.first, R.id.second, R.id.third, R.id.fourth }) {
				// Absent columns are skipped and "|" goes only between present ones; e.g. first
				// "A", second "B" and no others gives "A|B".
				s += v.findViewById(id) == null ? "" : (s.isEmpty() ? "" : "|") + ((TextView) v.findViewById(id)).getText();
			}
			rows.add(s);
		}
		return rows;
	}

	/** 点击第 p 行的状态按钮 */
	static void status(ListView lv, int p) {
		// Uses getChildAt, so row p must be laid out.
		lv.getChildAt(p).findViewById(R.id.third).performClick();
	}

	@Test
	public void clientListsApplicationsAndOpensCommentOrPopups() throws Exception {
		ListView lv = list(link(domain("1", "1", "5000", "王小明"), R.string.applyed_item));
		assertEquals(Arrays.asList("1.亲子活动 1|积分150|评论", "2.节日活动 1|已下单|待审核", "3.门店活动 1|已下单|评论",
				"4.宣传物料 1|积分100|申请成功", "5.陈列道具 1|已下单|待审核", "6.自定义活动|积分500|评论"), rows(lv));
		Activity a = (Activity) lv.getContext();
		status(lv, 0);
		// Clicking a row whose status reads "评论" starts Comment with the four extras checked
		// below.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Comment.class.getName(), i.getComponent().getClassName());
		assertEquals("[1, 1, 1, 亲子活动 1]", Arrays.asList(i.getStringExtra("project_id"), i.getStringExtra("order_id"),
				i.getStringExtra("from_flag"), i.getStringExtra("title")).toString());
		// 待审核、申请成功：弹出各自的说明
		status(lv, 1);
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertEquals(View.VISIBLE, pop.getContentView().findViewById(R.id.ll2).getVisibility());
		assertEquals(View.GONE, pop.getContentView().findViewById(R.id.ll1).getVisibility());
		pop.dismiss();
		// The same popup object comes back after dismiss, now with the other section visible.
		status(lv, 3);
		assertTrue(pop.isShowing());
		assertEquals(View.VISIBLE, pop.getContentView().findViewById(R.id.ll1).getVisibility());
		assertEquals(View.GONE, pop.getContentView().findViewById(R.id.ll2).getVisibility());
	}

	@Test
	public void urlListsUncommentedProjects() throws Exception {
		ListView lv = list(link(domain("1", "1", "5000", "王小明"), R.string.no_evaluation_item));
		assertEquals(Arrays.asList("1.门店活动 1|已下单|评论", "2.自定义活动|积分500|评论"), rows(lv));
	}

	@Test
	public void staffPagesClientsAndOpensAClientsApplications() throws Exception {
		final ListView lv = list(link(domain("3", "3", "8000", "张营销"), R.string.order_status));
		List<String> rows = rows(lv);
		// A full page of 20 rows adds a footer to load more.
		assertEquals(20, rows.size());
		assertEquals("王小明|广州市|天河区|6", rows.get(0));
		assertEquals("赵女士|珠海市|香洲区|2", rows.get(1));
		assertEquals(1, lv.getFooterViewsCount());
		// 点底部“更多”载入下一页，最后一页不足 20 条时去掉底部
		lv.performItemClick(lv.getAdapter().getView(20, null, lv), 20, 0);
		idleUntil(() -> lv.getFooterViewsCount() == 0);
		rows = rows(lv);
		// The second page held only 3 rows, fewer than 20, so the footer is removed and the total
		// is 23.
		assertEquals(23, rows.size());
		assertEquals("孔先生|深圳市|南山区|0", rows.get(22));
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		Intent i = shadowOf((Activity) lv.getContext()).getNextStartedActivity();
		// The id of the second client row is passed on to that client's applications list.
		assertEquals("4", i.getStringExtra("id"));
		ListView apps = list(i);
		assertEquals(Arrays.asList("1.亲子活动 2|积分200|评论", "2.培训课程 1|已下单|待审核"), rows(apps));
		// 看客户的申请时不弹出说明
		status(apps, 1);
		// When staff view a client's applications, no popup is shown at all.
		assertNull(shadowOf(app()).getLatestPopupWindow());
	}

	@Test
	public void clientWithoutApplicationsShowsNoDataAndCloses() throws Exception {
		ListView lv = list(link(domain("2", "2", "0", "李代理"), R.string.order_status));
		assertEquals(Arrays.asList("曹女士|佛山市|禅城区|1", "严先生|东莞市|南城区|0", "华女士|珠海市|香洲区|0"), rows(lv));
		// Three rows is less than a page, so no footer.
		assertEquals(0, lv.getFooterViewsCount());
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		final Activity a = start(shadowOf((Activity) lv.getContext()).getNextStartedActivity());
		// A client with no applications finishes the screen and shows the no-data toast.
		idleUntil(a::isFinishing);
		assertEquals(a.getString(R.string.tip_no_data), ShadowToast.getTextOfLatestToast());
	}
}
