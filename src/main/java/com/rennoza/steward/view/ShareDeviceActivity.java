/*
 * Shows a share code for one device, chosen by the "deviceId" intent extra, and keeps the screen
 * in step with the request for it. processLogic fills the device header and sends the first
 * request. Results come back through handleMsg as message 2015 or 2016, and a tap on the failure
 * view in onClick sends the request again. The flags loading, codeShown and retryRequested are the
 * shared state: each path sets them and then calls getSavedLanguage, which turns them into which
 * of the progress, failure or code views is visible. A status message 9017 saying this device was
 * unbound or reset closes the screen.
 */
package com.rennoza.steward.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bertsir.zbar.utils.d;

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.ralvitra.RalvitraSDK;

import java.util.Date;

import org.json.JSONObject;

public class ShareDeviceActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ShareDeviceActivity.class.getSimpleName();

    private TextView deviceNameView;
    private ImageView deviceIconView;
    protected BaseDevice device;
    private TextView codeTimeView;
    private ImageView codeImageView;
    private View loadingFailView;
    private View loadingProgressView;
    private TextView loadingFailTitleView;
    private View backImageView;
    private View exceptionLayout;
    /**
     * True while a share-code request is outstanding; when codeShown is false, it picks the
     * progress view over the failure view.
     */
    private boolean loading = false;
    /**
     * True once a bitmap is set on codeImageView; it overrides loading, so the code stays visible
     * while it is set.
     */
    private boolean codeShown = false;
    /**
     * False for the request sent on open and true after a user retry, so failure text is toasted
     * only for retries.
     */
    private boolean retryRequested = false;

    /**
     * Rebuilds visibility from the flags. It stops the animation first and restarts it only in the
     * loading state, so the animation never keeps running once the failure view or the code is
     * shown.
     */
    private void getSavedLanguage() {
        LoadingAnimator.stopLoading(loadingProgressView);
        if (!codeShown) {
            if (loading) {
                LoadingAnimator.startLoading(loadingProgressView);
                loadingProgressView.setVisibility(View.VISIBLE);
                loadingFailView.setVisibility(View.GONE);
            } else {
                loadingProgressView.setVisibility(View.GONE);
                loadingFailView.setVisibility(View.VISIBLE);
            }
            exceptionLayout.setVisibility(View.VISIBLE);
            codeImageView.setVisibility(View.GONE);
        } else {
            exceptionLayout.setVisibility(View.GONE);
            codeImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void findViewById() {
        deviceNameView = (TextView) findViewById(R.id.device_name_code_share);
        deviceIconView = (ImageView) findViewById(R.id.icon_device_code_share);
        codeTimeView = (TextView) findViewById(R.id.code_time);
        codeImageView = (ImageView) findViewById(R.id.code);
        loadingFailView = findViewById(R.id.loading_fail);
        loadingProgressView = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
        loadingFailTitleView = (TextView) findViewById(R.id.tv_loading_fail_title);
        backImageView = findViewById(R.id.back_img);
    }

    @Override
    protected void handleMsg(Message msg) {
        String error;
        switch (msg.what) {
            case 2015: // share code received
                loading = false;
                JSONObject json = (JSONObject) msg.obj;
                String sk = json.optString("sk");
                if (!TextUtils.isEmpty(sk)) {
                    // The same pixel size is used for width and height, so the image is square at
                    // 250 dp as converted by CommonUtils.dpToPx.
                    final int sizeInPx = CommonUtils.dpToPx(this, 250);
                    Bitmap bitmap = d.b().a(sk, sizeInPx, sizeInPx);
                    codeImageView.setImageBitmap(bitmap);
                    codeShown = true;
                    // Replaces the timestamp set when the screen opened with the moment the code
                    // arrived.
                    codeTimeView.setText(CommonUtils.formatTimestamp(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
                    getSavedLanguage();
                }
                break;
            case 2016: // share code request failed
                codeShown = false;
                loading = false;
                // Message 2016 carries its error text as a String in obj, and it is shown only
                // when the user asked for the retry.
                error = (String)msg.obj;
                if(retryRequested)
                    CommonUtils.showShortToast(error);
                getSavedLanguage();
                break;
            case 9017: // device status changed
                Object object = msg.obj;
                if(object instanceof String) {
                    Msg statusMsg = MsgParser.parseMsg((String) object);
                    // Only messages for this screen's device count, and only the "unbind" or
                    // "reset" officialId values close it; a null device or an unparsable message
                    // is ignored.
                    if (device != null && statusMsg != null && device.getDeviceId().equals(statusMsg.getDeviceId())
                            && ("unbind".equals(statusMsg.getOfficialId()) || "reset".equals(statusMsg.getOfficialId()))) {
                        LogUtils.logError(TAG, "device has been deleted, finish");
                        finish();
                    }
                }
                break;
        }
    }


    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarColor(R.color.bg_title).init();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_share_device);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.back_img){
            finish();
        }else if(viewId == R.id.loading_fail){
                // Retry checks run in order: network first, then server connection. Each failed
                // check ends with its own toast and sends no request.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                } else {
                    if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                        CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                    } else {
                        // Clearing codeShown makes the refresh below leave the code view. If
                        // device is null, no request goes out and loading stays false, so the
                        // failure view shows again.
                        codeShown = false;
                        if (device != null) {
                            retryRequested = true;
                            AccountDeviceRequests.getShareCode2(device.getDeviceId());
                            loading = true;
                        }
                        getSavedLanguage();
                    }
                }
        }
    }

    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, findViewById(R.id.top));
        Intent intent = getIntent();
        String deviceId = intent.getStringExtra("deviceId");
        device = DeviceManager2.getInstance().findDevice(deviceId);
        retryRequested = false;
        // The first request uses the raw extra, so it goes out even when no device with that id is
        // found. retryRequested is cleared first so that a failure of this request shows no toast.
        AccountDeviceRequests.getShareCode2(deviceId);
        if (device != null) {
            deviceNameView.setText(device.getName());
            Drawable icon = DeviceHelper.loadIcon(device.getModel(),true);
            if (icon != null) {
                deviceIconView.setImageDrawable(icon);
            }
        }
        // Set after the request so the first refresh shows progress until message 2015 or 2016
        // arrives.
        loading = true;
        loadingFailTitleView.setText(R.string.title_get_code_error);
        codeTimeView.setText(CommonUtils.formatTimestamp(new Date().getTime(),"yyyy-MM-dd HH:mm"));
        getSavedLanguage();
    }

    @Override
    protected void setListener() {
        // Only the failure view and the back image react to taps; onClick tells them apart by view
        // id.
        loadingFailView.setOnClickListener(this);
        backImageView.setOnClickListener(this);
    }


}
