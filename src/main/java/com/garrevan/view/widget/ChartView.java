/*
 * Builds a bar or line chart from string-valued settings and shows it inside a LinearLayout,
 * optionally fed by an HTTP response. show() either builds the chart at once through init() or
 * calls requestData(). The request callbacks run parseData() into the shared data object and post
 * SUCCESS to mHandler, which calls init() on the first load or updateChart() once refresh() has
 * set the refresh flag. Value strings use ';' between series and ',' between points, and '[key]'
 * parts are filled from data by getRealValue() before expressions are evaluated. mRenderer,
 * mDataSet and mChartView are built once in init(), and the update methods change them in place
 * and repaint.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.garrevan.base.http.CustomRequest;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.view.R;
import com.garrevan.view.data.DataHolder;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ExpressionEvaluator;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.view.exception.CloudWindowException;
import com.ixritec.ralvitra.bean.export.Custom;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.HttpProxy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartView extends BaseView implements DataHolder
{
    private final static String TAG = ChartView.class.getSimpleName();
    
    /**
     * Parallel comma-separated lists read by parseData: each key names a response field, and the
     * type at the same position ('1' or '2') says how that field is rewritten; if their counts
     * differ, parseData returns null.
     */
    protected String keys;
    protected String keyTypes;
    
    private String margin = "0,0,0,0";
    private String marginColor;    
    private String type = "bar";
    private String title;
    private String xAxisMin = "0";
    private String xAxisMax = "100";
    private String yAxisMin = "0";
    private String yAxisMax = "100";
    private String space = "0.5";
    private String showGrid = "false";
    private String showXGrid = "false";
    private String showYGrid = "false";
    private String showAxes = "true";
    /**
     * Number of series as a decimal string, parsed with Integer.parseInt wherever data is split;
     * it must equal the number of ';' groups in the data and the number of ',' colors in
     * seriesColor.
     */
    private String series ="1";   
    /**
     * Names are separated by ';' and read by index, so a non-empty value needs at least as many
     * names as there are series.
     */
    private String seriesName = "";
    private String xTitle;
    private String yTitle;
    /**
     * Comma-separated colors, one per series, each parsed by Color.parseColor; a count different
     * from series makes getRenderer return null and stops init().
     */
    private String seriesColor = "#00ff00";
    /**
     * Comma-separated x-axis text labels placed at x = 1, 2, ...; a value starting with '@' is
     * looked up as a localized string once, and the result overwrites this field.
     */
    private String xTextLabels;
    private String xLabelNum;
    private String yLabelNum;
    private String showChartValues = "true";
    private String lineWidth;
    private String moveHorizontal = "true";
    private String moveVertical = "true";
    private String moveLimits;
    private String zoomEnabledX = "false";
    private String zoomEnabledY = "false";
    private String fitLegend = "true";
    
    // 柱形图与折线图的数据坐标点
    private String values = "0";
    /**
     * Line-chart coordinates in the same ';'/',' layout as values; group i of xValues is paired
     * point by point with group i of yValues.
     */
    private String xValues = "0";
    private String yValues = "0";
    // 初始数据
    private JSONObject data;
    
    // 标题轴字体大小，默认16.
    private String axisTitleTextSize = "16";
    // 标题字体大小，默认20.
    private String titleTextSize = "20";
    // 标签字体大小，默认20.
    private String labelsTextSize = "20";
    // 标签颜色，默认黑色.
    private String labelsColor = "#000000";
    // x轴标注文字颜色，默认黑色.
    private String xLabelsColor = "#000000";
    // y轴标注文字颜色，默认黑色
    private String yLabelsColor = "#000000";
    //  x轴标注文字对齐方向，默认"center"
    private String xLabelsAlign = "center";
    //  y轴标注文字对齐方向，默认"center"
    private String yLabelsAlign = "center";
    // 设置坐标轴线颜色，默认白色.
    private String axesColor = "#ffffff";
    // 数据点样式,默认"circle"
    private String pointStyle = "circle";
    // 是否填充数据点，默认true
    private String fillPoint = "true";
    // 网格线背景颜色，默认蓝色（只有在显示网格时有效）.
    private String gridColor = "#0000ff";
    // 是否显示系列名称，默认"false"
    private String showSeriesName = "false";
    
    private String fillBelowLine = "false";
    private String fillBelowLineColor = "#00ff00";
    // 缩放比率,默认值2.0
    private String zoomRate = "2.0";
    /**
     * When true, setChartSettings only raises the y-axis maximum and never lowers it; it is read
     * only while the renderer is first built in init().
     */
    private boolean updating = false;

    /**
     * Integer divisor applied to every array value in parseData; for example, 250 with dataScale
     * "10" becomes 25.0.
     */
    private String dataScale = "1";
    
    /**
     * When set, show() loads data from this address instead of building the chart at once; the
     * address is expression-evaluated and prefixed with the API base if it has no scheme.
     */
    private String url;
    private String params;
    /**
     * An expression that is evaluated, split on ',' and paired by position with the names in
     * params.
     */
    private String paramValues;
    private String method = "post";
    /**
     * Condition run through DeviceViewHelper after each successful load when the view has a name.
     */
    private Condition callback;
    
    /**
     * Built once by init(); it stays null for pie charts and when configuration fails, so the
     * update and setter methods need a successful init() first.
     */
    private GraphicalView mChartView;
    private XYMultipleSeriesDataset mDataSet;
    private XYMultipleSeriesRenderer mRenderer;
    private final static int FAILURE = 0;
    private final static int SUCCESS = 1;
    
    /**
     * Set by refresh() and never cleared, so after the first refresh every successful load updates
     * the existing chart instead of building one.
     */
    private boolean refresh = false;
    
    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the view; the network callbacks post SUCCESS here so that chart building and
     * updating happen on that thread.
     */
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only SUCCESS triggers work; other message codes are ignored.
            if (msg.what == SUCCESS)
            {
            	if (refresh)
            	{
            		updateChart();
            	}
            	else
            	{
            		init();
            	}
            }
        }
    };
    
    /**
     * Key types used by parseData: '1' rewrites a JSON array of objects into a comma string of
     * numbers, and '2' stores the x indices collected from the array keys before it.
     */
    private static final String KEY_TYPE_JSONARRAY = "1";
    private static final String KEY_TYPE_CUSTOM = "2";
    
    public ChartView(Context context)
    {
        super(context);
        // The base class may already provide the container; otherwise a LinearLayout is created to
        // hold the chart made in init().
        if (view == null)
        {
            view = new LinearLayout(context);
            view.setId(sViewId);
        }
    }
    
    private void init()
    {  
        // The renderer doubles as the built-once flag: when it already exists, init() only shows
        // the view again.
        if (mRenderer == null)
        {
            // The renderer must exist before the bar dataset is built, because addData2BarDataSet
            // writes the y-axis maximum through mRenderer.
            mRenderer = getRenderer();
            if (mRenderer == null)
            {
                LogUtils.logWarn(TAG, "chart 参数配置错误");
                return;
            }
            // chart 数据配置
            if ("bar".equals(type)) // 柱形图
            {
                mDataSet = getBarDataset();
                if (mDataSet == null)
                {
                    LogUtils.logWarn(TAG, "chart 数据集产生失败");
                    return;
                }
                mChartView = ChartFactory.getBarChartView(context, mDataSet, mRenderer, BarChart.Type.DEFAULT);
            }
            else if ("pie".equals(type)) // 饼图：不生成图表
            {
            }
            else // 折线图
            {
                mDataSet = getLineDataset();
                if (mDataSet == null)
                {
                    LogUtils.logWarn(TAG, "chart 数据集产生失败");
                    return;
                }
                mChartView = ChartFactory.getLineChartView(context, mDataSet, mRenderer);
            }
            // setBkImg does nothing while mChartView is null, so a background set before the chart
            // existed is applied here.
            if (bkImg != null && mChartView != null)
            {
                setBkImg(bkImg, false);
            }
            LinearLayout layout = (LinearLayout)view;
            if (mChartView != null)
            {
                layout.addView(mChartView);
            }
        }        
        
        // Also reached for pie charts, which show the empty layout; when building fails, the
        // method returns before this call.
        super.show();
    }
    
    /**
     * 配置柱形图 -- 多条柱形图（n个x对应n个y）
     * 
     * @return XYMultipleSeriesDataset 数据集
     */
    private XYMultipleSeriesDataset getBarDataset()
    {
         // The dataset is returned even when addData2BarDataSet rejects the data; it then holds no
         // series, or only those parsed before the bad value.
         XYMultipleSeriesDataset barDataSet = new XYMultipleSeriesDataset();
         String realValue = getRealValue(values);
         // '[key]' parts are filled from the response first and expressions are evaluated after,
         // so a value such as "[temp]" becomes the comma string that parseData stored under temp.
         String value = ExpressionEvaluator.evaluate(xmlContainer,realValue);
         
        // 处理value为绘图所需格式
         addData2BarDataSet(barDataSet, value);
         
        return barDataSet;
    }
    
    private void addData2BarDataSet(XYMultipleSeriesDataset barDataSet, String value)
    {
         String seriese[]  = seriesName.split(";");
         // Largest value over all series; it starts at 0, so data with no positive value leaves
         // the y-axis maximum unchanged.
         double max = 0;
         
         int count = Integer.parseInt(series);
         // Example: value "3,7;2,9" with series "2" gives two series, [3,7] and [2,9].
         String sValue[] = value.split(";");
         // series与sValue个数必须相等.
         if (count != sValue.length)
         {
             LogUtils.logWarn(TAG, "数据设置不正确，series与seriesValues个数值一致");
             return;
         }
         
         for (int i = 0; i < sValue.length; i++)
         {
             CategorySeries dataSet = null;
             if (!("".equals(seriesName)))
             {
                 dataSet = new CategorySeries(seriese[i]); 
             }
             else
             {
                 dataSet = new CategorySeries("");                  
             }
             String valueArr[] = sValue[i].split(",");
             for (int j = 0; j < valueArr.length; j++)
             {
                 // A non-numeric item stops parsing at once; series added before it stay in the
                 // dataset, and the y maximum is not adjusted.
                 if (!ViewUtils.isNumeric(valueArr[j]))
                 {
                     LogUtils.logWarn(TAG, "数据格式错误：图表控件只能处理数字数据。 value=" + this.value);
                     return;
                 }
                 dataSet.add(Double.parseDouble(valueArr[j]));
                 if (Double.parseDouble(valueArr[j]) > max)
                 {
                     max = Double.parseDouble(valueArr[j]);
                 }
             }
             // 添加一条直方图
             barDataSet.addSeries(dataSet.toXYSeries());
         }
         // For the example above, max is 9 and the y-axis maximum becomes 10, one unit above the
         // tallest bar; this replaces whatever yAxisMax set, because the renderer settings were
         // applied before the dataset was built.
         if (max != 0)
         {
             setYAxisMax(max + 1);
         }
    }
    
    /**
     * 配置折线图 -- 可配置多条折线
     * 
     * @return XYMultipleSeriesDataset 数据集
     */
    private XYMultipleSeriesDataset getLineDataset()
    {         
         XYMultipleSeriesDataset lineDataSet = new XYMultipleSeriesDataset();
         // Names are looked up by series index, as in the bar case.
         String seriese[]  = seriesName.split(";");         
         int count = Integer.parseInt(series);
         
         String xSer = ExpressionEvaluator.evaluate(xmlContainer, getRealValue(xValues));
         String ySer = ExpressionEvaluator.evaluate(xmlContainer, getRealValue(yValues));
         
         // This exact pair is replaced by one (0,0) point in each of two series so that the chart
         // still builds; with series other than "2", the count check below rejects it.
         if(xSer.equals(";") && ySer.equals("[];[]"))
         {
             xSer = "0;0";
             ySer = "0;0";
         }
         
         // Example: xSer "1,2,3;1,2" and ySer "5,6,7;8,9" give two series, (1,5),(2,6),(3,7) and
         // (1,8),(2,9).
         String xSerArr[] = xSer.split(";");
         String ySerArr[] = ySer.split(";");
         if(xSerArr.length != ySerArr.length)
         {
             LogUtils.logWarn(TAG, "数据设置不正确，xSeriesValue与ySeriesValue个数要一致");
             return null;
         }
         // series与sYValue个数必须相等.
         if (count != ySerArr.length)
         {
             LogUtils.logWarn(TAG, "数据设置不正确，series与ySeriesValue个数值一致");
             return null;
         }
         // 循环的是条数
         for (int i = 0; i < xSerArr.length; i++)
         {
             XYSeries dataSet = null;
             if (!("".equals(seriesName)))
             {
                 dataSet = new XYSeries(seriese[i]);
             }
             else
             {
                 dataSet = new XYSeries("");
             }
           
             String xValueArr[] = xSerArr[i].split(",");
             String yValueArr[] = ySerArr[i].split(",");
             
             // Points follow the x list: each y group needs at least as many items as its x group,
             // and extra y items are ignored.
             for (int j = 0; j < xValueArr.length; j++)
             {
                 if (!ViewUtils.isNumeric(xValueArr[j]) || !ViewUtils.isNumeric(yValueArr[j]))
                 {
                     LogUtils.logWarn(TAG, "数据格式错误：图表控件只能处理数字数据。 xValues="
                            + Arrays.toString(xValueArr) + "  yValues=" +  Arrays.toString(yValueArr));
                     // Any error returns null and discards the series already built; init() then
                     // logs and stops.
                     return null;
                 }
                 dataSet.add(Double.parseDouble(xValueArr[j]), Double.parseDouble(yValueArr[j]));
             }
           
             lineDataSet.addSeries(dataSet);
         }
         return lineDataSet;
    }
    
    /**
     * 对控件坐标数据进行处理
     */
    private String getRealValue(String value)
    {
    	 // Each ';' part holding both '[' and ']' is read as "[key]suffix": the key runs from
    	 // index 1 to the first ']', its value in data replaces it, and the suffix is kept.
    	 // Example: with data {"t":"1,2"}, "[t];5,6" becomes "1,2;5,6".
    	 String[] valueList = value.split(";");
         
         StringBuffer buffer = new StringBuffer();
         for (int i = 0 ; i < valueList.length; i++)
         {
         	// data is filled only by a successful request, so bracket parts depend on the view
         	// having a url and a completed load.
         	if( valueList[i].contains("[") && valueList[i].contains("]"))
         	{
         		String str = valueList[i];
         		
         		try {
					buffer.append((data.get((String)(valueList[i]).subSequence(1, valueList[i].indexOf("]")))) + str.substring(valueList[i].indexOf("]") + 1));
					buffer.append(";");
				} catch (JSONException e) 
				{
					e.printStackTrace();
					// A key missing from data makes the whole result null.
					return null ;
				}
         	}
         	else
         	{
         		buffer.append(valueList[i]);
         		buffer.append(";");
         	}
         }
         // The trailing ';' is dropped only when the buffer is longer than one character, so an
         // empty input, which becomes ";", is returned as ";".
         if(buffer.length() > 1)
         {
             buffer.deleteCharAt(buffer.length() - 1);
         }
         
         LogUtils.logError(TAG, "解析后的坐标：" + buffer.toString());
         return buffer.toString();
    	
    }
    
    /**
     * 按series条数与seriesColor配置多个render
     * 
     * @return 颜色个数与条数不一致时返回null
     */
    private XYMultipleSeriesRenderer getRenderer()
    {
        // Unlike the data strings, colors are separated by ','; for example, series "2" needs two
        // colors such as "#ff0000,#0000ff".
        int len = Integer.parseInt(series);
        String colorStr[] = seriesColor.split(",");
        // 颜色个数与series条数必须相等.
        if (colorStr.length != len)
        {
            LogUtils.logWarn(TAG, "颜色个数与柱形系列数不一致，绘制柱形表格出错");
            return null;
        }
                
        XYMultipleSeriesRenderer multiRender = new XYMultipleSeriesRenderer();
        for (int i = 0; i < len; i++)
        {
            // Only type "line" gets an XYSeriesRenderer with point style, fill and line width;
            // every other type keeps this plain renderer.
            SimpleSeriesRenderer render = new SimpleSeriesRenderer();
            if ("line".equals(type))
            {
                render = new XYSeriesRenderer();
                // Unrecognized pointStyle values fall through to CIRCLE.
                if ("x".equals(pointStyle))
                {
                    ((XYSeriesRenderer) render).setPointStyle(PointStyle.X);
                }
                else if ("diamond".equals(pointStyle))
                {
                    ((XYSeriesRenderer) render).setPointStyle(PointStyle.DIAMOND);
                }
                else if ("point".equals(pointStyle))
                {
                    ((XYSeriesRenderer) render).setPointStyle(PointStyle.POINT);
                }
                else if ("square".equals(pointStyle))
                {
                    ((XYSeriesRenderer) render).setPointStyle(PointStyle.SQUARE);
                }
                else if ("triangle".equals(pointStyle))
                {
                    ((XYSeriesRenderer) render).setPointStyle(PointStyle.TRIANGLE);
                }
                else 
                {
                    ((XYSeriesRenderer) render).setPointStyle(PointStyle.CIRCLE);
                }                
                ((XYSeriesRenderer) render).setFillPoints(Boolean.parseBoolean(fillPoint));
                ((XYSeriesRenderer) render).setFillBelowLine(Boolean.parseBoolean(fillBelowLine));
                ((XYSeriesRenderer) render).setFillBelowLineColor(Color.parseColor(fillBelowLineColor));
                
                // A missing or non-numeric lineWidth leaves the renderer's default width.
                if (lineWidth != null && ViewUtils.isNumeric(lineWidth))
                {
                    ((XYSeriesRenderer) render).setLineWidth(Float.parseFloat(lineWidth));
                }
            }
            render.setColor(Color.parseColor(colorStr[i]));
            render.setDisplayChartValues(Boolean.parseBoolean(showChartValues));
            multiRender.addSeriesRenderer(render);
        }        
        // Shared axis, label and interaction settings are applied after all series renderers are
        // added.
        setChartSettings(multiRender);
        
        return multiRender;  
     }
    /**
     * Pairs the names in params with the evaluated paramValues by position; if either is missing
     * or the counts differ, no pairs are added. Example: params "id,day" with values "7,3" gives
     * {id=7, day=3, need_login=""}.
     */
    private Map<String, Object> makeParams()
    {
        Map<String, Object> map = new HashMap<String, Object>();         
        if (params != null && paramValues != null)
        {
            String value = ExpressionEvaluator.evaluate(xmlContainer, paramValues);
            String sKeyArr[] = params.split(",");
            String sValueArr[] = value.split(",");
            if (sKeyArr.length == sValueArr.length)
            {
            	for (int i = 0; i < sKeyArr.length; i++)
                {
                    map.put(sKeyArr[i], sValueArr[i]);
                }
            }
            
        }  
        // 特殊参数，标明是否需要登录
        map.put("need_login", "");
        return map;
    }
    
    /**
     * Rewrites selected response fields, in place, into the ';'/',' strings the chart reads, and
     * returns that same object. For a type '1' key, each array element contributes the value of
     * its first key divided by dataScale, and its position k+1 is added to a shared x-index buffer
     * that a later type '2' key receives. Example: keys "a,b,x", types "1,1,2",
     * a=[{"v":10},{"v":20}], b=[{"v":5},{"v":6}] give a="10.0,20.0", b="5.0,6.0", x="1,2;1,2".
     */
    private JSONObject parseData(JSONObject response)
    {   
        if (keys != null && keyTypes != null)
        {
            String[] keyArr = keys.split(",");
            String[] typeArr = keyTypes.split(",");
            if (keyArr.length == typeArr.length)
            {   
                
                try
                {
                    // Shared across all keys, so the x indices of every array key accumulate here,
                    // one ';'-ended group per array.
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < keyArr.length; i++)
                    {                        
                        if (KEY_TYPE_JSONARRAY.equals(typeArr[i]))
                        {
                            StringBuffer tempBuffer = new StringBuffer();
                            JSONArray arr = response.getJSONArray(keyArr[i]);
                            for (int k = 0; k < arr.length(); k++)
                            {
                                JSONObject obj = arr.getJSONObject(k);
                                Iterator<String> it = obj.keys();
                                if (it.hasNext())
                                {
                                    String key = it.next();
                                    // dataScale is parsed as an int on each pass, but the division
                                    // itself is done in double.
                                    double num = obj.getDouble(key) / Integer.parseInt(dataScale);
                                    tempBuffer.append(num);
                                    tempBuffer.append(",");
                                    buffer.append(k + 1);
                                    buffer.append(",");
                                }
                            }
                            // An empty array leaves the field as the original JSONArray and adds
                            // no group to the x buffer.
                            if (tempBuffer.length() > 1 && buffer.length() > 1)
                            {
                                tempBuffer.deleteCharAt(
                                        tempBuffer.length() - 1);                                
                                response.put(keyArr[i], tempBuffer.toString());
                                
                                // The final ',' of the index buffer becomes ';', which closes this
                                // array's group.
                                int begin = buffer.length() - 1;
                                int end = buffer.length();
                                buffer.replace(begin,  end, ";");
                            }
                        }
                        else if (KEY_TYPE_CUSTOM.equals(typeArr[i]))
                        {
                            // The last ';' is dropped before storing; if nothing was collected,
                            // the key gets an empty string.
                            if (buffer.length() > 1)
                            {
                                buffer.deleteCharAt(buffer.length() - 1);
                            }
                            response.put(keyArr[i], buffer.toString());
                        }
                    }
                    
                }
                catch (JSONException e)
                {
                    // On a malformed field, the response is returned with the fields rewritten so
                    // far.
                    LogUtils.logWarn(TAG, "服务器返回数据格式不正确:" + response.toString());
                    e.printStackTrace();
                }
            }
            else
            {
                LogUtils.logWarn(TAG, "key与对应的type个数不匹配");
                // A count mismatch returns null, so data becomes null and bracket parts can no
                // longer be resolved.
                return null;
            }
        }
        else
        {
            // Without keys, the response is stored unchanged.
            LogUtils.logWarn(TAG, "没有配置相应json数据的key");
        }     
        return response;
    }
    
    // 发送请求解析数据
    private void requestData(final String url, final String method)
            throws com.garrevan.view.exception.CloudWindowException
    {
        // With no network, a toast is shown and nothing is sent, so no callback, handler message
        // or operaValue change follows.
        if (!NetworkUtils.isNetworkAvailable(AppContext.context))
        {
            ViewUtils.showToastRes(R.string.tip_network_unavailable);
            return;
        }
        // url is evaluated first, then prefixed by getUrl when it has no scheme.
        String realUrl = getUrl(ExpressionEvaluator.evaluate(xmlContainer, url));
        // Addresses containing this host use the synchronous CustomRequest on a new thread; all
        // others go through HttpProxy with a callback.
        if (realUrl.contains("newapi.devicecloud.example"))
        {
            new Thread()
            {
                public void run()
                {
                    // Parameters are sent as a JSON body without the need_login marker.
                    Map<String, Object> paramsObj = makeParams();
                    paramsObj.remove("need_login");
                    String data = new JSONObject(paramsObj).toString();
                        
                    CustomRequest req = new CustomRequest(realUrl , method, data);
                    // 发送请求        
                    HttpUtil.executeSync(req);// sync                                         
                    // isFinished() decides success; parsing runs on this worker thread, and only
                    // the chart work is handed to mHandler.
                    if (req.isFinished())
                    {
                        LogUtils.logError(TAG, "Request data ok");
                        ChartView.this.data = parseData(req.getResult());
                        // The message is posted before operaValue is set to "1", so code reached
                        // from the handler may still see the previous value.
                        mHandler.sendEmptyMessage(SUCCESS);
                        
                        operaValue = "1";
                        if (!TextUtils.isEmpty(name))
                        {
                            DeviceViewHelper.executeCondition(xmlContainer, callback, name);
                        }
                    }
                    else
                    {
                        LogUtils.logError(TAG, "Request data fail" + req.getMessage());
                        // A failure with no message returns without changing operaValue or showing
                        // a toast.
                        if (req.getMessage() == null)
                        {
                            return;
                        }
                        operaValue = "0";
                        // This runs on the worker thread, not on the view's thread.
                        DeviceViewHelper.showToastOnUi(ViewUtils.getString(R.string.tip_server_unconnect));
                    }
                }
            }.start();
        }
        else
        {
            // This local callback shadows the callback field, which is why onSuccess reaches the
            // Condition as ChartView.this.callback.
            HttpCallback<Custom> callback = new HttpCallback<Custom>() 
            {
                @Override
                public void onSuccess(Custom data)
                {
                    LogUtils.logError(TAG, "Request data ok");
                    try
                    {
                        // The response body must be a JSON object; otherwise operaValue becomes
                        // "0" and the method stops without a toast or a handler message.
                        JSONObject jsonObject = new JSONObject(data.getContent());
                        ChartView.this.data = parseData(jsonObject);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        operaValue = "0";
                        return;
                    }
                    mHandler.sendEmptyMessage(SUCCESS);
                    
                    // operaValue 是在条件中使用控件值：1：成功.
                    operaValue = "1";
                    // The condition runs only for views with a name, after operaValue has become
                    // "1".
                    if (!TextUtils.isEmpty(name))
                    {
                        DeviceViewHelper.executeCondition(xmlContainer, ChartView.this.callback, name);
                    }
                }
                
                @Override
                public void onFailed(String errorMsg)
                {
                    LogUtils.logError(TAG, "Request data fail:" + errorMsg);
                    operaValue = "0";
                    DeviceViewHelper.showToastOnUi(ViewUtils.getString(R.string.tip_server_unconnect));
                }
            };
            
            // Methods are matched ignoring case; anything other than POST, DELETE, PUT or GET
            // sends no request and calls no callback.
            if ("POST".equalsIgnoreCase(method))
            {
                HttpProxy.instance().post(realUrl, makeParams(), callback);
            }
            else if ("DELETE".equalsIgnoreCase(method))
            {
                HttpProxy.instance().delete(realUrl, makeParams(), callback);
            }
            else if ("PUT".equalsIgnoreCase(method))
            {
                HttpProxy.instance().put(realUrl, makeParams(), callback);
            }
            else if ("GET".equalsIgnoreCase(method))
            {
                HttpProxy.instance().get(realUrl, makeParams(), callback);
            }
        }        
    }
    
    public String getUrl(String url)
    {     
        if (!url.contains("http://") && !url.contains("https://"))
        {
            url = ServerConfig.apiV2Base + url;
        }
        return url;
    }
    
    public void setCallback(Condition callback)
    {
        this.callback = callback;
    }
    
    public void setUrl(String url)
    {
        this.url = url;
    }
    
    public void setMethod(String method)
    {
       this.method = method;
    }
    
    /**
     * 设置条形与折线图所有的公共的属性参数.
     */
    private void setChartSettings(XYMultipleSeriesRenderer renderer)
    {
        // 图表标题
        if (title != null)
        {
            // Titles go through evaluateText, so they may contain expressions.
            renderer.setChartTitle(ExpressionEvaluator.evaluateText(xmlContainer, title, 0, null));
        }
        // 图表标题字体大小
        renderer.setChartTitleTextSize(xmlContainer.scaleFont(titleTextSize));
        // 坐标轴标题字体大小
        renderer.setAxisTitleTextSize(xmlContainer.scaleFont(axisTitleTextSize));
        // x轴标题
        if (xTitle != null)
        {
            renderer.setXTitle(ExpressionEvaluator.evaluateText(xmlContainer, xTitle, 0, null));
        }
        // y轴标题
        if (yTitle != null)
        {
            renderer.setYTitle(ExpressionEvaluator.evaluateText(xmlContainer, yTitle, 0, null));
        }
        //边框间隔设置
        if (margin != null)
        {
            // Margins apply only when there are exactly four items; other counts are ignored, and
            // a non-integer item throws out of this method because this code is outside the try
            // below.
            String[] marginArr = margin.split(",");
            if (marginArr.length == 4)
            {
                int[] marginInt = new int[4];
                for (int i = 0; i < 4; i++)
                {
                    marginInt[i] = Integer.parseInt(marginArr[i]);
                }
                renderer.setMargins(marginInt);
            }
        }
        // 边框颜色 
        if (marginColor != null)
        {
            renderer.setMarginsColor(Color.parseColor(marginColor));
        }
        // x轴最小值设置
        try 
        {      
            // Axis bounds accept '[key]' parts and expressions; any failure here, including a
            // missing key, skips the remaining bounds and the bar spacing, but the settings after
            // the catch still run.
            renderer.setXAxisMin(Double.parseDouble(ExpressionEvaluator.evaluateText(xmlContainer, getRealValue(xAxisMin), 0, null)));
            // x轴最大值设置
            renderer.setXAxisMax(Double.parseDouble(ExpressionEvaluator.evaluateText(xmlContainer, getRealValue(xAxisMax), 0, null)));
            // y轴最小值设置
            renderer.setYAxisMin(Double.parseDouble(ExpressionEvaluator.evaluateText(xmlContainer, getRealValue(yAxisMin), 0, null)));
            // y轴最大值设置
            double num;
            if (!TextUtils.isEmpty(yAxisMax))
            {
                
                num = Double.parseDouble(ExpressionEvaluator.evaluateText(xmlContainer, getRealValue(yAxisMax), 0, null));
                // While updating, the y maximum can only grow: a configured 80 against a current
                // 120 keeps 120.
                if (updating)
                {
                    if (num > renderer.getYAxisMax())
                    {
                        renderer.setYAxisMax(num);
                    }
                }
                else
                {
                    renderer.setYAxisMax(num);
                }
            }
            
            // bar condition
            if ("bar".equals(type))
            {
                // 柱形间距
                renderer.setBarSpacing(Double.parseDouble(space));
            }
            
        } 
        catch (Exception e) 
        {		
            e.printStackTrace();
        }
      
        // 是否允许移动
        renderer.setPanEnabled(Boolean.parseBoolean(moveHorizontal),Boolean.parseBoolean(moveVertical));
        // 是否允许缩放
        renderer.setZoomEnabled(Boolean.parseBoolean(zoomEnabledX),Boolean.parseBoolean(zoomEnabledY));
        // 网格是否可见
        renderer.setShowGrid(Boolean.parseBoolean(showGrid));
        // 网格颜色
        renderer.setGridColor(Color.parseColor(gridColor));
        
        renderer.setShowGridX(Boolean.parseBoolean(showXGrid));
        renderer.setShowGridY(Boolean.parseBoolean(showYGrid));
        //xTextLabels
        if (xTextLabels != null ) 
        {
        	 
        	// An '@' value is replaced by its localized string and stored back, so the lookup
        	// happens only once.
        	if (xTextLabels.startsWith("@") ) 
        	{
        		xTextLabels =  I18nResources.getLocalizedString(xmlContainer.getPageInfo(), xTextLabels);
			}
        	
        	// A failed lookup ends the method here, so every setting after this point, such as
        	// label colors, alignment, pan limits and zoom rate, stays at the library defaults.
        	if (xTextLabels == null) 
        	{
        		LogUtils.logWarn(TAG, "init ChartView fail, please check your xml setting!");
				return;
			}
        	
        	String[] xArray = xTextLabels.split(",");
        	// 0 hides the numeric x labels so that only the text labels show, at x = 1, 2, ...,
        	// the same 1-based indices that parseData writes.
        	renderer.setXLabels(0);
        	  for (int i = 0;i < xArray.length; i++)
        	  {
        		  renderer.addXTextLabel(i+1, xArray[i]);
        	  }
        }
         //xLabelNum
        if (xLabelNum != null) 
        {
        	// This is set after the text labels, so a configured xLabelNum turns numeric labels
        	// back on next to them.
        	renderer.setXLabels(Integer.parseInt(xLabelNum));            
        }
        //yLabelNum
        if (yLabelNum != null) 
        {
        	renderer.setYLabels(Integer.parseInt(yLabelNum));  
          
        }
        //xLabelsColor x轴标注文字颜色
        renderer.setXLabelsColor(Color.parseColor(xLabelsColor));
        //yLabelsColor y轴标注文字颜色
        renderer.setYLabelsColor(0, Color.parseColor(yLabelsColor));
        // x轴标注文字对齐设置
        if ("right".equals(xLabelsAlign))
        {
            renderer.setXLabelsAlign(Paint.Align.RIGHT);
        }
        else if ("left".equals(xLabelsAlign)) 
        {
            renderer.setXLabelsAlign(Paint.Align.LEFT);
        }
        else 
        {
            renderer.setXLabelsAlign(Paint.Align.CENTER);
        }
        // y轴标注文字对齐设置
        if ("right".equals(yLabelsAlign))
        {
            renderer.setYLabelsAlign(Paint.Align.RIGHT);
        }
        else if ("left".equals(yLabelsAlign))
        {
            renderer.setYLabelsAlign(Paint.Align.LEFT);
        }
        else
        {
           renderer.setYLabelsAlign(Paint.Align.CENTER);
        }

        // 设置允许移动的额度范围。new double[] {-5,5,-5,5}） = minX, maxX, minY, and
        // maxY
        if (moveLimits != null)
        {
            String[] mvaluesArr = moveLimits.split(",");
            // A single value is used for all four limits; for example, "10" sets minX, maxX, minY
            // and maxY to 10.
            if (mvaluesArr.length == 1)
            {
                double limitValue = Double.parseDouble(mvaluesArr[0]);
                renderer.setPanLimits(new double[] {limitValue, limitValue, limitValue, limitValue});
            }
            else if (mvaluesArr.length == 4)
            {
                renderer.setPanLimits(new double[] {Double.parseDouble(mvaluesArr[0]),
                    Double.parseDouble(mvaluesArr[1]), Double.parseDouble(mvaluesArr[2]), Double.parseDouble(mvaluesArr[3])}); 
            }
            else
            {
                LogUtils.logWarn(TAG, "moveLimits setting error");
            }            
        }
        // 设置缩放比率
        renderer.setZoomRate(Float.parseFloat(zoomRate));
        // 是否显示坐标轴线
        renderer.setShowAxes(Boolean.parseBoolean(showAxes));
        // 坐标轴线颜色
        renderer.setAxesColor(Color.parseColor(axesColor));
        // 标签字体大小
        renderer.setLabelsTextSize(xmlContainer.scaleFont(labelsTextSize));
        // 标签颜色
        renderer.setLabelsColor(Color.parseColor(labelsColor));
        // 是否显示系列名称
        renderer.setShowLegend(Boolean.parseBoolean(showSeriesName));
        // 是否适应大小
        renderer.setFitLegend(Boolean.parseBoolean(fitLegend));
        
    }
    
    /**
     * 向一个序列添加新的点
     * 
     * @param xSerie 由序列号组成的字符串。如："1,2,5,3,6"
     * @param ySerie 由序列号组成的字符串。如："1,9,2,8,5"
     */
    public void updateLineChart(String xSerie, String ySerie, boolean limitSize)
    {
        // Series i, for i from 0 to count-1, reads group i of both strings, so both strings need
        // at least count groups and mDataSet needs at least count series.
        int count = Integer.parseInt(series);
        String[] xArr = xSerie.split(";");
        String[] yArr = ySerie.split(";");
        
        for (int i = 0; i < count; i++)
        {
            XYSeries xySeries = mDataSet.getSeriesAt(i);
            // limitSize clears the series first so that the new points replace the old ones;
            // otherwise they are appended.
            if (limitSize)
            {
                xySeries.clear();
            }
            String[] xValue = xArr[i].split(",");
            String[] yValue = yArr[i].split(",");
            if (xValue.length != yValue.length)
            {
                LogUtils.logWarn(TAG, "xValue=" + xSerie + "  yValue=" + ySerie 
                        + "，x轴y轴坐标个数不相等，无法渲染曲线");
                // Returning here leaves the earlier series updated and skips the repaint.
                return;
            }
            for (int j = 0; j < xValue.length; j++)
            {
                if (!ViewUtils.isNumeric(xValue[j]) || !ViewUtils.isNumeric(yValue[j]))
                {
                    LogUtils.logWarn(TAG, "数据格式错误：图表控件只能处理数字数据。 xValue=" + xSerie + "  yValue=" + ySerie);
                    return;
                }                
                xySeries.add(Double.parseDouble(xValue[j]), Double.parseDouble(yValue[j]));
            }
            // A sorted copy of the y values gives the lowest and highest new points, which widen
            // the y range when they fall outside it; for example, y "3,9,1" against an axis of
            // 0..5 raises the maximum to 9 and keeps the minimum.
            double[] yNum = new double[yValue.length];
            for (int j = 0; j < yValue.length; j++)
            {
                yNum[j] = Double.parseDouble(yValue[j]);
            }
            Arrays.sort(yNum);
            double yMin = yNum[0];
            if (yMin < mRenderer.getYAxisMin())
            {
                if (yMin == mRenderer.getXAxisMin())
                {
                    yMin += 0.01;
                }
                mRenderer.setYAxisMin(yMin);
            }
            
            if (yNum[yNum.length - 1] > mRenderer.getYAxisMax())
            {
                mRenderer.setYAxisMax(yNum[yNum.length - 1]);
            }
        }
        mChartView.repaint();
    }
    
    /**
     * 向第i条序列添加新的点
     * 
     * @param index 第i条序列
     * @param newX 新的x坐标点
     * @param newY 新的y坐标点
     */
    public void updateLineChart(int index, double newX, double newY)
    {
        // Appends a single point without touching the axis range, unlike the string version.
        XYSeries xySeries = mDataSet.getSeriesAt(index);
        xySeries.add(newX, newY);           
        mChartView.repaint();
    }
    
    /**
     * 更新柱形图 
     * 
     * @param value 数据
     */
    public void updateBarChart(String value)
    {
        // Removes the first count series by always taking index 0, then rebuilds them from value;
        // addData2BarDataSet may then move the y maximum to the new largest value plus one.
        int count = Integer.parseInt(series);
        for (int i = 0 ; i < count; i++)
        {
            mDataSet.removeSeries(0);
        }
        addData2BarDataSet(mDataSet, value);    
        mChartView.repaint();
    }
    
    public String getType()
    {
    	return type;
    }
    
    public double getXAxisMax()
    {
    	// Reads the renderer, so it needs init() to have built it.
    	return mRenderer.getXAxisMax();
    }
    
    public double getYAxisMax()
    {
    	return mRenderer.getYAxisMax();
    }
    
    public XYMultipleSeriesRenderer getmRenderer()
    {
    	return mRenderer;
    }
    
	@Override
	public JSONObject getData()
	{
		// Holds the last parsed response, or null before any successful load.
		return data;
	}
	
    /**
     * 刷新图表
     */
    public void refresh()
    {
    	// Sends every later successful load to updateChart(); the flag is never reset.
    	refresh = true;
        try
        {
            // The raw url is passed, and requestData evaluates it.
            requestData(url, method);
        }
        catch (com.garrevan.view.exception.CloudWindowException e)
        {
            e.printStackTrace();
        }
        
    }
    
    private void updateChart()
    {
    	// Line charts replace their points from the current data; every other type is redrawn as
    	// bars.
    	if ("line".equals(type))
        {
            updateLineChart(ExpressionEvaluator.evaluate(xmlContainer, getRealValue(xValues)),
            		ExpressionEvaluator.evaluate(xmlContainer, getRealValue(yValues)), true);
        }
        else
        {
        	updateBarChart(ExpressionEvaluator.evaluate(xmlContainer, getRealValue(values))); 
        }
    }
    
    /**
     * 设置x轴最大值 
     * 
     * @param value x轴最大值
     */
    
    public void setXAxisMax(double value)
    {
        // These setters change only the renderer; the change shows at the next repaint.
        mRenderer.setXAxisMax(value);
    }
    
    /**
     * 设置x轴最小值 
     * 
     * @param value x轴最小值
     */
    public void setXAxisMin(double value)
    {
        mRenderer.setXAxisMin(value);
    }
    
    /**
     * 设置y轴最大值 
     * 
     * @param value y轴最大值
     */
    public void setYAxisMax(double value)
    {
        mRenderer.setYAxisMax(value);
    }
    
    /**
     * 设置图表显示文字标签 
     * 
     * @param textLabels x轴上显示的文字标签
     */
    public void setXtextLabels(String textLabels)
    {
    	// Old text labels are cleared and numeric labels hidden, then the new labels are placed at
    	// x = 1, 2, ... and the chart is repainted.
    	String xTextLabelArr[] =  textLabels.split(",");
		mRenderer.clearXTextLabels();
		mRenderer.setXLabels(0);
		for (int i = 0; i < xTextLabelArr.length; i++) 
		{
			mRenderer.addXTextLabel(i+1, xTextLabelArr[i]);
		}
		
		mChartView.repaint();
    }
    
    @Override
    public void removeData()
    {
    }
    
    /**
     * 清空图表数据
     */
    public void reset()
    {
        // The array is taken before the loop, so removing series from the dataset does not disturb
        // iteration. Each series is emptied, given a single (0,0) point and added back at the end,
        // which restores the original order once all have been moved.
        XYSeries[] seriesArr = mDataSet.getSeries();
        // 删除旧数据
        for (int i = 0; i < seriesArr.length; i++)
        {
            seriesArr[i].clear();
            mDataSet.removeSeries(seriesArr[i]);

            seriesArr[i].add(0, 0);
            mDataSet.addSeries(seriesArr[i]);
        }

        // Axis bounds return to the configured values, evaluated here with evaluate rather than
        // evaluateText; updateChart() then refills the series from the current data.
        mRenderer.setXAxisMin(Double.parseDouble(ExpressionEvaluator.evaluate(xmlContainer, getRealValue(xAxisMin))));
        mRenderer.setXAxisMax(Double.parseDouble(ExpressionEvaluator.evaluate(xmlContainer, getRealValue(xAxisMax))));
        mRenderer.setYAxisMin(Double.parseDouble(ExpressionEvaluator.evaluate(xmlContainer, getRealValue(yAxisMin))));
        mRenderer.setYAxisMax(Double.parseDouble(ExpressionEvaluator.evaluate(xmlContainer, getRealValue(yAxisMax))));
        
        updateChart();
    }
    
    @Override
    public void show()
    {
        // With a url, the chart is built later, when the response arrives; without one, it is
        // built at once from the configured values.
        if (url != null)
        {
            try
            {
                // The url is evaluated here and again inside requestData.
                requestData(ExpressionEvaluator.evaluate(xmlContainer, url), method);
            }
            catch (com.garrevan.view.exception.CloudWindowException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            init();
        }
    }
    
    @Override
    public void setBkImg(String bkImg, boolean isOpaque)
    {
    	// Before init() creates the chart this does nothing; init() applies bkImg again once the
    	// chart exists.
    	if (mChartView == null)
    	{
    		return ;
    	}
        // A value starting with '#' is parsed as a color by Color.parseColor; anything else is
        // loaded as an image.
        if (bkImg.startsWith("#"))
        {
            int color = Color.parseColor(bkImg);
            mChartView.setBackgroundColor(color);
        }
        else
        {
            Drawable b = loadImg(bkImg);
            ViewUtils.setBackground(mChartView, b);
        }
    }

    public void setUpdating(boolean updating)
    {
        this.updating = updating;
    }
}
