/*
 * Reads, writes, finds and deletes files in the app's external cache folders under
 * Constant.cloudBaseDirAlt, in the APK assets and in internal storage, and turns image files into
 * Bitmaps or Drawables. Image loaders first look in the shared BitmapCache under a key. On a miss
 * they resolve a file through findImageFile's name fallbacks, decode it with an inSampleSize
 * chosen from the file's byte length, and store the result under the same key. Text readers feed
 * the JSON helpers, which pull data[0].children from cached hierarchy files. Most writers open
 * files directly without creating folders, so the folders from createAppDirectories need to exist
 * first.
 */
package com.garrevan.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.http.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageStorageUtils {

	private static final String TAG = "i";

	/**
	 * The checks run in order: storage mounted, then write permission, then the base folder, then
	 * the alternate cache folder. Any failure logs and returns false. mkdir creates only the last
	 * path element, so each parent must already exist.
	 */
	public static boolean createAppDirectories() {
		if (!isExternalStorageMounted()) {
			LogUtils.logError(TAG, "sdcard not exist!!");
			return false;
		}
		if (!PermissionUtil.hasPermission(AppContext.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			LogUtils.logError(TAG, "sdcard has no WRITE_EXTERNAL_STORAGE permission!");
			return false;
		}
		LogUtils.logError(TAG, "app base path:" + Constant.cloudBaseDir);
		File baseDir = new File(Constant.cloudBaseDir);
		if (!baseDir.isDirectory() && !baseDir.mkdir()) {
			LogUtils.logError(TAG, "create app base folder failed!");
			return false;
		} else {
			LogUtils.logError(TAG, "app base folder exists...");
		}

		File cloudDir = new File(Constant.cloudBaseDirAlt);
		if (!cloudDir.isDirectory() && !cloudDir.mkdir()) {
			LogUtils.logError(TAG, "create software folder failed!" + Constant.cloudBaseDirAlt);
			return false;
		}
		return true;
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The cache is read under the bare asset file name. A name without a dot gets ".png" appended
	 * before the asset is opened.
	 */
	public static Bitmap loadAssetBitmap(String assetDir, String assetFile) {
		Bitmap bitmap = BitmapCache.getInstance().get2(assetFile);
		if (bitmap == null) {
			try {
				if (!assetFile.contains(".")) {
					assetFile += ".png";
				}
				InputStream is = openAssetStream(assetDir, assetFile);
				// The byte length comes from a filesystem File built from the same names.
				// File.length() gives 0 when no such file exists, which selects sample size 1.
				BitmapFactory.Options ops = createSampleOptionsByLength((new File(assetDir + "/" + assetFile)).length());
				bitmap = BitmapFactory.decodeStream(is, null, ops);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * An empty or null assetDir opens assetFile at the assets root. Otherwise the two parts are
	 * joined with the platform separator.
	 */
	public static InputStream openAssetStream(String assetDir, String assetFile) throws IOException {
		String name;
		if (!TextUtils.isEmpty(assetDir)) {
			name = assetDir + File.separator + assetFile;
		} else {
			name = assetFile;
		}
		AssetManager assetManager = AppContext.context.getResources().getAssets();
		InputStream is = assetManager.open(name);
		return is;
	}

	public static Drawable loadAssetDrawable(String assetDir, String assetFile) {
		Bitmap bitmap = loadAssetBitmap(assetDir, assetFile);
		if (bitmap != null) {
			return new BitmapDrawable(AppContext.context.getResources(), bitmap);
		}
		return null;
	}

	/**
	 * 优先查找原文件，若找不到则去掉后缀.&quot;数字&quot;的形式再次寻找.
	 */
	public static File findImageFile(String subdir, String filename) {
		// Three candidates are tried in order: the exact name, the name returned by
		// CommonUtils.stripImageSuffix, then the original name with ".png" appended. The last is
		// skipped when the name already contains ".png". Only a file that exists is returned;
		// otherwise the result is null.
		if (!isExternalStorageMounted()) {
			return null;
		}
		String path = Constant.cloudBaseDirAlt;
		if (subdir != null) {
			path += File.separator + subdir;
		}
		File file = new File(path, filename);
		if (!file.exists()) {
			String fn1 = CommonUtils.stripImageSuffix(filename);
			file = new File(path, fn1);
			if (!file.exists()) {
				// 再尝试在原文件名后补上.png后缀
				if (!filename.contains(".png")) {
					filename = filename + ".png";
					file = new File(path, filename);
				}
			}
		}
		if (file.exists()) {
			return file;
		}
		return null;
	}

	public static Bitmap getProductBitmap(String filename) {
		if (filename == null) {
			return null;
		}

		// The cache key is the file name alone, so the same name under a different folder shares
		// one cache entry here.
		Bitmap bitmap = BitmapCache.getInstance().get2(filename);
		if (bitmap == null) {
			// Images are resolved under products/images inside the cache folder.
			File file = findImageFile("products" + File.separator + "images", filename);
			if (file == null) {
				return null;
			}
			bitmap = decodeBitmapFile(file);
			if (bitmap != null) {
				BitmapCache.getInstance().put(bitmap, filename);
			}
		}
		return bitmap;
	}

	public static Drawable loadImageDrawable(String subdir, String filename) {
		return toDrawable(loadImageBitmap(subdir, filename));
	}

	public static Bitmap loadImageBitmap(String subdir, String filename) {
		if (filename == null) {
			return null;
		}
		// The key joins subdir and filename with no separator, so "a"+"bc" and "ab"+"c" give the
		// same key.
		String key;
		if (subdir != null) {
			key = subdir + filename;
		} else {
			key = filename;
		}
		Bitmap bitmap = BitmapCache.getInstance().get2(key);
		if (bitmap == null) {
			File file = findImageFile(subdir, filename);
			if (file == null) {
				return null;
			}
			bitmap = decodeBitmapFile(file);
			if (bitmap != null) {
				BitmapCache.getInstance().put(bitmap, key);
			}
		}
		return bitmap;
	}

	/**
	 * 读取内置存储中某个文件中的内容
	 */
	public static String readTextFile(String fileName) {
		// Returns "" rather than null when the internal file cannot be opened or read.
		String str = "";

		try {
			FileInputStream in = AppContext.context.openFileInput(fileName);

			// The whole file is read in one read() call into a buffer sized by available().
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			str = new String(buffer, "UTF-8");

			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}

	/**
	 * 判断图片文件是否存在.
	 */
	public static boolean imageFileExists(String fn) {
		// Unlike findImageFile, the third try appends ".png" to the stripped name, not to the
		// original name.
		File file = new File(Constant.cloudBaseDirAlt, fn);
		if (file.exists()) {
			return true;
		}
		String fn1 = CommonUtils.stripImageSuffix(fn);
		file = new File(Constant.cloudBaseDirAlt, fn1);
		if (file.exists()) {
			return true;
		}
		if (!fn.contains(".png")) {
			fn = fn1 + ".png";
			file = new File(Constant.cloudBaseDirAlt, fn);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 打开缓存目录中的文件
	 *
	 * @throws FileNotFoundException
	 */
	public static FileInputStream openImageStream(String subdir, String filename) throws FileNotFoundException {
		// Existence is checked with isCachedFileExists, which also accepts the stripped or ".png"
		// variants. The stream then opens the exact subdir/filename, so a FileNotFoundException
		// can still propagate.
		if (!isExternalStorageMounted()) {
			return null;
		}
		// 确认外置存储中存在该资源文件
		if (!isCachedFileExists(subdir, filename)) {
			// 若外置存储中没有，返回
			return null;
		}

		// 若外置存储中有资源文件，载入
		FileInputStream fis = new FileInputStream(Constant.cloudBaseDirAlt + File.separator + subdir + File.separator + filename);
		return fis;
	}

	/**
	 * 读取缓存目录中某个文件中的内容
	 */
	public static String readCachedText(String subdir, String filename) {
		// Returns null when storage is unmounted or the file is absent, and "" when opening or
		// reading throws.
		String str = "";
		if (!isExternalStorageMounted()) {
			return null;
		}
		// 确认外置存储中存在该资源文件
		if (!isCachedFileExists(subdir, filename)) {
			// 若外置存储中没有，返回
			return null;
		}

		// 若外置存储中有资源文件，载入
		try {
			// A null subdir reads the file straight from the cache root.
			FileInputStream in = new FileInputStream(
					Constant.cloudBaseDirAlt + File.separator + (subdir == null ? "" : (subdir + File.separator)) + filename);
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			str = new String(buffer, "UTF-8");

			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}

	public static boolean isCachedFileExists(String subdir, String filename) {
		if (filename == null) {
			return false;
		}
		String path = Constant.cloudBaseDirAlt;
		if (subdir != null) {
			path += File.separator + subdir;
		}
		File file = new File(path, filename);
		if (file.exists()) {
			return true;
		}
		// The stripped-name and ".png" tries build their path from subdir directly, not from the
		// path computed above.
		String fn1 = CommonUtils.stripImageSuffix(filename);
		file = new File(Constant.cloudBaseDirAlt + File.separator + subdir, fn1);
		if (file.exists()) {
			return true;
		}
		if (!filename.contains(".png")) {
			filename = fn1 + ".png";
			file = new File(Constant.cloudBaseDirAlt + File.separator + subdir, filename);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将文本写入缓存目录中的文件
	 */
	public static void writeTextFile(String subDir, String filename, String text) throws IOException {
		// The folder must exist; FileOutputStream truncates an existing file.
		FileOutputStream out = new FileOutputStream(new File(Constant.cloudBaseDirAlt + File.separator + subDir + File.separator + filename));
		out.write(text.getBytes());
		out.close();
	}

	public static String getFileName(String sourceUrl) {
		if (sourceUrl == null || sourceUrl.length() == 0) {
			return null;
		}
		// Keeps everything after the last slash. For example, "a/b/c.png" gives "c.png", and a
		// string with no slash is returned whole.
		String result = sourceUrl.substring(sourceUrl.lastIndexOf("/") + 1);
		return result;
	}

	public static Drawable getCachedDrawable(String filename) {
		Bitmap bitmap = getProductBitmap(filename);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(AppContext.context.getResources(), bitmap);
	}

	public static void deleteFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		file.delete();
	}

	public static void writeStreamToFile(String path, InputStream in) throws IOException {
		FileOutputStream fos = new FileOutputStream(new File(path));
		byte[] buf = new byte[1024];
		int bytesRead = 0;
		// Copying stops when read returns 0 or -1.
		bytesRead = in.read(buf);
		while (bytesRead > 0) {
			fos.write(buf, 0, bytesRead);
			bytesRead = in.read(buf);
		}
		fos.close();
	}

	public static JSONArray readCachedJsonArray(String subdir, String filename) {
		String jsonContent = readCachedText(subdir, filename);
		if (jsonContent != null) {
			JSONArray results;
			try {
				JSONObject json = new JSONObject(jsonContent);
				// Expects the layout {"data":[{"children":[...]}]}. Malformed or differently
				// shaped JSON yields an empty array, while a missing file yields null.
				results = json.getJSONArray("data").getJSONObject(0).getJSONArray("children");
			} catch (JSONException e) {
				LogUtils.logWarn(TAG, e.getMessage());
				LogUtils.logWarn(TAG, "sd卡中的缓存的设备层级数据有误.");
				results = new JSONArray();
			}
			return results;
		}
		return null;
	}

	/**
	 * Creates only one level, and any exception is ignored.
	 */
	public static void ensureDirectory(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.mkdir();
			}
		} catch (Exception e) {
			// pass
		}
	}

	/**
	 * Empties the folder first, because File.delete() fails on a non-empty directory, and then
	 * deletes the path itself, which may also be a plain file.
	 */
	public static void deleteRecursively(String path) {
		try {
			clearDirectory(path);
			File file = new File(path);
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Bitmap loadCachedBitmap(String subdir, String filename) {
		if (filename == null) {
			return null;
		}
		// Shares the filename-only key with getProductBitmap, not the subdir+filename key of
		// loadImageBitmap.
		String key = filename;
		Bitmap bitmap = BitmapCache.getInstance().get2(key);
		if (bitmap == null) {
			File file = findImageFile(subdir, filename);
			if (file == null) {
				return null;
			}
			bitmap = decodeBitmapFile(file);
			if (bitmap != null) {
				BitmapCache.getInstance().put(bitmap, key);
			}
		}
		return bitmap;
	}

	public static void removeCachedFile(String subdir, String filename) {
		// Removes the entry under the stripped name, recursively when it is a folder.
		String fn1 = CommonUtils.stripImageSuffix(filename);
		File file = new File(Constant.cloudBaseDirAlt + File.separator + subdir, fn1);
		if (file.exists()) {
			deleteRecursively(Constant.cloudBaseDirAlt + File.separator + subdir + File.separator + fn1);
		}
	}

	public static Drawable loadCachedDrawable(String subdir, String filename) {
		Bitmap bitmap = loadCachedBitmap(subdir, filename);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(AppContext.context.getResources(), bitmap);
	}

	/**
	 * 读取asset目录下文件。
	 *
	 * @return content
	 */
	public static String readAssetText(Context context, String assetPath, String charset) {
		String result = null;
		try {
			// Reads the whole asset in one call sized by available(). Any failure is printed and
			// null is returned.
			InputStream is = context.getAssets().open(assetPath);
			int size = is.available();
			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer, 0, size);
			// Convert the buffer into a string.
			result = new String(buffer, charset);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static JSONArray readProductsJson(String filename) {
		// Same parsing as readCachedJsonArray, fixed to the "products" subfolder.
		String jsonContent = readCachedText("products", filename);
		if (jsonContent != null) {
			JSONArray results;
			try {
				JSONObject json = new JSONObject(jsonContent);
				results = json.getJSONArray("data").getJSONObject(0).getJSONArray("children");
			} catch (JSONException e) {
				LogUtils.logWarn(TAG, e.getMessage());
				LogUtils.logWarn(TAG, "sd卡中的缓存的设备层级数据有误.");
				results = new JSONArray();
			}
			return results;
		}
		return null;
	}

	/**
	 * 递归删除指定文件夹下所有文件
	 */
	public static boolean clearDirectory(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		if (!file.isDirectory()) {
			return false;
		}
		String[] tempList = file.list();
		File temp;
		// Becomes true only when at least one subdirectory was removed. A folder holding only
		// plain files still returns false after they are deleted.
		boolean result = false;
		for (int i = 0; i < tempList.length; i++) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// 先删除文件夹里面的文件
				clearDirectory(path + "/" + tempList[i]);
				// 再删除空文件夹
				deleteRecursively(path + "/" + tempList[i]);
				result = true;
			}
		}
		return result;
	}

	public static void saveStreamWithProgress(long total, InputStream inputStream, HttpRequest request) throws IOException {
		String path;
		String prefix = Constant.cloudBaseDirAlt + File.separator;
		// With no content the file goes straight into the cache root. Otherwise content names a
		// subfolder, created with all parents, and data names the file.
		if (request.getContent() == null) {
			path = prefix + request.getData();
		} else {
			File dir = new File(prefix + request.getContent());
			if (!dir.isDirectory()) {
				if (!dir.mkdirs()) {
					LogUtils.logError(TAG, "Create folder failed!" + request.getContent());
					return;
				}
			}
			path = prefix + request.getContent() + File.separator + request.getData();
		}
		FileOutputStream os = new FileOutputStream(new File(path));
		byte[] buffer = new byte[512];
		int len;
		long downloaded = 0;
		int lastProgress = 0;
		// An unknown length (-1) is replaced by 10000 bytes, so the percentage can pass 100. For
		// example, 20000 bytes report about 200.
		if (total == -1) {
			total = 10000;
		}
		while ((len = inputStream.read(buffer)) != -1) {
			downloaded += len;
			int percent = (int) ((downloaded / (float) total) * 100);
			// Progress is reported only after rising more than 5 points. With total 1000, the
			// first 512-byte read gives 51 and is reported; the next full read gives 100 and is
			// reported.
			if ((percent - lastProgress) > 5) {
				lastProgress = percent;
				request.onProgress(lastProgress);
			}
			os.write(buffer, 0, len);
		}
		os.close();
	}

	public static void downloadImageToExternal(Context context, String fileUrl) {
		if (fileUrl == null) {
			return;
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 首先判断sd卡是否挂在且可用
			return;
		}

		// 路径
		File path = Environment.getExternalStorageDirectory();// 获得存储卡路径
		// The file is saved at the external storage root, named after the last URL segment.
		File file = new File(path.toString(), getFileName(fileUrl));

		InputStream is = null;
		FileOutputStream os = null;
		try {
			// The output file is created before the URL is opened, so a failed connection leaves
			// an empty file behind.
			os = new FileOutputStream(file);
			URL u = new URL(fileUrl);
			is = u.openStream();
			int ch;
			while ((ch = is.read()) != -1) {
				os.write(ch);
			}

		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 写入内建空间.
	 *
	 * @throws IOException
	 */
	public static void writeInternalFile(String name, InputStream content) throws IOException {
		// MODE_PRIVATE replaces any existing file of that name. Content is copied one byte at a
		// time until -1.
		FileOutputStream out = AppContext.context.openFileOutput(name, Context.MODE_PRIVATE);
		int ch;
		while ((ch = content.read()) != -1) {
			out.write(ch);
		}
		out.close();
	}

	public static void deleteCachedFile(String subdir, String filename) {
		String path = Constant.cloudBaseDirAlt;
		// An empty or null subdir targets the cache root.
		if (!TextUtils.isEmpty(subdir)) {
			path += File.separator + subdir;
		}
		File file = new File(path, filename);
		if (file.exists()) {
			file.delete();
		}
	}

	public static void renameCachedFile(String subDir, String oldFile, String newFile) {
		File file = new File(Constant.cloudBaseDirAlt + File.separator + subDir, oldFile);
		if (file.exists()) {
			// deleteRecursively then runs on the old name. After a successful rename nothing is
			// there; if renameTo returned false, the old entry is deleted.
			file.renameTo(new File(Constant.cloudBaseDirAlt + File.separator + subDir, newFile));
			deleteRecursively(Constant.cloudBaseDirAlt + File.separator + subDir + File.separator + oldFile);
		}
	}

	/**
	 * 从给定的真实文件中读取图片.
	 */
	public static Bitmap decodeBitmapFile(File file) {
		Bitmap bitmap = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// Sample size comes from createSampleOptionsByLength. Failures are logged and yield
			// null.
			bitmap = BitmapFactory.decodeFileDescriptor(in.getFD(), null, createSampleOptionsByLength(file.length()));
		} catch (FileNotFoundException e) {
			LogUtils.logError(TAG, "文件未找到：" + e.getMessage());
		} catch (IOException e) {
			LogUtils.logError(TAG, "读取文件异常：" + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * 外置存储指定目录下是否有指定的文件.
	 */
	public static boolean externalFileExists(String url) {
		// 路径
		File path = Environment.getExternalStorageDirectory();// 获得存储卡路径
		// Looks at the external storage root, the same place downloadImageToExternal writes, and
		// accepts only a regular file.
		File file = new File(path.toString(), getFileName(url));// 获得sd卡上面的指定的文件
		if (file.exists() && !file.isDirectory()) {
			return true;
		}
		return false;
	}

	public static Drawable toDrawable(Bitmap bm) {
		return new BitmapDrawable(AppContext.context.getResources(), bm);
	}

	/**
	 * 指定大小读取图片.
	 */
	public static Bitmap loadScaledBitmap(String subDir, String filename, boolean large) {
		if (filename == null) {
			return null;
		}
		File file = findImageFile(subDir, filename);
		if (file == null) {
			return null;
		}
		// With large set, createSampleOptions returns null for files up to 800 KB, so those decode
		// at full size. Otherwise the finer length table applies.
		Bitmap bitmap = decodeFileWithOptions(file, large ? createSampleOptions(file.length()) : createSampleOptionsByLength(file.length()));
		return bitmap;
	}

	public static Bitmap decodeFileWithOptions(File file, BitmapFactory.Options ops) {
		Bitmap bitmap = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			bitmap = BitmapFactory.decodeFileDescriptor(in.getFD(), null, ops);
		} catch (FileNotFoundException e) {
			LogUtils.logError(TAG, "文件未找到：" + e.getMessage());
		} catch (IOException e) {
			LogUtils.logError(TAG, "读取文件异常：" + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Crops the centered square and masks it to a circle. For a 200x100 bitmap: radius 50, clip
	 * 50, src (50,0,150,100), dst (0,0,100,100), and the output is 100x100.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		if (width <= height) {
			// Integer division happens before the float conversion, so an odd side of 101 gives
			// radius 50.
			roundPx = width / 2;
			top = 0;
			bottom = width;
			left = 0;
			right = width;
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;
			float clip = (width - height) / 2;
			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;
			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		// The canvas starts fully transparent, so pixels outside the rounded shape stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps bitmap pixels only where the opaque rounded rectangle was drawn. The radius
		// is half the side, so the rectangle is a circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * 读取产品图片.
	 */
	public static Bitmap loadProductBitmap(BaseDevice device, String imgFile) {
		if (TextUtils.isEmpty(imgFile) || device == null) {
			return null;
		}
		String key;
		// Virtual devices with an id are keyed by id; all others are keyed by model id.
		if (device.getId() != null && device.isVirtual()) {
			key = device.getId() + imgFile;
		} else {
			key = device.getModelId() + imgFile;
		}

		Bitmap bitmap = BitmapCache.getInstance().get2(key);
		if (bitmap == null) {
			if (device.isVirtual()) {
				// Virtual devices read from assets under "<id>/images".
				bitmap = loadAssetBitmap(device.getId() + "/images", imgFile);
			} else {
				File file = null;
				// A slash after the first character splits the name at its last slash. For
				// example, "a/b/x.png" is looked up as file "x.png" in subfolder "a/b". Otherwise
				// the name is looked up under "<modelKey>/images".
				if (imgFile.indexOf('/') > 0) {
					LogUtils.logError(TAG, "fileName=" + imgFile);
					file = ImageStorageUtils.findImageFile(imgFile.substring(0, imgFile.lastIndexOf('/')), imgFile.substring(imgFile.lastIndexOf('/') + 1));
				} else {
					file = findImageFile(device.getModelKey() + File.separator + "images", imgFile);
				}
				if (file == null) {
					return null;
				}
				bitmap = decodeBitmapFile(file);
			}
			if (bitmap != null) {
				BitmapCache.getInstance().put(bitmap, key);
			}
		}
		return bitmap;
	}

	/**
	 * 读取产品图片.
	 */
	public static Drawable loadProductDrawable(BaseDevice device, String imgFile) {
		Bitmap bitmap = loadProductBitmap(device, imgFile);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(AppContext.context.getResources(), bitmap);
	}

	public static BitmapFactory.Options createSampleOptions(long betes) {
		BitmapFactory.Options ops = new BitmapFactory.Options();
		// Thresholds: above 800 KB up to 1 MB gives 2, up to 2 MB gives 4, and above that gives 8.
		// Smaller files get null options, which decode at full size.
		if (betes > 800 * 1024 && betes <= 1024 * 1024) {
			ops.inSampleSize = 2;
		} else if (betes > 1024 * 1024 && betes <= 2048 * 1024) {
			ops.inSampleSize = 4;
		} else if (betes > 2048 * 1024) {
			ops.inSampleSize = 8;
		} else {
			return null;
		}
		return ops;
	}

	/**
	 * 计算目录中的文件个数
	 *
	 * @param includeDirectory 文件夹是否计算在内
	 */
	public static long countFilesInDirectory(File dir, boolean includeDirectory) {
		// A null listing, as for a non-directory or an unreadable folder, counts 0.
		File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}

		long count = files.length;
		// An empty directory returns 1. An empty subfolder therefore adds 1, and cancels out to 0
		// when directories are excluded.
		if (count == 0) {
			return 1;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				count += countFilesInDirectory(file, includeDirectory);
				if (!includeDirectory) {
					// Removes the subdirectory's own entry when only files should be counted.
					--count;
				}
			}
		}

		return count;
	}

	private static BitmapFactory.Options createSampleOptionsByLength(long length) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Lower bounds overlap the previous upper bounds, so each length hits exactly one branch.
		// For example, 260 KB gives 2, 500 KB gives 4, 900 KB gives 6, and 1 MB or more gives 8.
		if (length < 1024 * 250) {
			options.inSampleSize = 1;
		} else if (length >= 1024 * 250 && length < 1024 * 300) {
			options.inSampleSize = 2;
		} else if (length >= 1024 * 300 && length < 1024 * 800) {
			options.inSampleSize = 4;
		} else if (length >= 1024 * 800 && length < 1024 * 1024) {
			options.inSampleSize = 6;
		} else {
			options.inSampleSize = 8;
		}
		return options;

	}

	/**
	 * 计算目录中的文件个数
	 *
	 * @param includeDirectory 文件夹是否计算在内
	 */
	public static long countEntries(File dir, boolean includeDirectory) {
		File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}

		// For a folder holding file a and subfolder b with two files: 2 + 2 = 4 with directories,
		// or 3 without.
		long count = files.length;
		for (File file : files) {
			if (file.isDirectory()) {
				count += countEntries(file, includeDirectory);
				if (!includeDirectory) {
					--count;
				}
			}
		}

		return count;
	}

	public static void showImageOnUi(final Activity activity, File file, final ImageView imageView) {

		// Decoding runs on the calling thread; only the view update is posted to the UI thread. A
		// null bitmap leaves the view unchanged.
		final Bitmap bitmap = decodeSampledBitmap(file);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}

	public static Bitmap decodeSampledBitmap(File file) {
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			BitmapFactory.Options firstOptions = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels.
			firstOptions.inJustDecodeBounds = true;
			InputStream stream = new FileInputStream(file);
			BitmapFactory.decodeStream(stream, null, firstOptions);
			int factor = 1;
			int imageHeight = firstOptions.outWidth;
			int imageWidth = firstOptions.outHeight;
			// Halves until the next halving would drop a side below 100. For an 800x600 image:
			// 400x300 with factor 2, then 200x150 with factor 4, then stop because 75 < 100. The
			// result is inSampleSize 4.
			while ((imageWidth / 2 >= 100) && (imageHeight / 2 >= 100)) {
				imageWidth /= 2;
				imageHeight /= 2;
				factor *= 2;
			}

			// Decode bitmap with inSampleSize set
			BitmapFactory.Options secondOptions = new BitmapFactory.Options();
			secondOptions.inSampleSize = factor;
			stream = new FileInputStream(file);
			return BitmapFactory.decodeStream(stream, null, secondOptions);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public static File getExternalDir(Context context, String dir) {
		// getExternalFilesDir returns null when shared storage is unavailable, so the internal
		// files folder is used instead. Only one level is created.
		File f = context.getExternalFilesDir(dir);
		if (f == null) {
			f = new File(context.getFilesDir(), dir);
		}
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	public static void copyFile(File sourceFile, File targetFile, Boolean cleanTarget) {

		// 需要进行拷贝的内容是否存在
		if (!sourceFile.exists()) {
			return;
		}

		// 判断源文件是否是文件
		if (!sourceFile.isFile()) {
			return;
		}

		// 判断源文件是否可读
		if (!sourceFile.canRead()) {
			return;
		}

		// 判断是否需要初始化
		if (targetFile.exists() && cleanTarget) {
			// 删除已经存在的文件
			targetFile.delete();
		}

		try {
			FileInputStream fis = new FileInputStream(sourceFile);
			FileOutputStream fos = new FileOutputStream(targetFile);
			byte[] buffer = new byte[1024];
			int size;
			// Copies until read returns 0 or -1. Any exception is logged and the target may be
			// left partly written.
			while ((size = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, size);
			}
			fis.close();
			fos.close();
		} catch (Exception e) {
			LogUtils.logWarn(TAG, "copyfile error : " + e.getMessage());
		}
	}
}
