/*
 * Asks whether to update, then downloads the apk from apkUrl to a fixed external-storage path on a
 * plain thread and opens the package installer. The worker only writes the file and sends
 * messages. The main-looper handler is the only code that touches the progress bar and the dialog.
 * The cancel button sets a volatile flag that the read loop checks between chunks.
 */
package com.lanvizo.kissme.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.lanvizo.kidsme.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 询问是否更新，下载新版本的apk并安装
 */
public class UpdateManager {

	private Context context;

	private String apkUrl;

	private File apkFile = new File(Environment.getExternalStorageDirectory(), "KidsMe/kidsme.apk");

	private Dialog downloadDialog;

	private ProgressBar progressBar;

	// 取消下载
	private volatile boolean interceptFlag;

	// 1 更新进度，2 下载完成，3 下载失败
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// 1 only moves the bar; 2 and 3 both close the dialog, and only 2 opens the installer.
			if (msg.what == 1) {
				progressBar.setProgress(msg.arg1);
				return;
			}
			downloadDialog.dismiss();
			if (msg.what == 2) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				// NEW_TASK is required when context is not an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	};

	public UpdateManager(Context context, String apkUrl) {
		this.context = context;
		this.apkUrl = apkUrl;
	}

	public void checkUpdateInfo() {
		new AlertDialog.Builder(context).setTitle("软件版本更新").setMessage("发现新版本，是否下载更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog() {
		// Reset so a new download after a cancelled one is not stopped at once.
		interceptFlag = false;
		View view = LayoutInflater.from(context).inflate(R.layout.progress, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		// Not cancelable, so the cancel button is the only way out, and it also dismisses the
		// dialog.
		downloadDialog = new AlertDialog.Builder(context).setTitle("软件版本更新").setView(view).setCancelable(false)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						interceptFlag = true;
					}
				}).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					try {
						// -1 when the server sends no length, and progress then stays at 0.
						int length = conn.getContentLength();
						InputStream is = conn.getInputStream();
						apkFile.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(apkFile);
						try {
							byte[] buf = new byte[4096];
							int count = 0;
							int numread;
							// The flag is checked before each read, so a cancel stops within one
							// chunk and sends neither 2 nor 3.
							while (!interceptFlag && (numread = is.read(buf)) != -1) {
								fos.write(buf, 0, numread);
								count += numread;
								// Long math keeps count*100 from overflowing past about 21 MB;
								// e.g. 1,048,576 of 4,194,304 bytes gives 25.
								handler.obtainMessage(1, length > 0 ? (int) (count * 100L / length) : 0, 0).sendToTarget();
							}
						} finally {
							fos.close();
							is.close();
						}
					} finally {
						conn.disconnect();
					}
					if (!interceptFlag) {
						handler.sendEmptyMessage(2);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// 删除下载了一半的文件
					apkFile.delete();
					// 3 only closes the dialog; nothing else is shown.
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}
}
