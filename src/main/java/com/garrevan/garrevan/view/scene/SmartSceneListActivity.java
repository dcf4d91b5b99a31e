/*
 * Hosts two swipeable pages, the scene list at index 0 and the scene records at index 1, with the
 * two title texts acting as tabs. processLogic builds the pager and a page listener that stores
 * currentPage and swaps the title colours. Title taps, the 10049 message and the "jumpRecord"
 * extra all change page through setCurrentItem, which fires that listener. The add button opens
 * the add-scene page.
 */
package com.garrevan.garrevan.view.scene;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.baseapp.R;
import com.garrevan.view.widget.CustomViewPager;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SmartSceneListActivity extends BaseActivity implements View.OnClickListener {

    private View addButton;
    private TextView titleTv, title2Tv;
    private CustomViewPager viewPager;

    private PagerAdapter pagerAdapter;
    private List<Fragment> fragmentList;
    /**
     * Set only in onPageSelected; its initial 0 matches the pager's default first page.
     */
    private int currentPage;

    @Override
    protected void findViewById() {

        addButton = findViewById(R.id.btn_fun1);
        titleTv = (TextView) findViewById(R.id.title);
        title2Tv = (TextView) findViewById(R.id.title2);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
    }

    @Override
    protected void handleMsg(Message msg) {
        // Moves to the records page only when the list page is showing and obj equals what; this
        // override does not call super.handleMsg.
        if (msg.what == 10049 && currentPage == 0 && msg.obj instanceof Integer
                && (Integer) msg.obj == msg.what) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_list_new);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_fun1) {
            Intent intent = AppPages.createIntent("app_smart_scene_add_new");
            // Passes 3 for "isAddOrLookOrEdit" to the add-scene page.
            intent.putExtra("isAddOrLookOrEdit", 3);
            startActivity(intent);

        } else if (viewId == R.id.title) {
            if (currentPage == 1) {
                viewPager.setCurrentItem(0);
            }

        } else if (viewId == R.id.title2) {
            // Moves to the records page and broadcasts 10049 with the same number as obj, which
            // the number-entry screen treats as a signal to stay open.
            if (currentPage == 0) {
                viewPager.setCurrentItem(1);
                BroadcastHandler.sendMsg(10049, 10049);
            }
        }
    }

    @Override
    protected void processLogic() throws Exception {

        // Order matters: index 0 must be the list and index 1 the records, because onPageSelected,
        // handleMsg and the title taps all assume it.
        fragmentList = new ArrayList<>();
        fragmentList.add(new SmartSceneListFragment());
        fragmentList.add(new SmartSceneRecordFragment());

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragmentList.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }
        };
        viewPager.setAdapter((FragmentPagerAdapter) pagerAdapter);
        // A limit of 2 covers both pages, so neither fragment is torn down when switching tabs.
        viewPager.setOffscreenPageLimit(2);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only two pages exist, so the switch has no default branch; the active title gets
                // txt_title and the other gets txt_title_gray.
                currentPage = position;
                switch (currentPage) {
                    case 0:
                        titleTv.setTextColor(getResources().getColor(R.color.txt_title));
                        title2Tv.setTextColor(getResources().getColor(R.color.txt_title_gray));
                        break;

                    case 1:
                        titleTv.setTextColor(getResources().getColor(R.color.txt_title_gray));
                        title2Tv.setTextColor(getResources().getColor(R.color.txt_title));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The listener is attached first, so this jump also updates currentPage and the title
        // colours.
        if (getIntent().getBooleanExtra("jumpRecord", false)) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected void setListener() {
        addButton.setOnClickListener(this);
        titleTv.setOnClickListener(this);
        title2Tv.setOnClickListener(this);
    }
}
