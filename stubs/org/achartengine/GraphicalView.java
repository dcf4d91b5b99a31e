// Stand-in for org.achartengine.GraphicalView (AChartEngine chart library): a plain View that draws the dataset
// as lines or bars inside the renderer's axis ranges, with the title and axes.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final boolean bars;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, boolean bars) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.bars = bars;
	}

	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int[] m = renderer.getMargins();
		float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
		if (right <= left || bottom <= top) {
			return;
		}
		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(renderer.getChartTitleTextSize());
		canvas.drawText(renderer.getChartTitle(), left, top, paint);
		if (renderer.isShowAxes()) {
			paint.setColor(renderer.getAxesColor());
			canvas.drawLine(left, bottom, right, bottom, paint);
			canvas.drawLine(left, top, left, bottom, paint);
		}
		double minX = renderer.getXAxisMin(), maxX = renderer.getXAxisMax();
		double minY = renderer.getYAxisMin(), maxY = renderer.getYAxisMax();
		XYSeries[] all = dataset.getSeries();
		for (XYSeries s : all) {
			for (int i = 0; i < s.getItemCount(); i++) {
				minX = Math.min(minX, s.getX(i));
				maxX = Math.max(maxX, s.getX(i));
				minY = Math.min(minY, s.getY(i));
				maxY = Math.max(maxY, s.getY(i));
			}
		}
		if (bars) {
			minX -= 1;
			maxX += 1;
			minY = Math.min(minY, 0);
		}
		if (maxX <= minX || maxY <= minY) {
			return;
		}
		double sx = (right - left) / (maxX - minX), sy = (bottom - top) / (maxY - minY);
		for (int n = 0; n < all.length; n++) {
			XYSeries s = all[n];
			paint.setColor(n < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(n).getColor() : 0xff0000ff);
			float px = 0, py = 0;
			for (int i = 0; i < s.getItemCount(); i++) {
				float x = (float) (left + (s.getX(i) - minX) * sx);
				float y = (float) (bottom - (s.getY(i) - minY) * sy);
				if (bars) {
					float half = (float) (sx / (2 * Math.max(1, all.length)));
					canvas.drawRect(x - half + n * half, y, x + n * half, (float) (bottom - (0 - minY) * sy), paint);
				} else if (i > 0) {
					canvas.drawLine(px, py, x, y, paint);
				}
				px = x;
				py = y;
			}
		}
	}
}
