/*
 * Robolectric tests of the Comment screen, reached by opening ApplyedItem and tapping a row's
 * comment button. They cover filling and reopening the feedback popup, a refused submission, and
 * adding photos by camera and gallery, then viewing and deleting them. They also cover staff
 * replying instead of commenting. Helpers find views by exact text, read the latest popup, wait
 * for a toast and send touches to the gallery. The Media provider answers media-store calls so the
 * camera's file output can be resolved.
 */
package com.lanvizo.kissme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.ApplyedItem;
import com.lanvizo.kissme.activity.Comment;
import com.lanvizo.kissme.custom.FDAlignLeftGallery;
import com.lanvizo.kissme.custom.MTextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentTest extends ServerTestBase {

	/** 已申请项目列表（id 为营销人员查看的客户）中点第 row 行的“评论” */
	private Comment open(int row, String id) throws Exception {
		// With id the list shows that client's applications as staff see them; without it, the
		// signed-in user's own.
		Intent i = new Intent(app(), ApplyedItem.class);
		if (id != null) {
			i.putExtra("id", id);
		}
		ApplyedItem list = Robolectric.buildActivity(ApplyedItem.class, i).setup().get();
		ListView lv = list.findViewById(R.id.listView);
		// More than row children must exist for getChildAt(row).
		idleUntil(() -> lv.getChildCount() > row);
		TextView third = lv.getChildAt(row).findViewById(R.id.third);
		assertEquals("评论", third.getText().toString());
		third.performClick();
		Comment c = Robolectric.buildActivity(Comment.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Returns only once the photo heading shows its text, so callers see a loaded screen.
		idleUntil(() -> "活动照片".equals(text(c, R.id.huodongtext)));
		return c;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString().trim();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString().trim();
	}

	/** 点文字为 s 的视图（或其可点的父视图） */
	private static void click(View root, String s) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText matches substrings, so only exact matches are kept; e.g. "回复" would
		// also match "查看回复".
		found.removeIf(f -> !s.equals(((TextView) f).getText().toString()));
		View v = found.get(0);
		// Climbs to the nearest clickable ancestor, since the label may sit inside a clickable
		// layout.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static View popup() {
		return shadowOf(app()).getLatestPopupWindow().getContentView();
	}

	private static void waitToast(String s) throws Exception {
		idleUntil(() -> s.equals(ShadowToast.getTextOfLatestToast()));
		// Cleared so a later waitToast cannot match this toast again.
		ShadowToast.reset();
	}

	private static View decor(Activity a) {
		return a.getWindow().getDecorView();
	}

	@Test
	public void clientCommentsAndSeesItSelectedNextTime() throws Exception {
		loginAs("1", "1", "5000", "王小明");
		Comment c = open(0, null);
		assertEquals("亲子活动 1评论", text(c, R.id.title_tv));
		assertEquals("1200", text(c, R.id.stock_amount_tv));
		assertEquals("3500", text(c, R.id.sell_amount_tv));
		assertEquals(View.VISIBLE, c.findViewById(R.id.ll_gallery_container).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.ll_reply_container).getVisibility());
		click(decor(c), "评价与建议");
		View p = popup();
		assertEquals("AB", text(p, R.id.first_satisfied_answer_tv));
		assertEquals("C", text(p, R.id.first_unsatisfied_answer_tv));
		assertEquals("孩子们玩得很开心", text(p, R.id.first_answer_et));
		View first = p.findViewById(R.id.ll_first_answer);
		// 第一项：不满意下加 F、D，去掉 A；第二项：满意下加 B
		p.findViewById(R.id.ll_unsatisfied1).performClick();
		first.findViewById(R.id.tv6).performClick();
		first.findViewById(R.id.tv4).performClick();
		first.findViewById(R.id.tv1).performClick();
		p.findViewById(R.id.ll_second_answer).findViewById(R.id.tv2).performClick();
		assertEquals("B", text(p, R.id.first_satisfied_answer_tv));
		assertEquals("CDF", text(p, R.id.first_unsatisfied_answer_tv));
		assertEquals("BD", text(p, R.id.second_satisfied_answer_tv));
		// Deselected A turns grey and selected D black, and the satisfied header greys once
		// unsatisfied is chosen.
		int grey = c.getResources().getColor(R.color.my_domain_text_color1);
		assertEquals(grey, ((TextView) first.findViewById(R.id.tv1)).getCurrentTextColor());
		assertEquals(0xff000000, ((TextView) first.findViewById(R.id.tv4)).getCurrentTextColor());
		assertEquals(grey, ((TextView) p.findViewById(R.id.satisfied_left)).getCurrentTextColor());
		((EditText) p.findViewById(R.id.first_answer_et)).setText("很好");
		((EditText) c.findViewById(R.id.stock_amount_tv)).setText("1500");
		p.findViewById(R.id.comment_sure_btn).performClick();
		waitToast("评论提交成功");

		// Reopening from the list shows the submission was stored: amount, letters, text and
		// MTextView selected flags all come back.
		c = open(0, null);
		assertEquals("1500", text(c, R.id.stock_amount_tv));
		click(decor(c), "评价与建议");
		p = popup();
		assertEquals("B", text(p, R.id.first_satisfied_answer_tv));
		assertEquals("CDF", text(p, R.id.first_unsatisfied_answer_tv));
		assertEquals("BD", text(p, R.id.second_satisfied_answer_tv));
		assertEquals("很好", text(p, R.id.first_answer_et));
		first = p.findViewById(R.id.ll_first_answer);
		assertTrue(((MTextView) first.findViewById(R.id.tv4)).selected);
		assertFalse(((MTextView) first.findViewById(R.id.tv1)).selected);
	}

	@Test
	public void commentRefusedByServerShowsFail() throws Exception {
		loginAs("1", "1", "5000", "王小明");
		Comment c = open(0, null);
		click(decor(c), "评价与建议");
		// 内容中的 @ 打乱了 “1,…@2,…” 格式，服务器回 -1
		((EditText) popup().findViewById(R.id.first_answer_et)).setText("请联系 wang@kidsme.cn");
		popup().findViewById(R.id.comment_sure_btn).performClick();
		waitToast("评论提交失败");
	}

	/** 上传弹出框中选 how，在 EXTRA_OUTPUT 写入 800x600 的 JPEG，返回 RESULT_OK */
	private static String pick(Comment c, String how, String action) throws Exception {
		c.findViewById(R.id.uploadphoto_iv).performClick();
		click(popup(), how);
		Intent req = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals(action, req.getAction());
		// Where the screen asked for the image; the test writes the file as a camera or picker
		// would.
		Uri out = req.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(c).receiveResult(req, Activity.RESULT_OK, null);
		waitToast("照片上传成功");
		return out.getPath();
	}

	/** 设备的媒体库：拍照时系统把 file:// 输出地址交给它扫描，这里交回同一文件的地址 */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void clientAddsPhotosViewsAndDeletesThem() throws Exception {
		// Registered under the media store authority so the screen's media-store calls reach
		// Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		loginAs("1", "1", "5000", "王小明");
		Comment c = open(0, null);
		FDAlignLeftGallery g = c.findViewById(R.id.gallery);
		// The gallery starts with two photos.
		assertEquals(2, g.getCount());
		String path = pick(c, "拍照", MediaStore.ACTION_IMAGE_CAPTURE);
		// 文件名取当前毫秒：让时钟走一秒
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pick(c, "从相册选择", Intent.ACTION_GET_CONTENT);
		// 相册不理 EXTRA_OUTPUT，只返回图片的 content 地址
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Third upload, from the gallery with no file output: the content uri is backed by an
		// in-memory JPEG registered on the shadow resolver.
		c.findViewById(R.id.uploadphoto_iv).performClick();
		click(popup(), "从相册选择");
		Intent req = shadowOf(c).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		shadowOf(c.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpg.toByteArray()));
		shadowOf(c).receiveResult(req, Activity.RESULT_OK, new Intent().setData(picked));
		waitToast("照片上传成功");
		// 2 existing photos plus 3 uploads.
		assertEquals(5, g.getCount());
		// 上传前按 2 的倍数缩小到 300 像素上下
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		// Only the width is checked: the 800-wide camera file is now 400, one halving.
		assertEquals(400, o.outWidth);
		// 点第三张：对话框中显示大图
		idleUntil(() -> g.getChildCount() > 2);
		View third = g.getChildAt(2);
		// An immediate down and up is a tap, which opens the large-image dialog.
		touch(g, third, MotionEvent.ACTION_DOWN);
		touch(g, third, MotionEvent.ACTION_UP);
		ImageView big = (ImageView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		idleUntil(() -> big.getDrawable() != null);
		// The dialog shows the uploaded image at its halved 400-pixel width.
		assertEquals(400, big.getDrawable().getIntrinsicWidth());
		// 长按删除
		touch(g, third, MotionEvent.ACTION_DOWN);
		// Holding one second between down and up makes a long press, which deletes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(g, third, MotionEvent.ACTION_UP);
		waitToast("照片已删除");
		assertEquals(4, g.getCount());
		c = open(0, null);
		// Reopening still shows 4, so the delete was stored.
		assertEquals(4, ((FDAlignLeftGallery) c.findViewById(R.id.gallery)).getCount());
	}

	private static void touch(View g, View child, int action) {
		// The child's centre in gallery coordinates, corrected for the gallery's horizontal
		// scroll.
		float x = child.getLeft() - g.getScrollX() + child.getWidth() / 2f, y = child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Each event takes the current uptime, so the gap between down and up is whatever the test
		// idled in between.
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void staffRepliesInsteadOfCommenting() throws Exception {
		loginAs("3", "3", "8000", "张营销");
		Comment c = open(0, "1");
		// Staff see the reply area and a read-only amount, with upload hidden here and the submit
		// button hidden in the feedback popup.
		assertEquals(View.VISIBLE, c.findViewById(R.id.ll_reply_container).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.uploadphoto_iv).getVisibility());
		assertFalse(c.findViewById(R.id.stock_amount_tv).isEnabled());
		click(decor(c), "评价与建议");
		assertEquals(View.GONE, popup().findViewById(R.id.comment_sure_btn).getVisibility());
		click(decor(c), "回复");
		EditText et = popup().findViewById(R.id.reply_et);
		// The reply box is prefilled with the existing reply.
		assertEquals("感谢反馈，下次活动会提前通知", et.getText().toString());
		et.setText("已安排回访");
		popup().findViewById(R.id.reply_sure_btn).performClick();
		waitToast("回复成功");
		// Exactly one row shows, so the new reply replaced the old one rather than being added.
		assertReplies(c, "张营销：已安排回访");

		// 重新打开：服务器上的回复已替换；还没回复过的项目，回复后列出
		c = open(0, "1");
		assertReplies(c, "张营销：已安排回访");
		// Row 2 has no reply yet, so replying creates its first.
		c = open(2, "1");
		click(decor(c), "回复");
		((EditText) popup().findViewById(R.id.reply_et)).setText("收到");
		popup().findViewById(R.id.reply_sure_btn).performClick();
		waitToast("回复成功");
		assertReplies(c, "张营销：收到");
	}

	/** 查看回复：列表各行为 “名字：内容” */
	private static void assertReplies(Comment c, String... rows) throws Exception {
		click(decor(c), "查看回复");
		ListView lv = popup().findViewById(R.id.list_view);
		// The row count must match exactly before any text is compared.
		idleUntil(() -> lv.getChildCount() == rows.length);
		for (int i = 0; i < rows.length; i++) {
			// name and comment are joined with no separator, so the name view holds the colon.
			assertEquals(rows[i], text(lv.getChildAt(i), R.id.name) + text(lv.getChildAt(i), R.id.comment));
		}
	}
}
