/*
 * Activity that lists history entries. initData builds a fixed list of three maps, each holding a
 * "title" and a "time" string. loadViewLayout binds that list into a ListView through a
 * SimpleAdapter that uses the history_item row layout. The back button and the back text both
 * close the activity.
 */
package com.garrevan.view.widget;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.garrevan.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史页面
 *
 */
public class HistoryView extends BaseContainer implements View.OnClickListener
{
    /**
     * Each map becomes one row, and its keys must match the adapter's from-array or that row's
     * fields stay blank.
     */
    private List<Map<String, Object>> initData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> item1 = new HashMap<String, Object>();
        item1.put("title", "item1");
        item1.put("time", "2014-11-26 11:12:30");
        list.add(item1);
        
        Map<String, Object> item2 = new HashMap<String, Object>();
        item2.put("title", "item2");
        item2.put("time", "2014-11-26 11:12:30");
        list.add(item2);
        
        Map<String, Object> item3 = new HashMap<String, Object>();
        item3.put("title", "item2");
        item3.put("time", "2014-11-26 11:12:30");
        list.add(item3);
        return list;
    }

    @Override
    protected void loadViewLayout() 
    {
        setContentView(R.layout.history_page);
        LinearLayout historyPage = (LinearLayout) findViewById(R.id.history_layout);
        android.widget.ListView historyList = (android.widget.ListView) historyPage.findViewById(R.id.history_content);
        ImageButton btnHelpBack = (ImageButton) historyPage.findViewById(R.id.btn_history_back);
        android.widget.TextView textHelpBack = (android.widget.TextView) historyPage.findViewById(R.id.text_history_back);
        btnHelpBack.setOnClickListener(this);
        textHelpBack.setOnClickListener(this);
        
        // SimpleAdapter pairs the from and to arrays by position, so "title" fills
        // hostory_item_title and "time" fills hostory_item_time. Reordering one array without the
        // other swaps the two fields.
        SimpleAdapter adapter = new SimpleAdapter(this, initData(), R.layout.history_item,
                new String[] {"title", "time"}, 
                new int[] {R.id.hostory_item_title, R.id.hostory_item_time});
        historyList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v)
    {
        this.finish();
    }
}
