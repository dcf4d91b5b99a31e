/*
 * Looks up a ListView in the container by the target name and, by type, either rewrites one
 * existing entry of its JSON data and redraws it, removes its data, or refreshes it. Only a
 * successful rewrite returns true; the other paths, a missing target and an unknown type all
 * return false.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 修改ListView中的数据、删除数据或刷新ListView的动作
 * 
 */
public class ChangeListAction extends BaseAction {
    private String key = null;
    /**
     * A null type is handled the same as "mod".
     */
    private String type = "mod"; // mod del refresh
    private String target = null;

    @Override
    public boolean perform(XmlContainer container, Context context, Object ... args) {
        if(target == null) {
            return false;
        }
        // Currently just ListView change is supported.
        ListView listView = (ListView) container.findView(target);
        if(listView != null) {
            if(type == null || type.equals("mod")) {
                JSONObject data = listView.getData();
                if (data == null || value == null) {
                    return false;
                }
                // The "0" and "down" strings fill the slots where ChartChangeAction passes its
                // decimal and round fields.
                String mValue = getRealValue(container, value, "0", "down", args);
                // A key that is not already in the data is never added; the action then returns
                // false.
                if(data.has(key)) {
                    data.remove(key);
                    try {
                        data.put(key, mValue);
                        listView.refreshShow();
                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if(type.equals("del")) {
                listView.removeData();
            } else if(type.equals("refresh")) {
                listView.refresh();
            }
        }
        return false;
    }
}
