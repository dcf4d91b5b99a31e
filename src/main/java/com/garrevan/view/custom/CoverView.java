/*
 * Builds a full-screen bitmap of one color and paints it in onDraw, optionally cutting see-through
 * holes where chosen views sit. The second makeCover looks up each target id in the container and
 * loads that view's background image, or for an ImageView its image, scaled to the view's size. It
 * then clears overlay pixels wherever that image is nearly opaque, so each hole takes the image's
 * shape. A makeCover call has to come before the first draw, because onDraw uses the bitmap field
 * as is.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.ImageView;

//遮罩层，可在指定view处透出
public class CoverView extends View{

	private Bitmap bitmap;
	private Canvas mCanvas;

	public CoverView(Context context ) {
		super(context);
	}
	
	/**
	 * 生成纯色的view背景
	 * @param value 背景色
	 */
	public void makeCover(int value){
		DisplayMetrics dm = new DisplayMetrics(); 
		dm = getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		// One int per display pixel, in row-major order, so pixel (col,row) sits at row*w+col.
		int pixels[] = new int[w * h];
		int color = value;
		
		for(int i=0; i<pixels.length; i++){
			pixels[i] = color;
		}

		bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas();
		mCanvas.drawBitmap(bitmap, 0f, 0f, null);
	}

	/**
	 * 获取带有局部透明效果的view背景
	 * @param container 目标view所在的容器
	 * @param bgColor 背景色
	 * @param targetViewIds 需要透出的view的id
	 */
	public void makeCover(XmlContainer container, int bgColor, String[] targetViewIds){
		DisplayMetrics dm = new DisplayMetrics(); 
		dm = getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		int pixels[] = new int[w * h];
		int color = bgColor; 

		for(int i=0; i<pixels.length; i++){
			pixels[i] = color;
		}

		if(targetViewIds!=null&&targetViewIds.length>0){
			for (int i = 0; i < targetViewIds.length; i++) {
				BaseView targetView = container.getView(targetViewIds[i]);
				if(targetView == null) continue;
				int[] location = new int[2];  
				targetView.getView().getLocationOnScreen(location);    
				int x = location[0];        
				// Screen coordinates are shifted up by the status bar height so rows line up with
				// the overlay.
				int y = location[1] - DeviceViewManager.getStatusBarHeight();     
				int bm_w = targetView.getView().getWidth();
				int bm_h = targetView.getView().getHeight() - 1;
				Bitmap bm = null;
				// The background image is tried first. Values starting with "#" are skipped, and
				// the ImageView image is only looked at when the background gives none.
				if(targetView.getBkImg() != null && !targetView.getBkImg().startsWith("#")){
					Bitmap b = ImageStorageUtils.loadProductBitmap(container.getPageInfo(), targetView.getBkImg());
					// A failed load skips this target and leaves its area covered.
					if(b == null){
						continue;
					}
					bm = Bitmap.createScaledBitmap(b, bm_w, bm_h, true);
				}else if(targetView instanceof ImageView){
					if(bm == null && targetView.getImg() != null && !targetView.getImg().startsWith("#")){
						Bitmap b = ImageStorageUtils.loadProductBitmap(container.getPageInfo(), targetView.getImg());
						if(b == null){
							continue;
						}
						bm = Bitmap.createScaledBitmap(b, bm_w, bm_h, true);
					}
				}
				// 没有图片时无法取得透明区域
				if(bm == null) continue;
				for (int j = 0; j < bm_h; j++) {
					int row = y + j;
					// Rows off the display are skipped, so views partly off-screen never index
					// outside pixels.
					if (row < 0 || row >= h) continue;
					// Index of row j's first pixel, equal to (y+j)*w+x. For example, w=1080,
					// x=100, y=50, j=2 gives 52*1080+100 = 56260.
					int current = y * w + x + j * w;
					int end = current + bm_w;
					for (int m = current; m < end ; m++) {
						int col = x + (m - current);
						if (col < 0 || col >= w) continue;
						int pixel = bm.getPixel(m - current, j);		
						// The signed shift gives alpha-256 for alpha of 128 and up. The test thus
						// keeps alpha 227..255: 0xFF gives -1 and passes, 226 gives -30 and fails.
						int a = (pixel & 0xFF000000) >> 24;
						if(a > -30 && a < 0)	{
							// A fully transparent pixel lets the view underneath show through.
							pixels[m] = 0x00ffffff;
						}
					}
				}
				
			}
		}
		bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas();
		mCanvas.drawBitmap(bitmap, 0f, 0f, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, 0f, 0f, null);
		super.onDraw(canvas);
	}
}
