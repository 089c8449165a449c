/*
 * Runs the home screen's update check against a server that reports version 2, above the app's
 * versionCode 1, then against version 1 and against a socket that never answers. The first test
 * follows the ask dialog, the download dialog with its progress bar and the install intent. The
 * others check that nothing is asked and that a silent server does not hold up the home screen.
 */
package com.lanvizo.kissme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.lanvizo.kidsme.R;
import com.lanvizo.kissme.activity.HomeActivity;

import java.io.File;
import java.net.ServerSocket;

import kidsme.server.KidsMeServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends ServerTestBase {

	//服务器版本高于应用的 versionCode（1）
	@Override
	protected int serverVersion() {
		return 2;
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		final HomeActivity home = LaunchTest.launch();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("发现新版本，是否下载更新？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling once lets the download dialog replace the ask dialog before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar bar = (ProgressBar) download.findViewById(R.id.progress);
		// 下载完成后启动安装
		idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent install = shadowOf(home).getNextStartedActivity();
		// The apk must land under external storage at KidsMe/kidsme.apk. The server sends a small
		// zip, so a length above 0 shows that bytes were written.
		File apk = new File(Environment.getExternalStorageDirectory(), "KidsMe/kidsme.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(apk.length() > 0);
		assertEquals(100, bar.getProgress());
		assertFalse(download.isShowing());
	}

	@Test
	public void sameVersionAsksNothing() throws Exception {
		server.stop();
		// The server is restarted with version 1 because this class overrides serverVersion to 2.
		server = KidsMeServer.start(8090, 1);
		HomeActivity home = LaunchTest.launch();
		// 版本与轮播图同时请求：轮播图到了，再等版本回复
		idleUntil(() -> HomeTest.dots(home) == 3);
		// Nothing marks that the version reply was handled. After the three banner dots appear,
		// the test sleeps 300 ms and idles again before checking that no dialog was shown.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverThatDoesNotAnswerDoesNotHoldHomeScreen() throws Exception {
		server.stop();
		// 接受连接但不应答
		try (ServerSocket silent = new ServerSocket(8090)) {
			long start = System.nanoTime();
			HomeActivity home = LaunchTest.launch();
			// Launching must take less than 5 s even though no reply ever comes, and the pager
			// must be shown.
			assertTrue(System.nanoTime() - start < 5_000_000_000L);
			assertTrue(home.findViewById(R.id.viewPager).isShown());
		}
	}
}
