/*
 * A list widget that loads an array of JSON rows on a background thread and shows each row through
 * the widget's child views. The rows come from one of three sources: a remote URL, an inline data
 * expression or a local common-data query. processData rebuilds the shared mDataList under its
 * lock and posts REFRESH_LIST_DATA, and the handler then gives the adapter a fresh copy, so the
 * adapter never iterates the list being rebuilt. operaValue holds the current row index as a
 * string: getView, item clicks and child touches set it before conditions run, and getData and
 * removeData read it.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.http.CustomRequest;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.view.R;
import com.garrevan.view.data.DataHolder;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ExpressionEvaluator;
import com.garrevan.view.helper.ViewUtils;
import com.ixritec.ralvitra.bean.export.Custom;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.HttpProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表
 */
public class ListView extends BaseView implements DataHolder {
	private static final String TAG = ListView.class.getSimpleName();

	private final static int REFRESH_LIST_DATA = 9001;

	/**
	 * Last parsed response or query result; only its "data" array is used.
	 */
	private JSONObject dataJson;

	private LayoutInflater inflater;

	private MyListAdapter adapter;

	/**
	 * Rows shared between the loader thread and the adapter; every rewrite of this list happens
	 * while holding its lock.
	 */
	private ArrayList<JSONObject> mDataList;

	private String url = null;// 请求获取数据的接口
	private String type = null;// 使用通用查询方式DBUtils
	private String data = null;// 无需请求接口、直接解析的列表数据
	private String divider = null;// item之间的分割线
	private String sortColumn = null;// 通用查询DBUtils排序字段
	private String sortType = null;// 通用查询DBUtils排序方式
	private String itemHeight = null;// 列表中子项控件的高度
	/**
	 * Condition executed for each row as getView binds it, after operaValue points at that row.
	 */
	private Condition logic = new Condition();

	public ListView(Context context) {
		super(context);
		view = new android.widget.ListView(context);
		view.setId(sViewId);
		mDataList = new ArrayList<JSONObject>();
		// Instance initializers run before the constructor body, so the handler field is already
		// non-null here.
		handler.addSelf(handler);
	}

	/**
	 * For rows whose dvid matches one command aid, value holds escaped JSON: backslashes are
	 * stripped, and the first entry of its "as" object becomes the row's dvid and value, e.g.
	 * value {\"as\":{\"k1\":\"v1\"}} gives dvid k1 and value v1. A null entry value returns null
	 * so the caller drops the row; on a parse error the row comes back unchanged.
	 */
	private JSONObject convertData(JSONObject json) {
		if (json != null) {
			String dvid = json.optString("dvid");
			String value = json.optString("value");
			try {
				if (Constant.IR_KTB_AID.SEND_THIRD_OPT_CODE.getAid().equals(dvid)) {
					String str = value.replaceAll("\\\\", "");
					JSONObject jo = new JSONObject(str);
					jo = jo.optJSONObject("as");
					if (jo != null) {
						Iterator<String> keys = jo.keys();
						if (keys.hasNext()) {
							String key = keys.next();
							String v = jo.optString(key, null);
							if (key == null || v == null) {
								return null;
							}
							json.put("dvid", key);
							json.put("value", v);
						}
					}
				}
			} catch (JSONException e) {
				Logger.error(TAG, "convertData error:" + e.getMessage());
			}

		}
		return json;
	}

