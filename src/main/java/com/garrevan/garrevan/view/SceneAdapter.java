package com.garrevan.garrevan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * 联动列表的适配器: 每项显示联动规则的名字
 */
public class SceneAdapter extends BaseAdapter {

    private Context context;
    private JSONArray scenes;

    public SceneAdapter(Context context, JSONArray scenes) {
        this.context = context;
        this.scenes = scenes;
    }

    public void setScenes(JSONArray scenes) {
        this.scenes = scenes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return scenes != null ? scenes.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        return scenes.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(scenes.optJSONObject(position).optString("name"));
        return convertView;
    }
}
