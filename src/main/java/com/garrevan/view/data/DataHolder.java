package com.garrevan.view.data;

import org.json.JSONObject;

/**
 * 持有数据的控件或动作（列表、图表、HTTP请求、数据库操作），动作中的 [key] 从其数据中取值
 */
public interface DataHolder {

	JSONObject getData();

	void removeData();
}
