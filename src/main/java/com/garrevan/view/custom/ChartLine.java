/*
 * Draws a date-based chart: X labels come from a ChartXCoordinate list, and each date's max and
 * min values come from a ChartTrend map keyed by the coordinate's date string. onDraw runs
 * drawTitle, drawBase, drawXY, drawPath and drawPillor in that order; drawBase computes mWidth,
 * mHeight, pieceX and pieceY, which the later steps depend on. setCoordinateX must come before
 * addDataMap, because findMaxDataY walks the coordinate list to fit maxY and minY and does nothing
 * while it is null. drawPath and drawPillor write the computed pixel positions back into the
 * caller's ChartTrend objects.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.domain.ChartTrend;
import com.garrevan.view.domain.ChartXCoordinate;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @Description 坐标图表
 */
public class ChartLine extends View {
    /**最大和最小的|颜色*/
    private String maxLineColor = "#CE0000", minLineColor = "#4573a7";
    /**XY轴线颜色*/
    private String xyAxisColor = "#888878";
    /**点X轴纬线颜色*/
    private String bgLineColor = "#a7a797";
    /**点X轴和Y轴字体颜色*/
    private String textColor = "#666666";
    /**X轴和Y轴线条粗细*/
    private float xyStrokeWidth = 2;
    /**点X轴线条粗细*/
    private float xyPerStrokeWidth = 1;
    /**坐标连接线条粗细*/
    private float lineStrokeWidth = 2;
    /**左边边距间隔*/
    private float marginLeft = 50f;
    /**上边边距间隔*/
    private float marginTop = 60f;
    /**右边边距间隔*/
    private float marginRight = 30f;
    /**底部边距间隔*/
    private float marginBottom = 50f;
    /**图表最大和最小Y轴值*/
    private float maxY = 30f, minY = 10f;
    /** X轴和Y轴显示的个数*/
    private int countX = 10, countY = 10;
    /** Y轴跨度*/
    private int spanY = 2;
    /**X轴和Y轴label字体大小*/
    private int textSize = 20;
    /**X轴每个label字体偏移量*/
    private int xTextPaddind = 0;
    /**Y轴每个label字体偏移量*/
    private int yTextPaddind = 10;
    /*view宽度*/
    private int mWidth;
    /*view高度*/
    private int mHeight;
    /*画笔*/
    private Paint paint;
    /*连接Y轴点路径*/
    private Path linePath;
    /*X轴间隔*/
    private float pieceX;
    /*Y轴间隔*/
    private float pieceY;
    /*X轴坐标数据*/
    private List<ChartXCoordinate> coordinateXList;
    /*坐标数据*/
    private Map<String, ChartTrend> trendMap;
    /*Y轴坐标是否是浮点数*/
    private boolean isFloatFlag = false;
    /*Y轴单位*/
    private String yUnit;
    /*图表名称*/
    private String title = null;
    /*图表名称字体大小*/
    private int titleSize = 30;
    /*是否显示连接线*/
    private boolean isShowLine = true;
    /*是否显示柱形*/
    private boolean isShowPillar = true;
    /**年数据类型*/
    private final int DATA_TYPE_YEAR = 4;

    /**
     * The shared paint is used by the title and axes; linePath is reset and reused for every grid
     * line and the axes.
     */
    private void initObj() {
        paint = new Paint();
        linePath = new Path();
    }

    public ChartLine(Context context) {
        this(context, null);
    }

