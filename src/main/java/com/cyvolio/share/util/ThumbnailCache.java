/*
 * Supplies icons for list rows. Task icons go through a map of soft references keyed by task id.
 * When t is 0, video tasks get a local screenshot decoded on a three-thread pool and posted back
 * through the Handler; other tasks get a fixed icon chosen by file type. Server screenshots are
 * downloaded, scaled, cropped and placed under the matte, shown if the view's tag still matches,
 * and saved as PNG in screenshotDir. loadImage shows a cached screenshot by gcid or asks VodClient
 * to fetch one.
 */
package com.cyvolio.share.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.cyvolio.share.R;
import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.cache.ShareFile;
import com.cyvolio.share.cache.ShareRecord;
import com.cyvolio.share.cache.VodClient;
import com.cyvolio.share.service.TaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailCache {

	public static final String screenshotDir = CommonUtils.getStorageRootPath() + "LXDOWNLOAD/xlshare/temp/screenshot/";

	private static ThumbnailCache instance;

	private Context context;

	// 固定3个线程的线程池
	private ExecutorService executor = Executors.newFixedThreadPool(3);

	// 缩略图缓存
	private Map<Integer, SoftReference<Drawable>> thumbnailCache = new ConcurrentHashMap<Integer, SoftReference<Drawable>>();
	// 主线程handler
	private Handler handler = new Handler();

	private Logger logger = new Logger(ThumbnailCache.class);

	// 蒙版四周的边距
	private int paddingX;
	private int paddingY;
	private int iconWidth;
	private int iconHeight;
	private Bitmap matteBitmap;

	/**
	 * On the first call, builds the instance from the application object and creates
	 * screenshotDir; the Handler field binds to the Looper of that calling thread.
	 */
	public static ThumbnailCache getInstance() {
		if (instance == null) {
			instance = new ThumbnailCache(XlShareApplication.instance);
			CommonUtils.createDirectory(screenshotDir);
		}
		return instance;
	}

	public void release() {
		// Only drops the static reference; the next getInstance builds a new instance with its own
		// thread pool.
		instance = null;
	}

	private ThumbnailCache(Context context) {
		this.context = context;
		BitmapDrawable tempDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.local_icon_matte);
		iconWidth = tempDrawable.getIntrinsicWidth();
		iconHeight = tempDrawable.getIntrinsicHeight();
		// dw dh 为蒙版尺寸的一定比例
		paddingX = (int) (iconWidth * 0.081967235F / 2.0F);
		paddingY = (int) (iconHeight * 0.106382966F / 2.0F);
		logger.log("realwidth=" + iconWidth + ",realheight=" + iconHeight + ",dw=" + paddingX + ",dh=" + paddingY);
		// The matte bitmap is drawn over every thumbnail and sets its final size.
		matteBitmap = tempDrawable.getBitmap();
	}

	/**
	 * 显示分享文件的截图
	 */
	public void loadImage(ShareFile sr, ImageView iv) {
		// 从文件中加载缓存
		if (!sr.selected) {
			String path = screenshotDir + sr.gcid;
			if (new File(path).exists()) {
				// 从SD卡加载
				if (iv.getTag().equals(sr.gcid)) {
					Bitmap cb = BitmapFactory.decodeFile(path);
					// Skips a failed decode and any image 5 pixels wide or less.
					if (cb != null && !cb.isRecycled() && cb.getWidth() > 5)
						iv.setImageBitmap(cb);
				}
			} else {
				if (sr.hidden) {
					// Hidden records are requested by remark and error code instead of by gcid.
					String errorCode = Integer.toString(sr.errorCode);
					VodClient.getInstance().loadScreenshotsAsync(true, sr.remark, new String[] { errorCode }, iv);
				} else {
					VodClient.getInstance().loadScreenshotsAsync(false, null, new String[] { sr.gcid }, iv);
				}
			}
		}

	}

	/***
	 * 显示任务图标
	 */
	public void showTaskIcon(final TaskInfo info, final ImageView view, int t) {
		// 从内存缓存取图片
		int cid = 0;
		if (t == 0) {
			// Offsetting by 10000 keeps the two modes apart in the cache: task 7 with t 0 uses key
			// 10007, and any other t uses 7.
			cid = info.mTaskId + 10000;
		} else
			cid = info.mTaskId;

		if (thumbnailCache.containsKey(cid)) {
			final SoftReference<Drawable> reference = thumbnailCache.get(cid);
			// The soft reference may have been cleared; the icon is then built again below.
			if (reference != null && reference.get() != null) {
				view.setImageDrawable(reference.get());
				return;
			}
		}

		// 视频从本地截图异步加载
		if (t == 0 && FileTypeUtil.isVideoFile(info.mFileName)) {
			// A placeholder shows at once while the screenshot loads on the pool.
			view.setImageDrawable((BitmapDrawable) context.getResources().getDrawable(R.drawable.local_icon_movie_default));
			final int pos = cid;
			executor.submit(new Runnable() {
				BitmapDrawable bitmapDrawable = null;

				public void run() {
					bitmapDrawable = (BitmapDrawable) loadTaskIconDrawable(info);
					logger.log("bitmapDrawable=" + bitmapDrawable);
					// With no screenshot, nothing is cached and the placeholder stays, so the next
					// call tries again.
					if (bitmapDrawable != null) {
						thumbnailCache.put(pos, new SoftReference<Drawable>(bitmapDrawable));
						// 在主线程中更新UI
						handler.post(new Runnable() {
							public void run() {
								view.setImageDrawable(bitmapDrawable);
							}
						});
					}
				}
			});
		} else {
			// 设置为默认值
			Drawable defaultDrawable = null;
			// The first matching type wins; names that match none get the generic file icon.
			if (FileTypeUtil.isVideoFile(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_movie);
			else if (FileTypeUtil.isAudioFile(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_music);
			else if (FileTypeUtil.isApkFile(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_apk);
			else if (FileTypeUtil.isImageFile(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_pic);
			else if (FileTypeUtil.isArchiveFile(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_rar);
			else if (FileTypeUtil.isDoc(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_doc);
			else if (FileTypeUtil.isPdfFile(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_pdf);
			else if (FileTypeUtil.isTextFile(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_txt);
			else if (FileTypeUtil.isPpt(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_ppt);
			else if (FileTypeUtil.isXls(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_xls);
			else if (FileTypeUtil.isTorrentFile(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_bt);
			else if (FileTypeUtil.isEd2kUrl(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_emule);
			else if (FileTypeUtil.isMagnetUrl(info.mFileName))
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_magicnet);
			else
				defaultDrawable = context.getResources().getDrawable(R.drawable.local_icon_file);
			view.setImageDrawable(defaultDrawable);

			// 缓存到内存
			thumbnailCache.put(cid, new SoftReference<Drawable>(defaultDrawable));
		}
	}

	/**
	 * 
	 * @param status
	 * @param records
	 * @param iv
	 * @return 1，从缓存加载 2，从网络读取失败 0，从网络读取成功 3，从网络读取成功，但是写缓存失败；
	 *         status不为0或records为空时返回status
	 */
	public int loadTaskThumbnail(int status, List<ShareRecord> records, ImageView iv) {
		int result = 1;
		// 如果服务器返回图片错误，直接不再继续
		if (status != 0 || records == null || records.size() == 0)
			return status;
		final ShareRecord record = records.get(0);
		final String title = record.title;
		String addr = record.hash;
		final File file = new File(screenshotDir + title);
		// Canonical paths reject titles that resolve outside screenshotDir, such as "../x", and
		// report them like a download failure.
		if (!isInScreenshotDir(file)) {
			return 2;
		}
		// Already on disk: returns 1 without loading anything into the view.
		if (file.exists()) {
			// 图片已缓存
			return 1;
		}

		boolean created = false;
		try {
			InputStream is = new URL(addr).openStream();
			Bitmap sourceBitmap;
			try {
				// If decoding yields null, the scaling below throws and the catch returns 2.
				sourceBitmap = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
			Bitmap displayBitmap = null;
			// Scales to the matte size, crops the padding from each edge, then draws the crop at
			// the padding offset under the matte.
			Bitmap formatBitmap = Bitmap.createScaledBitmap(sourceBitmap, iconWidth, iconHeight, true);
			displayBitmap = Bitmap.createBitmap(formatBitmap, paddingX, paddingY, iconWidth - paddingX * 2, iconHeight - paddingY * 2);
			final Bitmap ovleridBitmap = overlayBitmap(displayBitmap, matteBitmap, paddingX, paddingY);
			handler.post(new Runnable() {
				public void run() {
					// Posted through the handler so the view is updated on the handler's thread,
					// and only while its tag still names this title.
					if (iv.getTag().equals(title) && ovleridBitmap != null && !ovleridBitmap.isRecycled() && ovleridBitmap.getWidth() > 5) {
						iv.setImageBitmap(ovleridBitmap);
					}
				}
			});
			// Records whether this call created the file, so the catch deletes only a file it
			// made.
			created = file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			boolean isSuccess = ovleridBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			if (isSuccess)
				result = 0;
			else
				result = 3;
			// Android may return the input bitmap itself when no scaling or cropping is needed, so
			// an intermediate is recycled only when a new object replaced it; the final bitmap is
			// kept for the view.
			if (formatBitmap != sourceBitmap)
				sourceBitmap.recycle();
			if (displayBitmap != formatBitmap)
				formatBitmap.recycle();
			if (ovleridBitmap != displayBitmap)
				displayBitmap.recycle();
			fos.close();
			// A failed PNG write is removed so a later call does not take it for a cached image.
			if (result != 0)
				file.delete();
		} catch (Exception e) {
			if (created)
				file.delete();
			result = 2;
		}
		return result;

	}

	private Drawable loadTaskIconDrawable(TaskInfo temp) {
		BitmapDrawable result = null;
		String path = temp.gcid;
		logger.log("getTaskIconDrawble path=" + path + ",temp.cid=" + temp.cid);
		// A non-empty o_gcid takes precedence over gcid as the screenshot name.
		if (temp.o_gcid != null && !"".equals(temp.o_gcid)) {
			path = temp.o_gcid;
		}
		// decodeFile yields null for a missing or unreadable file, and the method then returns
		// null.
		Bitmap sourceBitmap = BitmapFactory.decodeFile(AppConfig.localScreenshotDir + path + ".jpg");
		if (sourceBitmap != null) {
			Bitmap displayBitmap = null;
			Bitmap formatBitmap = Bitmap.createScaledBitmap(sourceBitmap, iconWidth, iconHeight, true);
			displayBitmap = Bitmap.createBitmap(formatBitmap, paddingX, paddingY, iconWidth - paddingX * 2, iconHeight  - paddingY * 2);
			Bitmap bitmap = overlayBitmap(displayBitmap, matteBitmap, paddingX, paddingY);
			result = new BitmapDrawable(context.getResources(), bitmap);
			logger.log("getTaskIconDrawble result=" + result);
			try {
				formatBitmap.recycle();
			} catch (Exception e) {
				// An exception while recycling makes the method return null instead of the
				// drawable.
				return null;
			}
		}
		logger.log("getTaskIconDrawble result1=" + result);
		return result;
	}

	private static boolean isInScreenshotDir(File file) {
		try {
			String base = new File(screenshotDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Requiring the separator after the base rejects the directory itself and siblings
			// such as "screenshot2"; an IOException also gives false.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private Bitmap overlayBitmap(Bitmap src, Bitmap watermark, int dx, int dy) {
		// The output has the matte's size; the source is drawn first at (dx, dy) and the matte on
		// top, so the matte's opaque parts cover it.
		Bitmap bitmap = Bitmap.createBitmap(watermark.getWidth(), watermark.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bitmap);
		cv.drawBitmap(src, dx, dy, null);
		cv.drawBitmap(watermark, 0, 0, null);
		return bitmap;
	}
}
