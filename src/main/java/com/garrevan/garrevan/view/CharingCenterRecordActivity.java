/*
 * Shows the account's charging records one page of PAGE_SIZE at a time. processLogic sets up the
 * adapter, resets PageState and enables load-more, then requests page 0. The same requestRecords
 * call serves the first load, each load-more and the retry from the failure view. Results come
 * back as handler messages: 2102 appends the page and advances the page index, and 2103 shows the
 * exception view.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.DeviceChargingRecord;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.view.adapter.ChargingCenterRecordAdapter;
import com.garrevan.garrevan.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class CharingCenterRecordActivity extends BaseActivity implements View.OnClickListener {

    private String logTag = CharingCenterRecordActivity.class.getSimpleName();
    private static final int PAGE_SIZE = 10;

    private View topBar;
    private TextView titleView10;
    private RecyclerView recordRecyclerView;
    private ChargingCenterRecordAdapter adapter;
    private List<DeviceChargingRecord> records = new ArrayList<DeviceChargingRecord>();

    private View noChargingRecordLayout;
    private View exceptionLayout;
    private View loadingFailView;
    /**
     * Holds the zero-based page index sent with each request; it advances only after a successful
     * load, so a retry asks for the same page again.
     */
    private PageState pageState = new PageState();

    @Override
    protected void findViewById() {
        super.findViewById();
        topBar = findViewById(R.id.top);
        titleView10 = (TextView) findViewById(R.id.title);
        recordRecyclerView = (RecyclerView) findViewById(R.id.record_recyclerview);
        noChargingRecordLayout = findViewById(R.id.no_charging_record_layout);
        exceptionLayout = findViewById(R.id.exception_layout);
        loadingFailView = findViewById(R.id.loading_fail);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 2102:
                // msg.obj is cast to the record list without a check, so whatever sends this
                // message must put that type there.
                onRecordsLoaded((List<DeviceChargingRecord>) msg.obj);
                break;
            case 2103:
                onRecordsFailed();
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_charging_record);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loading_fail:
                requestRecords();
                break;
        }
    }

    @Override
    protected void processLogic() throws Exception {
        titleView10.setText(R.string.charging_record);
        adapter = new ChargingCenterRecordAdapter(records);
        recordRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        recordRecyclerView.setAdapter(adapter);
        pageState.reset();
        initLoadMore();
        requestRecords();
    }

    @Override
    protected void setListener() {
        loadingFailView.setOnClickListener(this);
    }

    private void fillTestData(){
        for (int i = 0; i < 20; i ++){
            DeviceChargingRecord record = new DeviceChargingRecord();
            record.setPayPrice(10);
            record.setPayStatus(1);
            record.setPayTime("");
            records.add(record);
        }
        adapter.setList(records);

    }
    private void initLoadMore(){
        adapter.getLoadMoreModule().setLoadMoreView(new DividerItemDecoration());
        adapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                requestRecords();
            }
        });
        // Load-more fires when the user scrolls to the end, but not while the items don't fill the
        // screen, so a short first page doesn't trigger a second request at once.
        adapter.getLoadMoreModule().setEnableLoadMore(true);
        adapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(false);
    }

    private void requestRecords() {
        // Any open dialog is closed before a new one is shown, so repeated calls leave only one
        // progress dialog.
        closeDialog();
        showDialog(getString(R.string.operating));
        recordRecyclerView.setVisibility(View.VISIBLE);
        noChargingRecordLayout.setVisibility(View.GONE);
        exceptionLayout.setVisibility(View.GONE);
        // The response arrives later through handleMsg; nothing here waits for it.
        AccountDeviceRequests.getChargingRecords(PAGE_SIZE, pageState.pageIndex);
    }

    private void onRecordsFailed() {
        LogUtils.logInfo(logTag, "onGetChargingRecordFail：");
        closeDialog();
        // On failure only the exception view stays visible; its retry view calls requestRecords
        // with the unchanged page index.
        recordRecyclerView.setVisibility(View.GONE);
        noChargingRecordLayout.setVisibility(View.GONE);
        exceptionLayout.setVisibility(View.VISIBLE);
    }

    private void onRecordsLoaded(List<DeviceChargingRecord> body) {
        closeDialog();
        // Pages are appended rather than replaced, so records holds every page loaded so far.
        records.addAll(body);
        adapter.setList(records);
        // A short page means there is no more data: 7 records with PAGE_SIZE 10 ends load-more,
        // while exactly 10 marks this load complete so the next scroll asks for another page.
        if (body.size() < PAGE_SIZE){
            adapter.getLoadMoreModule().loadMoreEnd();
        } else{
            adapter.getLoadMoreModule().loadMoreComplete();
        }

        pageState.nextPage();
    }

    /**
     * Tracks which page to request next; reset returns it to page 0.
     */
    private class PageState {
        int pageIndex = 0;
        boolean isFirstPage() {
            return pageIndex == 0;
        }
        void nextPage() {
            pageIndex++;
        }
        void reset() {
            pageIndex = 0;
        }
    }


}
