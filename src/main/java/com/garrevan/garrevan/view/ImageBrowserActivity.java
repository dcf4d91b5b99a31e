/*
 * Shows the .jpg and .png files of the folder named by the "folder" intent extra as a three-column
 * grid of square thumbnails, and opens a tapped image in a viewer. processLogic builds the static
 * imagePaths list, and GridImageAdapter and ItemClickListener both read it. A tap first hands the
 * path to a MediaScannerConnection. The viewer intent is started only in onScanCompleted, once the
 * scanner returns a content Uri.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.DeviceViewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageBrowserActivity extends BaseActivity implements
		MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * Static and shared, so it is rebuilt on every processLogic run and read by position in both
	 * the adapter and the click listener.
	 */
	public static List<String> imagePaths = null;

	private GridView gridView;
	private File[] imageFiles;
	private GridImageAdapter adapter;

	public static int selectedIndex = 0;
	/** 媒体文件扫描连接 */
	private MediaScannerConnection mediaScanner;
	/** 待扫描文件路径 */
	private String pendingPath;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_image_brower);
	}

	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		String path = null;
		if (intent != null) {
			path = intent.getStringExtra("folder");
		}

		if (TextUtils.isEmpty(path)) {
			finish();
			return;
		}
		// listFiles returns null when the path is not a readable directory, and the empty array
		// lets the grid show zero items instead of throwing.
		imageFiles = new File(path).listFiles();
		if (imageFiles == null) {
			imageFiles = new File[0];
		}
		imagePaths = new ArrayList<String>();
		for (File tempF : imageFiles) {
			String filePath = tempF.getPath();
			if (isImageFile(filePath)) {
				imagePaths.add(filePath);
			}
		}
		// Compares arg2 to arg1, which reverses natural string order, so "b.jpg" is placed before
		// "a.jpg".
		Collections.sort(imagePaths, new Comparator<String>() {
			@Override
			public int compare(String arg1, String arg2) {
				return arg2.compareTo(arg1);
			}
		});
		adapter = new ImageBrowserActivity.GridImageAdapter(this);
		// gridView must already have been set by findViewById(), or this throws a
		// NullPointerException.
		gridView.setAdapter(adapter);
	}

	@Override
	protected void setListener() {
		gridView.setOnItemClickListener(new ImageBrowserActivity.ItemClickListener());
		gridView.setOnItemLongClickListener(new ImageBrowserActivity.ItemLongClickListener());
	}

	@Override
	protected void findViewById() {
		gridView = (GridView) findViewById(R.id.sdcard_ivs);
	}

	class GridImageAdapter extends BaseAdapter {
		private ImageBrowserActivity activity;
		private int itemSize;

		public GridImageAdapter(ImageBrowserActivity activity) {
			this.activity = activity;

			// Three square cells fill the screen width: a 1080 px wide screen gives 360 px items.
			this.itemSize = DeviceViewManager.getScreenWidth() / 3; // 根据屏幕大小缩放
		}

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is never reused.
			View view = View.inflate(activity, R.layout.webcamera_photo_layout,
					null);

			final ImageView imageView = (ImageView) view
					.findViewById(R.id.fileImage);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(
					itemSize, itemSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			ImageView videoFlag = (ImageView) view
					.findViewById(R.id.video_flag);

			String path = imagePaths.get(position);
			if (path != null && path.endsWith(".png") ||
					path.endsWith(".jpg")) {
				final File imageFile = new File(path);
				if (imageFile.exists()) {
					// Each cell starts its own thread, so the file work stays out of getView;
					// showImageOnUi receives the activity along with the target view.
					new Thread(new Runnable() {

						@Override
						public void run() {
							ImageStorageUtils.showImageOnUi(activity,
									imageFile, imageView);
						}
					}).start();

				}
				videoFlag.setVisibility(View.GONE);

			}
			return view;
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String path = imagePaths.get(position);

			if (!TextUtils.isEmpty(path)) {
				startScan(path);
			}

		}
	}

	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			// Returning false leaves long presses unconsumed.
			return false;
		}

	}

	@Override
	public void back(View v) {
		finish();
	}

	@Override
	protected void addSelf() {
		
	}

	@Override
	protected void removeSelf() {
		
	}

	/**
	 * 开始扫描路径
	 */
	private void startScan(String path) {
		// onMediaScannerConnected reads pendingPath, so it has to be set before connect(); any
		// earlier connection is dropped first.
		pendingPath = path;
		if (mediaScanner != null) {
			mediaScanner.disconnect();
		}
		mediaScanner = new MediaScannerConnection(this, this);
		mediaScanner.connect();
	}

	/**
	 * 判断路径是否为图片文件
	 */
	private boolean isImageFile(String path) {
		if (TextUtils.isEmpty(path))
			return false;
		return path.endsWith(".jpg") || path.endsWith(".png");
	}

	@Override
	public void onMediaScannerConnected() {
		// A null MIME type lets the scanner infer the type from the file extension.
		mediaScanner.scanFile(pendingPath, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		try {
			// The Uri is null if the scan produced no entry, and then no viewer is opened.
			if (uri != null) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);

				startActivity(intent);

			}
		} finally {
			// This runs even if startActivity throws, and clearing the field makes the next
			// startScan build a new connection.
			mediaScanner.disconnect();
			mediaScanner = null;
		}
	}
}