	/**
	 * Runs on the loader thread; a non-object element throws, leaving the list partly rebuilt and
	 * no refresh posted.
	 */
	private void processData(JSONArray data) throws JSONException {
		synchronized (mDataList) {
			mDataList.clear();
			boolean isSpecialDevice = ViewUtils.isSpecialDevice(xmlContainer.getDevice());
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				// 特定设备的数据需要转换格式
				if (url != null && isSpecialDevice) {
					obj = convertData(obj);
				}
				// Null means convertData rejected the row, so it is skipped rather than stored.
				if(obj!=null){
					// 合成一个List
					mDataList.add(obj);
				}
			}
		}
		// 通知刷新列表
		handler.sendEmptyMessage(REFRESH_LIST_DATA);
		Logger.info(TAG, "get timer task list ok");
	}
	
	
	/**
	 * @Description 获取列表数据
	 */
	private void queryDataSource() {
		// 在子线程中获取数据，失败时最多重试3次
		new Thread() {
			
			JSONArray dataArray = null;
			
			// count is the attempt number, starting at 1. A retry recurses with count + 1 only
			// while that stays at or below 3, so at most three attempts are made, one second
			// apart. Sources are checked in order: url, then inline data, then the common-data
			// type.
			private void request(final int count) throws JSONException{
				if (url != null) {
					// The URL is first expanded against the container's expressions, then made
					// absolute by getUrl.
					String requestUrl = getUrl(ExpressionEvaluator.evaluate(xmlContainer, url));
					// URLs containing this host marker use a blocking CustomRequest on this
					// thread; all others go through HttpProxy with a callback.
					if (requestUrl.contains("newapi.iotcloud.example")) {//新一代
						CustomRequest re = new CustomRequest(requestUrl, "GET");
						HttpUtil.execute(re);
						// An unfinished request counts as a failure and is retried; a finished one
						// without a "data" key leaves the list untouched.
						if(re.isFinished()){
							dataJson = re.getResult();
							if (dataJson.has("data")) {
								dataArray = dataJson.getJSONArray("data");
								processData(dataArray);
							}
						}else{
							Logger.error(TAG, "数据请求错误：" + re.getMessage());
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Example: attempt 1 fails and retries as 2, then as 3; at 3, count +
							// 1 is 4, so no further retry happens.
							if(count + 1 <= 3){
								try {
									request(count + 1);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}else{//旧一代
						HttpCallback callback = new HttpCallback<Custom>() {
							@Override
							public void onFailed(String error) {
								Logger.error(TAG, "数据请求错误：" + error);
								// Only this exact timeout error body triggers a retry; any other
								// failure is only logged.
								if("{\"code\":\"-3003\",\"msg\":\"http\u8bf7\u6c42\u8d85\u65f6\"}".equals(error)){
									Logger.error(TAG, "get list data from server error, try again:" + count);
									try {
										sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if(count + 1 <= 3){
										try {
											request(count + 1);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
		
							@Override
							public void onSuccess(Custom object) {
								try {
									// The callback body is parsed as JSON; a parse error is
									// printed and the list stays as it was.
									dataJson = new JSONObject(object.getContent());
									if (dataJson.has("data")) {
										dataArray = dataJson.getJSONArray("data");
										processData(dataArray);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};
		
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("need_login", "");
						HttpProxy.instance().get(requestUrl, params, callback);
					}					
				} else if (data != null) {
					// Inline data is evaluated as an expression first, and the result must be a
					// JSON array string.
					String dataStr = ExpressionEvaluator.evaluate(xmlContainer, data);
					dataArray = new JSONArray(dataStr);
					processData(dataArray);
				} else {
					Logger.info(TAG, "数据种类：type=" + type);
					// type is evaluated as an expression, then queried with the optional sort
					// column and direction; the result must be a JSON object, and only its "data"
					// array is used.
					String commonData = DBUtil.getInstance().queryCommonData(
							ExpressionEvaluator.evaluate(xmlContainer, type), sortColumn, sortType);
					dataJson = new JSONObject(commonData);
					if (dataJson.has("data")) {
						dataArray = dataJson.getJSONArray("data");
						processData(dataArray);
					}
				}
			}

			@Override
			public void run() {
				try {
					request(1);
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}.start();
	}

	/**
	 * Returns the row at operaValue, or null when no row is selected, the list is empty or the
	 * index is out of range; e.g. operaValue "2" with three rows gives the third row.
	 */
	@Override
	public JSONObject getData() {
		if (operaValue != null && mDataList != null && mDataList.size() > 0) {
			int index = Integer.parseInt(operaValue);
			if(index >= 0 && index < mDataList.size()){
				synchronized (mDataList) {
					return mDataList.get(index);
				}
			}
		}
		return null;
	}
	
	public String getUrl(String path){
		if(path.contains("http://")||path.contains("https://")){//绝对url处理
			return path;
		}
		return ServerConfig.apiV2Base + path;
	}

	/**
	 * @Description 重新获取列表数据
	 */
	public void refresh() {
		// Each call starts a new loader thread and none cancels another, so the last one to finish
		// decides the rows.
		queryDataSource();
	}

	/**
	 * @Description 刷新List自身
	 */
	public void refreshShow() {
		// Redraws from the adapter's current copy without reloading data.
		if (adapter != null) {
			adapter.refresh();
		}
	}

	@Override
	public void removeData() {
		if (mDataList != null && adapter != null) {
			synchronized (mDataList) {
				// Removes the row at operaValue from the shared list, then hands the adapter a new
				// copy, since the adapter keeps its own list.
				mDataList.remove(Integer.parseInt(operaValue));
				adapter.setDataList(mDataList);
			}
			adapter.refresh();
		}
	}

	/**
	 * 设置当前的ListItem在整个列表中的位置。
	 */
	public void setCurrentItem(int index) {
		operaValue = String.valueOf(index);
	}
	
	/**
	 * Inline data is stored only for non-data devices; otherwise the call is ignored.
	 */
	public void setData(String d, boolean isDataDevice){
		if(!isDataDevice){
			this.data = d;
		}
	}
	
	@Override
	public void setEventListener() {
		if (listeners != null) {
			for (final Listener listener : listeners) {
				// Both listener types record the tapped position in operaValue before running the
				// condition, so getData inside it returns that row. When several listeners share a
				// type, the last one set replaces the earlier ones.
				if ("itemLongClick".equals(listener
						.getType())) {
					((android.widget.ListView) view)
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								@Override
								public boolean onItemLongClick(
										AdapterView<?> parent, View itemView,
										int position, long id) {
									operaValue = String.valueOf(position);
									DeviceViewHelper.executeCondition(
											xmlContainer,
											listener.getCondition(), name);
									// Returning true consumes the long press, so no item click
									// follows it.
									return true;
								}
							});
				}

				if ("itemClick".equals(listener.getType())) {
					((android.widget.ListView) view)
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View itemView, int position, long id) {
									operaValue = String.valueOf(position);
									DeviceViewHelper.executeCondition(
											xmlContainer,
											listener.getCondition(), name);
								}
							});
				}
			}
		} 
	}
	
	public void setLogic(Condition c) {
		this.logic = c;
	}

	@Override
	public void show() {
		android.widget.ListView lv = (android.widget.ListView) view;
		super.show();
		lv.setCacheColorHint(Color.TRANSPARENT);
		// Loading starts before the adapter exists: rows finished early are picked up by the copy
		// below, and later ones arrive through the refresh message.
		queryDataSource();
		inflater = LayoutInflater.from(context);
		adapter = new MyListAdapter();
		synchronized (mDataList) {
			// setDataList must run before setAdapter, since getCount reads dataList without a null
			// check.
			adapter.setDataList(mDataList);
		}
		
		lv.setAdapter(adapter);
		if (null != divider) {
			// A divider starting with # is a color, the literal "null" removes the default line,
			// and any other value names a drawable loaded for the container's device.
			if (divider.startsWith("#")) {
				lv.setDivider(new ColorDrawable(Color.parseColor(this.divider)));
			} else {
				if("null".equals(this.divider)){// 去除默认的分割线
					lv.setDivider(null);
				}else{
					lv.setDivider(ImageStorageUtils.loadProductDrawable(xmlContainer.getDevice(), divider));
				}				
			}
		}
		// When both row images are set, each row draws its own pressed and normal background, so
		// the list's own background is cleared.
		if (upImg != null && downImg != null) {// 背景由列表项处理
			ViewUtils.setBackground(lv, null);
		}
	}

	/**
	 * 管理列表元素的Adapter
	 */
	private class MyListAdapter extends BaseAdapter {

		/**
		 * The adapter's private copy of the rows; clearing it does not touch mDataList.
		 */
		private List<JSONObject> dataList;

		public MyListAdapter() {
		}

		public void clearDataList() {
			if (dataList != null) {
				dataList.clear();
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply the positions.
			return position;
		}

		/**
		 * Before binding, operaValue is set to this position and the per-row logic condition runs,
		 * so expressions see this row. A new row inflates list_item, adds an inner RelativeLayout
		 * itemHeight dip tall (100 by default) holding one view per child, and caches those views
		 * in a ViewHolder; a recycled row reuses them. Every child is then rebound through
		 * updateView.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			operaValue = String.valueOf(position);
			DeviceViewHelper.executeCondition(xmlContainer, logic, getName());
			ViewHolder holder;
			if (convertView == null) {
				v = inflater.inflate(R.layout.list_item, null);
				if (upImg != null && downImg != null) {
					StateListDrawable d = new StateListDrawable();
					Drawable p;
					if (upImg.startsWith("#")) {
						p = new ColorDrawable(Color.parseColor(upImg));
					} else {
						p = loadImg(upImg);
					}
					Drawable d2;
					if (downImg.startsWith("#")) {
						d2 = new ColorDrawable(Color.parseColor(downImg));
					} else {
						d2 = loadImg(downImg);
					}
					// The pressed state is added first because a StateListDrawable uses the first
					// matching state, and the empty set matches any state.
					d.addState(new int[] { android.R.attr.state_pressed }, d2);
					d.addState(new int[] {}, p);
					ViewUtils.setBackground(v, d);
				}
				RelativeLayout layout = new RelativeLayout(context);
				((RelativeLayout) v).addView(layout);
				if (itemHeight == null) {
					itemHeight = "100";
				}
				// addView without params gave the inner layout default params; width fills the
				// row, and height converts the parsed itemHeight from dip to pixels.
				ViewGroup.LayoutParams p = layout.getLayoutParams();
				if (p != null) {
					p.width = ViewGroup.LayoutParams.MATCH_PARENT;
					p.height = CommonUtils.dip2px(context, xmlContainer.parseValue(itemHeight));
					layout.setLayoutParams(p);
				}
				holder = new ViewHolder();
				for (int i = 0; i < children.size(); i++) {
					View componentView = children.get(i).updateView(null);
					layout.addView(componentView);
					// The holder keeps the view each child holds after updateView(null), at the
					// same index as in children.
					holder.views[i] = children.get(i).getView();
				}
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			for (int i = 0; i < children.size(); i++) {// 侦测用户的操作
				// Child views are made unfocusable so the row itself still receives item clicks.
				holder.views[i].setFocusable(false);
				holder.views[i].setOnTouchListener(new View.OnTouchListener() {

					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						operaValue = String.valueOf(position);
						// Returning false only records the position and lets the touch continue to
						// the child and the list.
						return false;
					}
				});
				// Rebinds each cached view to the child's data for the current position.
				children.get(i).updateView(holder.views[i]);
			}
			return v;
		}

		private class ViewHolder {
			public View[] views = null;

			public ViewHolder() {
				// The array is sized to the children, or 5 when children is null.
				views = new View[null != children ? children.size() : 5];
			}
		}

		public void refresh() {
			notifyDataSetChanged();
		}

		public void setDataList(ArrayList<JSONObject> dataList) {
			if (dataList != null) {
				// ArrayList.clone is shallow, so later clears of mDataList on the loader thread do
				// not change what the adapter shows; a null list is ignored and the old copy is
				// kept.
				this.dataList = (List<JSONObject>) dataList.clone();
				notifyDataSetChanged();
			}
		}
	}

	// 收到刷新消息后更新列表数据
	protected BroadcastHandler handler = new BroadcastHandler() {

		@Override
		public void dispatchMessage(Message msg) {
			// Only the refresh code is handled; before show creates the adapter the message is
			// dropped, and show then copies the rows itself.
			if(msg.what == REFRESH_LIST_DATA){
				if (adapter != null) {
					synchronized (mDataList) {
						adapter.setDataList(mDataList);
					}					
				}
			}
		}
	};
}
