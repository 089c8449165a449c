/*
 * Drives the news screen LatestInformation through Robolectric against the KidsMeServer started on
 * port 8090, from the home tile down to the detail screens. The test checks the top pager's dots,
 * then the paging of the bottom gallery, then what a tap opens. The helpers dot, tap and detail
 * are shared steps. detail takes the next started activity of the given screen, so it belongs
 * right after the tap that opened that screen.
 */
package com.lanvizo.kissme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.HomeActivity;
import com.lanvizo.kissme.activity.LatestInformation;
import com.lanvizo.kissme.activity.LatestInformationInfo;
import com.lanvizo.kissme.custom.FDViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsTest extends ServerTestBase {

	// 第 i 个圆点的背景
	static int dot(Activity a, int i) {
		View d = ((LinearLayout) a.findViewById(R.id.linearLayout1)).getChildAt(i).findViewById(R.id.dot);
		// getCreatedFromResId gives the drawable resource the background came from, which is how
		// dot_focused is told apart from dot_normal.
		return shadowOf(d.getBackground()).getCreatedFromResId();
	}

	// 点 Gallery 第 pos 项，等数量变为 count
	static void tap(final Gallery g, int pos, final int count) throws Exception {
		g.performItemClick(null, pos, pos);
		// The test waits here instead of asserting at once because the next page arrives on a
		// background request. idleUntil fails after about 10 s if the count never reaches count.
		idleUntil(() -> g.getAdapter().getCount() == count);
	}

	static LatestInformationInfo detail(Activity from, String title, int dots) {
		LatestInformationInfo d = SectionTest.next(from, LatestInformationInfo.class);
		assertEquals(title, SectionTest.text(d, R.id.title_tv));
		// The dot row has one child per big picture. The server's big_pic list holds two pictures
		// (_a and _b) for each item, so callers expect 2.
		assertEquals(dots, ((LinearLayout) d.findViewById(R.id.linearLayout1)).getChildCount());
		return d;
	}

	@Test
	public void newsPagerDotsGalleryMoreAndDetail() throws Exception {
		HomeActivity home = LaunchTest.launch();
		home.findViewById(R.id.latest_information_ll).performClick();
		final LatestInformation a = SectionTest.next(home, LatestInformation.class);
		assertEquals("最新资讯", SectionTest.text(a, R.id.title_tv));
		final Gallery g = (Gallery) a.findViewById(R.id.gallery);
		// The gallery has no adapter until the news reply has been handled, so this wait marks
		// that the reply arrived.
		idleUntil(() -> g.getAdapter() != null);
		// 顶部三张，圆点随页切换
		FDViewPager vp = (FDViewPager) a.findViewById(R.id.viewPager);
		// The server's top list is the first three of its twelve news items.
		assertEquals(3, vp.getAdapter().getCount());
		assertEquals(R.drawable.dot_focused, dot(a, 0));
		// Moving to page 2 must move the focus from dot 0 to dot 2.
		vp.setCurrentItem(2);
		assertEquals(R.drawable.dot_normal, dot(a, 0));
		assertEquals(R.drawable.dot_focused, dot(a, 2));
		// 底部一页5个加"更多"
		assertEquals(6, g.getAdapter().getCount());
		// Position 5 is the sixth cell, the "more" cell after a page of five items, and it shows
		// default_img_more_300_340.
		View more = g.getAdapter().getView(5, null, g).findViewById(R.id.imageView);
		assertEquals(R.drawable.default_img_more_300_340, shadowOf(((ImageView) more).getDrawable()).getCreatedFromResId());
		// Tapping "more" loads five more items: 5 + 5 items plus a new "more" cell gives 11.
		tap(g, 5, 11);
		// 最后一页只有2个：不再有"更多"
		tap(g, 10, 12);
		// Tapping position 10 loads the last page, which holds only items 11 and 12, so the count
		// is 10 + 2 = 12 with no "more" cell. Position 11 is then item 12, whose id is 100 + 12 =
		// 112.
		g.performItemClick(null, 11, 11);
		LatestInformationInfo d = detail(a, "KidsMe 资讯 12", 2);
		// The web view loads the content URL that the server builds from the kind news and the
		// item id 112.
		assertEquals("http://127.0.0.1:8090/kidsme/page/news/112", shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl());
		// 点顶部图片
		vp.getChildAt(0).performClick();
		// Each pager child carries its item index as a tag under the key R.drawable.ic_launcher.
		// Index i maps to the title "KidsMe 资讯 i+1".
		detail(a, "KidsMe 资讯 " + (1 + (Integer) vp.getChildAt(0).getTag(R.drawable.ic_launcher)), 2);
	}

	@Test
	public void dataPagerAsksForNextPageOnTheLastButOne() throws Exception {
		ArrayList<HashMap<String, Object>> data = new ArrayList<>(Arrays.asList(new HashMap<>(), new HashMap<>(), new HashMap<>()));
		AtomicInteger asked = new AtomicInteger();
		FDViewPager vp = new FDViewPager(app());
		vp.initFDViewPager(data, R.layout.item_viewpager_dot, new String[0], new int[0], "KidsMe", 300, R.drawable.default_img_640_390,
				null, true, 2, asked::set);
		vp.setCurrentItem(1);
		// asked::set stores the int the pager reports. After moving to position 1, the
		// last-but-one of three, the test waits until that value is 2.
		idleUntil(() -> asked.get() == 2);
	}

	@Test
	public void newProductTabHidesTopBarAndShowsNames() throws Exception {
		HomeActivity home = LaunchTest.launch();
		// The screen is built straight from the tab's intent, which carries the 最热新品 title and the
		// hot-product URL.
		LatestInformation a = Robolectric.buildActivity(LatestInformation.class,
				SectionTest.tab(SectionTest.section(home, R.id.new_product_launch_ll), "最热新品")).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.top).getVisibility());
		final Gallery g = (Gallery) a.findViewById(R.id.gallery);
		idleUntil(() -> g.getAdapter() != null);
		// Hot products are titled 热销童装 i, so gallery position 1 opens the detail for item 2.
		assertEquals("热销童装 1", SectionTest.text(a, R.id.name));
		g.performItemClick(null, 1, 1);
		detail(a, "热销童装 2", 2);
	}
}
