/*
 * Lets the user pick one device for the charging center and returns its id to the caller.
 * processLogic wires the adapter and the row click listener, preselects a device passed in the
 * "deviceId" extra, then posts loadDevices. loadDevices rebuilds the shared devices list from
 * DeviceManager2 and switches between the list, the no-support view and the exception view.
 * Tapping a row stores selectedDevice and enables the finish button, and onClick then returns that
 * device's id with RESULT_OK. A second path, pollTask, drains pendingModelIds one request at a
 * time and uses failCount and requestCount to choose the exception view when every request failed.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.DeviceConfigType;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.helper.DeviceConfig;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.adapter.ChargingCenterSelDeviceAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CharingCenterDeviceSelActivity extends BaseActivity implements View.OnClickListener {

    private String logTag = CharingCenterDeviceSelActivity.class.getSimpleName();

    private View topBar;
    private TextView titleView9;

    /**
     * Model ids still waiting for a config request; pollTask removes the head each time it sends
     * one, and loadDevices clears it.
     */
    private List<String> pendingModelIds = new ArrayList<String>();
    /**
     * Backing list handed to the adapter; loadDevices clears and refills it, and pollTask appends
     * to it.
     */
    private List<BaseDevice> devices = new ArrayList<>();
    /**
     * Config types whose network type is 2, gathered by cacheDeviceType and matched against device
     * model ids in pollTask.
     */
    private List<DeviceConfigType> configTypes = new ArrayList<>();
    private RecyclerView deviceRecyclerView;
    private Button funButton;
    private ChargingCenterSelDeviceAdapter adapter;
    private String deviceId;
    /**
     * Device the finish button will return; set from the intent extra or a row tap, and null until
     * one of those happens.
     */
    private BaseDevice selectedDevice;

    private View noSupportLayout;
    private View exceptionLayout;
    /**
     * failCount and requestCount are compared in pollTask, where equal and non-zero means every
     * request failed; loadDevices resets both to zero.
     */
    private int failCount;
    private int requestCount;
    private View loadingFailView;

    /**
     * Handler on the thread that created the activity, used to defer loadDevices and to pace
     * pollTask.
     */
    private Handler handler = new Handler();

    @Override
    protected void findViewById() {
        super.findViewById();
        topBar = findViewById(R.id.top);
        titleView9 = (TextView) findViewById(R.id.title);
        deviceRecyclerView = (RecyclerView) findViewById(R.id.device_recyclerview);
        funButton = (Button) findViewById(R.id.btn_fun_text);
        noSupportLayout = findViewById(R.id.no_support_device_layout);
        exceptionLayout = findViewById(R.id.exception_layout);
        loadingFailView = findViewById(R.id.loading_fail);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {

        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_charging_center_sel_device);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fun_text:
                // With no selection the click does nothing; a hidden device shows a toast and
                // keeps the screen open instead of returning.
                if (selectedDevice != null){
                    if (selectedDevice.isHidden()) {
                        CommonUtils.showShortToast(getString(R.string.card_4g_cancelled));
                    } else {
                        Intent intent = new Intent();
                        // The caller reads the chosen id back from the "deviceId" extra of the
                        // result intent.
                        intent.putExtra("deviceId", selectedDevice.getId());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            case R.id.loading_fail:
                // Tapping the loading-failure view retries by rebuilding the list from scratch.
                loadDevices();
                break;
        }
    }

    @Override
    protected void processLogic() throws Exception {
        titleView9.setText(R.string.select_devices);
        funButton.setVisibility(View.VISIBLE);
        funButton.setText(R.string.finish);
        funButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.text_color_white));

        adapter = new ChargingCenterSelDeviceAdapter(devices);
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // The tapped row's item becomes the pending selection and the adapter is told its
                // id so it can mark that row; the finish button stays enabled from here on.
                selectedDevice = (BaseDevice) adapter.getItem(position);
                LogUtils.logInfo(logTag, "onItemClick : " + selectedDevice.getId() + ","
                        + selectedDevice.getName());
                CharingCenterDeviceSelActivity.this.adapter.setSelectedDeviceId(selectedDevice.getId());
                funButton.setEnabled(true);
            }
        });
        deviceId = getIntent().getStringExtra("deviceId");
        LogUtils.logInfo(logTag, "processLogic deviceId : " + deviceId);
        // An id passed by the caller preselects that device, so finish is usable at once; without
        // one, finish stays disabled until a row is tapped.
        if (deviceId != null){
            selectedDevice = DeviceManager2.getInstance().findDevice(deviceId);
            funButton.setEnabled(true);
        }else{
            funButton.setEnabled(false);
        }
        adapter.setSelectedDeviceId(deviceId);
        // Posting runs loadDevices on a later turn of the message loop, after this method has
        // returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadDevices();
            }
        });
    }

    @Override
    protected void setListener() {
        funButton.setOnClickListener(this);
        loadingFailView.setOnClickListener(this);
    }

    private void onNetworkTypeFail() {
        failCount ++;
        LogUtils.logInfo(logTag, "onGetDeviceNetworkTypeFail："+failCount);
    }

    /**
     * 加载可选的设备列表
     */
    private void loadDevices() {
        // Resets all list state first so a retry from the failure view starts clean: the shown
        // devices, the pending model ids and both counters.
        closeDialog();
        deviceRecyclerView.setVisibility(View.VISIBLE);
        noSupportLayout.setVisibility(View.GONE);
        exceptionLayout.setVisibility(View.GONE);
        devices.clear();
        pendingModelIds.clear();
        failCount = 0;
        requestCount = 0;

        List<BaseDevice> foundDevices = DeviceManager2.getInstance().getDevices();
        // A device is kept only if its MAC passes every check in the condition below; a device
        // failing any one of them is skipped.
        for (BaseDevice d : foundDevices) {
            String mac = d.getMac();
            if (TextUtils.isEmpty(mac)
                    || mac.startsWith("")
                    || !DeviceConfig.isValidChinaMobile(mac)
                    ){
                continue;
            }
            devices.add(d);
        }
        adapter.setList(devices);
        // An empty result shows the no-support view, otherwise the list is shown; the exception
        // view is hidden either way.
        if (devices.isEmpty()) {
            deviceRecyclerView.setVisibility(View.GONE);
            noSupportLayout.setVisibility(View.VISIBLE);
            exceptionLayout.setVisibility(View.GONE);
        } else {
            deviceRecyclerView.setVisibility(View.VISIBLE);
            noSupportLayout.setVisibility(View.GONE);
            exceptionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 缓存一个产品类型
     */
    private void cacheDeviceType(DeviceConfigType config) {
        // Only configs with network type 2 are kept for matching in pollTask.
        if (config.getNetworkType() == 2){
            configTypes.add(config);
        }
        // The network type is recorded only for a model id found neither in networkTypeMap nor in
        // networkTypeJson (optInt returns -1 when the key is absent); for example, a new model
        // with type 2 is added to both.
        if (!AppContext.networkTypeMap.containsKey(config.getModelId())) {
            if (AppContext.networkTypeJson == null)
                AppContext.networkTypeJson = new JSONObject();
            int type = AppContext.networkTypeJson.optInt(config.getModelId(), -1);
            if (type == -1) {
                AppContext.networkTypeMap.put(config.getModelId(), config.getNetworkType());
                try {
                    AppContext.networkTypeJson.put(config.getModelId(), config.getNetworkType());
                    CacheManager.putAll(new String[]{}, new String[]{});
                } catch (Exception ex) {
                    LogUtils.logInfo(logTag, ex.getMessage());
                }
            }
        }
    }

    /**
     * Runs every 100 ms while model ids remain, sending one config request for the head of
     * pendingModelIds and removing it, so requests go out one at a time in list order.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (pendingModelIds == null || pendingModelIds.isEmpty()) {
                closeDialog();

                // Each device is added at most once, at its first config type with a matching
                // model id, because of the break.
                if (!configTypes.isEmpty()) {
                    List<BaseDevice> foundDevices = DeviceManager2.getInstance().getDevices();
                    for (BaseDevice d : foundDevices) {
                        for (DeviceConfigType configType : configTypes) {
                            if (d.getModelId().equals(configType.getModelId())) {
                                devices.add(d);
                                break;
                            }
                        }
                    }
                    if (adapter != null) {
                        adapter.setList(devices);
                    }
                }
                // With no requests, or with at least one success, the list or the no-support view
                // follows from whether devices is empty; for example, 3 requests with 3 failures
                // shows the exception view, while 3 requests with 1 failure shows the list.
                if (requestCount == 0 || requestCount != failCount) {
                    if (devices.isEmpty()) {
                        deviceRecyclerView.setVisibility(View.GONE);
                        noSupportLayout.setVisibility(View.VISIBLE);
                        exceptionLayout.setVisibility(View.GONE);
                    } else {
                        deviceRecyclerView.setVisibility(View.VISIBLE);
                        noSupportLayout.setVisibility(View.GONE);
                        exceptionLayout.setVisibility(View.GONE);
                    }
                }else{
                    deviceRecyclerView.setVisibility(View.GONE);
                    noSupportLayout.setVisibility(View.GONE);
                    exceptionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                AccountDeviceRequests.getDeviceModelConfig(pendingModelIds.get(0));
                pendingModelIds.remove(0);
                handler.postDelayed(this, 100L);
            }
        }
    };

}
