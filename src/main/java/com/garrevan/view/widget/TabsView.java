/*
 * Hosts child views as pages of a swipeable ViewPager. show() shows each child and collects its
 * view into itemViews in child order, so a page index equals the child's position, and then
 * installs an adapter over that list. changTab and the page listener both work with those indexes.
 * close() shuts the children down before clearing the pages.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.util.Logger;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.view.ViewPagerAdapter;

import java.util.ArrayList;

/**
 * 多个tab切换view
 */

public class TabsView extends BaseView {

    private ViewPager viewPager;
    private ArrayList<View> itemViews;

    public TabsView(Context context) {
        super(context);
        viewPager = new CustomViewPager(context);
        ((CustomViewPager) viewPager).setScroll(true);
        view = viewPager;
        itemViews = new ArrayList<View>();
    }

    public void changTab(int index) {
        // Indexes are checked against itemViews, which stays empty until show() fills it, so
        // earlier calls only log a warning.
        if (index < 0 || index >= itemViews.size()) {
            Logger.logWarn("TabView", "Tab位置超出范围");
            return;
        }
        viewPager.setCurrentItem(index);
    }

    @Override
    public void close() {
        ViewPager view1 = (ViewPager) view;
        // Children are closed before the page list is cleared and the base close runs.
        for (BaseView baseView : children) {
            baseView.close();
        }
        if(itemViews!=null)
            itemViews.clear();
        super.close();
        viewPager.removeAllViews();
        view1.removeAllViews();
    }

    @Override
    public void setEventListener(Listener rule) {
        final Listener listener = rule;
        // setOnPageChangeListener replaces any earlier listener, so only the rule from the latest
        // call stays active. The selected index is stored in operaValue for every rule type, but
        // only "slide" rules run their condition.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                operaValue = String.valueOf(arg0);
                if ("slide".equals(listener.getType())) {
                    DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    public void show() {
        super.show();
        if (children == null) {
            return;
        }
        for (BaseView baseView : children) {
            // Each child receives this view's hasFit before it shows itself.
            baseView.setHasFit(hasFit);
            itemViews.add(baseView.view);
            baseView.show();
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter(itemViews);
        viewPager.setAdapter(adapter);

    }
}
