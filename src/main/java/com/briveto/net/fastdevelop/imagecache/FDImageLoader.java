/*
 * Loads images for views in three tiers: a shared LruCache of decoded bitmaps, then a copy in
 * external storage named by the MD5 of the url, then an HTTP download that is saved there.
 * displayImage runs on the caller's thread, shows the default image and hands work to a shared
 * pool of three threads. load decodes with power-of-two sampling, then adds an optional frame and
 * rounded corners. The result is cached and posted back to the main looper. Display settings
 * belong to each instance, while the cache, pool and handler are static and shared.
 */
package com.briveto.net.fastdevelop.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.briveto.net.fastdevelop.utils.FDBitmapUtil;
import com.briveto.net.fastdevelop.utils.FDMD5Util;
import com.lanvizo.kissme.custom.FDImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：内存缓存 → SD卡文件 → 网络下载
 */
public class FDImageLoader {
	// 所有加载器共用的内存缓存（最大内存的1/8）
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		// Sizes entries in bytes to match the byte limit; e.g. a 400x300 ARGB_8888 bitmap has 1600
		// row bytes, so it costs 480,000.
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	// 所有加载器共用的下载线程池
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	// 视图上记录url的tag键（不属于本应用资源包，不与R冲突）
	private static final int TAG_URL = 0x7e0f0001;

	private Context context;

	private int defaultImage;

	private String subDir = "";

	private int upperLimitPix;

	private boolean bitmapShow;

	/**
	 * Needs at least eight entries: even indices are widths and odd ones drawable ids, for left,
	 * top, right and bottom.
	 */
	private int[] frame;

	private int round;

	private FDImageLoader(Context context) {
		// Queued tasks reach drawFrame through this context, so they hold the application context
		// rather than an activity.
		this.context = context.getApplicationContext();
	}

	// 每次返回新的加载器，设置各归调用者
	public static FDImageLoader getInstance(Context context) {
		return new FDImageLoader(context);
	}

	// 下载完成前显示的图片
	public void setDefaultImage(int resId) {
		defaultImage = resId;
	}

	// 图片在SD卡中的目录
	public void setImageSubDirInSDCard(String subDir) {
		this.subDir = subDir;
	}

	// 图片宽高上限（像素），0表示不缩小
	public void setImageUpperLimitPix(int pix) {
		upperLimitPix = pix;
	}

	// true：设为ImageView的图片；false：设为视图背景（铺满）
	public void setBitmapShow(boolean bitmapShow) {
		this.bitmapShow = bitmapShow;
	}

	// 边框：左、上、右、下依次为宽度(px)和图片资源id，宽度>0时绘制
	public void setFrame(int[] frame) {
		this.frame = frame;
	}

	// 圆角半径（像素）
	public void setRound(int pixels) {
		round = pixels;
	}

	public void clearMemoryCache() {
		memoryCache.evictAll();
	}

	/**
	 * 显示图片，url可为网络地址或本地文件路径
	 */
	public void displayImage(final String url, final View view) {
		// Set before any early return, so a bitmap arriving later for an earlier url fails the
		// check in the posted runnable.
		view.setTag(TAG_URL, url);
		if (view instanceof FDImageView) {
			((FDImageView) view).url = url;
		}
		if (url == null || url.trim().length() == 0) {
			showResource(view, defaultImage);
			return;
		}
		// 按调用时的设置加载，与缓存键一致
		final int upperLimitPix = this.upperLimitPix, round = this.round;
		final int[] frame = this.frame;
		// Every setting that changes the output is in the key; e.g. "a.jpg|200|8|null" when no
		// frame is set, as Arrays.toString gives "null".
		final String key = url + "|" + upperLimitPix + "|" + round + "|" + Arrays.toString(frame);
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			showBitmap(view, cached);
			return;
		}
		// Shown at once so a reused view does not keep its previous image while loading.
		showResource(view, defaultImage);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url, upperLimitPix, frame, round);
				// On a read, download or decode failure nothing is cached and the default image
				// stays.
				if (bitmap == null) {
					return;
				}
				memoryCache.put(key, bitmap);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// 视图已换成别的url时不显示
						if (url.equals(view.getTag(TAG_URL))) {
							showBitmap(view, bitmap);
						}
					}
				});
			}
		});
	}

	private void showResource(View view, int resId) {
		if (bitmapShow && view instanceof ImageView) {
			((ImageView) view).setImageResource(resId);
		} else {
			view.setBackgroundResource(resId);
		}
	}

	private void showBitmap(View view, Bitmap bitmap) {
		if (bitmapShow && view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackgroundDrawable(FDBitmapUtil.bitmap2drawable(bitmap));
		}
	}

	// 线程池中执行：读文件或下载后保存，再解码、缩小、加边框和圆角
	private Bitmap load(String url, int upperLimitPix, int[] frame, int round) {
		byte[] data;
		try {
			// Urls starting with "http" (https too) go through the storage copy or a download;
			// anything else is read as a local path.
			if (url.startsWith("http")) {
				File file = new File(new File(Environment.getExternalStorageDirectory(), subDir), FDMD5Util.getMD5(url));
				if (file.exists()) {
					data = read(new FileInputStream(file));
				} else {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					try {
						data = read(conn.getInputStream());
					} finally {
						conn.disconnect();
					}
					// Runs only after the whole body is read; save handles its own errors, so the
					// image is still returned.
					save(file, data);
				}
			} else {
				data = read(new FileInputStream(url));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size until both sides fit; e.g. 800x600 with limit 300: 800/2=400 is
		// too big, 800/4=200 fits, so the decode is 200x150. A limit of 0 skips the loop.
		while (upperLimitPix > 0 && (options.outWidth / options.inSampleSize > upperLimitPix
				|| options.outHeight / options.inSampleSize > upperLimitPix)) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// The frame is drawn before rounding, so the rounded corners clip it too.
		if (bitmap != null && frame != null) {
			bitmap = drawFrame(bitmap, frame);
		}
		if (bitmap != null && round > 0) {
			bitmap = FDBitmapUtil.createRoundCornerBitmap(bitmap, round);
		}
		return bitmap;
	}

	// 沿四边绘制边框图片
	private Bitmap drawFrame(Bitmap source, int[] frame) {
		// A Canvas needs a mutable bitmap, and decodeByteArray returns an immutable one unless
		// asked otherwise.
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// Left covers columns 0 to frame[0], top rows 0 to frame[2], right the last frame[4]
		// columns, bottom the last frame[6] rows; corners get two strips.
		Rect[] sides = { new Rect(0, 0, frame[0], h), new Rect(0, 0, w, frame[2]),
				new Rect(w - frame[4], 0, w, h), new Rect(0, h - frame[6], w, h) };
		for (int i = 0; i < 4; i++) {
			if (frame[i * 2] > 0) {
				Drawable drawable = context.getResources().getDrawable(frame[i * 2 + 1]);
				drawable.setBounds(sides[i]);
				drawable.draw(canvas);
			}
		}
		return bitmap;
	}

	// 写入SD卡（先写临时文件再改名），失败不影响显示
	private static void save(File file, byte[] data) {
		// The thread id keeps two pool threads saving the same url in separate temp files; the
		// real name appears only after the write completes.
		File tmp = new File(file.getPath() + "." + Thread.currentThread().getId());
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			tmp.delete();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