    public ChartLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so the shared paint and path exist before any draw.
     */
    public ChartLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initObj();
    }

    /**
     * Skipped when the title is null or empty; otherwise it is centred horizontally with its
     * baseline halfway down the top margin.
     */
    private void drawTitle(Canvas canvas) {
        if (!TextUtils.isEmpty(title)) {
            paint.setColor(Color.parseColor(textColor));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(titleSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, getWidth() / 2, marginTop / 2, paint);
        }
    }

    /**
     * 绘制背景网格线以及label
     *
     * @param canvas
     */
    private void drawBase(Canvas canvas) {
        // Size and spacing are recomputed on every draw, so margin or size changes apply on the
        // next refreshChart.
        mWidth = getWidth();
        mHeight = getHeight();
        // Dividing by countX - 1 puts the first label on the Y axis and the last on the right
        // edge, e.g. (500 - 50 - 30) / 9 ≈ 46.7 px apart.
        pieceX = (mWidth - marginLeft - marginRight) / (countX - 1);
        // Dividing by countY yields countY + 1 grid lines from axis to top, e.g. (400 - 50 - 60) /
        // 10 = 29 px.
        pieceY = (mHeight - marginBottom - marginTop) / (countY);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor(textColor));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Full line height of the label font, used to push X labels below the axis and nudge Y
        // labels.
        float textHeight = fm.bottom - fm.top;
        if (coordinateXList != null && coordinateXList.size() >= 0) {
            /*绘制X轴label*/
            for (int i = 0; i < countX; i++) {
                // Only entries whose show flag is set get a label; every index still reserves its
                // pieceX slot.
                if (coordinateXList.get(i).isShowFlag()) {
                    // Baseline sits one text height below the X axis, plus xTextPaddind.
                    canvas.drawText(coordinateXList.get(i).getLabelDate(), marginLeft + pieceX * i, mHeight - marginBottom + textHeight + xTextPaddind, textPaint);
                }
            }
            /*绘制横向网格线和Y轴label*/
            for (int i = 0; i <= countY; i++) {
                // One paint alternates between stroke for grid lines and fill for labels, so
                // colour and style are reset on each pass.
                textPaint.setColor(Color.parseColor(bgLineColor));
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(xyPerStrokeWidth);
                linePath.reset();
                // Starts half an axis stroke right of the Y axis so the grid line does not paint
                // over it.
                linePath.moveTo(marginLeft + xyStrokeWidth / 2, mHeight - marginBottom - pieceY * (i));
                linePath.lineTo(mWidth - marginRight, mHeight - marginBottom - pieceY * (i));
                canvas.drawPath(linePath, textPaint);
                textPaint.setColor(Color.parseColor(textColor));
                textPaint.setStyle(Paint.Style.FILL);
                // Right alignment makes labels end yTextPaddind left of the axis; textHeight / 4
                // lowers the baseline toward the line's level.
                textPaint.setTextAlign(Paint.Align.RIGHT);
                if (isFloatFlag) {
                    // Label value is minY + (maxY - minY) * i / countY; with 10..30 and countY 10,
                    // i = 3 gives 16.0.
                    canvas.drawText(String.valueOf(minY + (maxY - minY) * (i) / countY), marginLeft - yTextPaddind, mHeight - marginBottom - (i) * pieceY + textHeight / 4, textPaint);
                } else {
                    // The cast truncates, e.g. range 10..15 at i = 3 gives 11.5, shown as 11.
                    canvas.drawText(String.valueOf((int) (minY + (maxY - minY) * (i) / countY)), marginLeft - yTextPaddind, mHeight - marginBottom - (i) * pieceY + textHeight / 4, textPaint);
                }
            }
            /*画Y轴单位*/
            if (!TextUtils.isEmpty(yUnit)) {
                // Still right-aligned from the loop; drawn one text height above the top of the
                // plot area.
                canvas.drawText(yUnit, marginLeft - yTextPaddind, marginTop - textHeight, textPaint);
            }
        }
    }

    /**
     * One L-shaped path, top of the Y axis down to the origin and out to the right; it uses mWidth
     * and mHeight from drawBase.
     */
    private void drawXY(Canvas canvas) {
        linePath.reset();
        paint.setColor(Color.parseColor(xyAxisColor));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(xyStrokeWidth);
        linePath.moveTo(marginLeft, marginTop - xyPerStrokeWidth / 2);
        linePath.lineTo(marginLeft, mHeight - marginBottom);
        linePath.lineTo(mWidth - marginRight + xyPerStrokeWidth / 2, mHeight - marginBottom);
        canvas.drawPath(linePath, paint);
    }

    /**
     * 绘制最大值和最小值连接线
     *
     * @param canvas
     */
    private void drawPath(Canvas canvas) {
        if (!isShowLine) {
            return;
        }
        float oldMaxCoorY = 0f, oldMinCoorY = 0f, oldX = 0f;
        float maxCoorX, maxCoorY, minCoorY;
        ChartTrend trend;
        boolean isDrawFlag = false;
        Paint paint = new Paint();
        paint.setStrokeWidth(lineStrokeWidth);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor(maxLineColor));
        Paint paint2 = new Paint();
        paint2.setStrokeWidth(lineStrokeWidth);
        paint2.setAntiAlias(true);
        paint2.setColor(Color.parseColor(minLineColor));
        // A null map draws nothing, but the paints above are still created.
        if (trendMap == null) {
            return;
        }
        for (int i = 0; i < countX; i++) {
            // Dates missing from the map are skipped, and the next found point joins the previous
            // found one, bridging the gap.
            String key = coordinateXList.get(i).getDate();
            trend = new ChartTrend();
            trend = trendMap.get(key);
            if (trend != null) {
                maxCoorX = marginLeft + pieceX * i;
                trend.setCoorX(maxCoorX);
                // Maps a value to pixels: bottom - (v - minY) * plotHeight / (maxY - minY); with
                // plot 290, range 10..30 and bottom 350, value 20 gives 205.
                maxCoorY = mHeight - marginBottom - (trend.getMaxValue() - minY) * (mHeight - marginBottom - marginTop) / (maxY - minY);
                minCoorY = mHeight - marginBottom - (trend.getMinValue() - minY) * (mHeight - marginBottom - marginTop) / (maxY - minY);
                // A single data point cannot form a segment, so it is marked with dots instead.
                if (trendMap.size() == 1) {
                    canvas.drawCircle(maxCoorX, maxCoorY, 4f, paint);
                    canvas.drawCircle(maxCoorX, minCoorY, 4f, paint2);
                }
                // Pixel positions are stored on the trend and re-put under the same key in the
                // caller's map.
                trend.setCoorYMax(maxCoorY);
                trend.setCoorYMin(minCoorY);
                trendMap.put(key, trend);
                // The first found point only seeds the previous coordinates; segments start from
                // the second.
                if (isDrawFlag) {
                    canvas.drawLine(oldX, oldMinCoorY, maxCoorX, minCoorY, paint2);
                    canvas.drawLine(oldX, oldMaxCoorY, maxCoorX, maxCoorY, paint);
                } else {
                    isDrawFlag = true;
                }
                oldX = maxCoorX;
                oldMaxCoorY = maxCoorY;
                oldMinCoorY = minCoorY;
            }
        }
    }

    /**
     * 绘制最大值柱形
     *
     * @param canvas
     */
    private void drawPillor(Canvas canvas) {
        // Bars run from each max value down to the X axis, writing the same coordinates that
        // drawPath stores.
        if (!isShowPillar || trendMap == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setStrokeWidth(lineStrokeWidth);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor(maxLineColor));
        ChartTrend trend;
        for (int i = 0; i < countX; i++) {
            String key = coordinateXList.get(i).getDate();
            trend = new ChartTrend();
            trend = trendMap.get(key);
            if (trend != null) {
                float maxCoorX = marginLeft + pieceX * i;
                trend.setCoorX(maxCoorX);
                float maxCoorY = mHeight - marginBottom - (trend.getMaxValue() - minY) * (mHeight
                        - marginBottom - marginTop) / (maxY - minY);
                trend.setCoorYMax(maxCoorY);
                trendMap.put(key, trend);
                /*年数据画宽柱形*/
                if (coordinateXList.get(i).getDateType() == DATA_TYPE_YEAR) {
                    canvas.drawRect(new RectF(maxCoorX - 7 * pieceX, maxCoorY, maxCoorX + 7 * pieceX, mHeight
                            - marginBottom), paint);
                } else {
                    canvas.drawRect(new RectF(maxCoorX - pieceX / 3, maxCoorY, maxCoorX + pieceX / 3, mHeight
                            - marginBottom), paint);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Affects the shared paint used by the title and axes; the other steps build their own
        // paints.
        paint.setAntiAlias(true);
        // Pillars are drawn last, so they cover the lines where the two overlap.
        drawTitle(canvas);
        /*绘制背景网格*/
        drawBase(canvas);
        /*XY轴*/
        drawXY(canvas);
        /*折线*/
        drawPath(canvas);
        /*柱状图*/
        drawPillor(canvas);
    }

    /**
     * 查询当前所有数据中最大和最小Y值
     */
    public void findMaxDataY() {
        // The first date that has a trend seeds both limits, and later ones only widen them; with
        // no match, the previous range stays.
        boolean isFirstFlag = true;
        if (coordinateXList == null || trendMap == null) {
            return;
        }
        for (ChartXCoordinate coorX : coordinateXList) {
            ChartTrend trend = trendMap.get(coorX.getDate());
            if (trend != null && isFirstFlag) {
                maxY = trend.getMaxValue();
                minY = trend.getMinValue();
                isFirstFlag = false;
            } else if (trend != null && maxY < trend.getMaxValue()) {
                maxY = trend.getMaxValue();
            }
            if (trend != null && minY > trend.getMinValue()) {
                minY = trend.getMinValue();
            }
        }
        // A flat range would make the Y mapping divide by zero; e.g. all values 15 with countY 10
        // becomes 15..25, one unit per grid line.
        if (maxY == minY) {
            maxY = minY + countY;
        }
    }

    /**
     * 添加坐标数据
     *
     * @param trendMap
     */
    public void addDataMap(Map<String, ChartTrend> trendMap) {
        // The map is kept by reference, so later changes to it and the coordinates written while
        // drawing are shared with the caller.
        this.trendMap = trendMap;
        Iterator iter = trendMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            LogUtils.logError("ccj", "entry.getKey():" + (String) entry.getKey());
            LogUtils.logError("ccj", "entry.getValue().getMaxValue():" + ((ChartTrend) entry.getValue()).getMaxValue());
            LogUtils.logError("ccj", "entry.getValue().getMinValue():" + ((ChartTrend) entry.getValue()).getMinValue());
        }
        // Refits the Y range to the new data, but only after setCoordinateX has been called.
        findMaxDataY();
    }

    /**
     * 刷新图表
     */
    public void refreshChart() {
        // None of the setters redraw; call this after changing data or style.
        invalidate();
    }

    public void setShowLine(boolean isShowLine) {
        this.isShowLine = isShowLine;
    }

    public void setShowPillar(boolean isShowPillar) {
        this.isShowPillar = isShowPillar;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setyUnit(String yUnit) {
        this.yUnit = yUnit;
    }

    public void setFloatFlag(boolean isFloat) {
        this.isFloatFlag = isFloat;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Margins feed pieceX, pieceY and the Y mapping, so they take effect on the next draw.
     */
    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setXYAxisColor(String xyAxisColor) {
        this.xyAxisColor = xyAxisColor;
    }

    public void setXyStrokeWidth(float xyStrokeWidth) {
        this.xyStrokeWidth = xyStrokeWidth;
    }

    public void setLineStrokeWidth(float lineStrokeWidth) {
        this.lineStrokeWidth = lineStrokeWidth;
    }

    public void setxTextPaddind(int xTextPaddind) {
        this.xTextPaddind = xTextPaddind;
    }

    public void setyTextPaddind(int yTextPaddind) {
        this.yTextPaddind = yTextPaddind;
    }

    public void setBgLineColor(String bgLineColor) {
        this.bgLineColor = bgLineColor;
    }

    /**
     * countX follows the list size, and the drawing loops index the list from 0 to countX - 1.
     */
    public void setCoordinateX(List<ChartXCoordinate> listCoorX) {
        this.coordinateXList = listCoorX;
        this.countX = coordinateXList.size();
    }

    public void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    public int getSpanY() {
        return spanY;
    }
}
