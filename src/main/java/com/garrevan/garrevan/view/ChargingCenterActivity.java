/*
 * Runs a native recharge screen: the user picks a device, chooses one of six prepaid packages, and
 * starts a WeChat payment for that device's SIM card. Picking a device sends a card-info request,
 * and message 2104 or 2105 then fills in the IMEI and expiry fields. Message 2104 also stores the
 * card's ccid, and the pay button stays blocked until both a device and a ccid exist. A pay click
 * sends an order request with the chosen months and price, and message 2106 returns prepay data
 * that startWeixinPay signs and hands to WeChat. Messages 1052, 1053 and 2107 then close the
 * dialog and show a success or failure toast.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.IMEICardInfo;
import com.garrevan.bean.WeiXinPayResult;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.service.DeviceManager2;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 充值中心
 */

public class ChargingCenterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag for this screen's LogUtils calls.
     */
    private static String TAG = ChargingCenterActivity.class.getSimpleName();
    /**
     * Request code for the device picker; onActivityResult ignores any result that carries another
     * code.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;
    private View topLayout;
    private TextView titleView8;
    private View selectDeviceLayout;
    private TextView selectDeviceNameView;
    private View chargingRecordView;
    private View oneYearLayout;
    private ImageView oneYearImg;
    private View twoYearLayout;
    private ImageView twoYearImg;
    private View threeYearLayout;
    private ImageView threeYearImg;
    private View foreYearLayout;
    private ImageView foreYearImg;
    private View fiveYearLayout;
    private ImageView fiveYearImg;
    private View sixYearLayout;
    private ImageView sixYearImg;
    private View weixinPayLayout;
    /**
     * Height-to-width ratio applied to the package images in onGlobalLayout; for example, a 500 px
     * wide image gets a height of (int)(500 * 0.72) = 360 px.
     */
    private final double DISCOUNT_RATIO = 0.72;
    private View deviceImeiLayout;
    private View expireDateLayout;
    private TextView deviceImeiView;
    private TextView expireDateView;

    /**
     * Set only from the device picker's result. While it is null, the pay button shows a toast and
     * sends no order.
     */
    private BaseDevice selectedDevice;
    /**
     * Created when the activity is constructed, so it posts to the main thread; processLogic uses
     * it to parse the cached network-type JSON after processLogic itself returns.
     */
    private Handler handler = new Handler();
    /**
     * Months and price of the highlighted package, sent with createWeixinPayOrder. processLogic
     * starts them at 12 and 1000, and each package click replaces both.
     */
    private int packageMonths;
    private int packagePrice;

    /**
     * SIM card id taken from the IMEI card info; the pay button refuses to order while it is null
     * or empty.
     */
    private String ccid;

    @Override
    protected void findViewById() {
        topLayout = (View) findViewById(R.id.top);
        titleView8 = (TextView)findViewById(R.id.title);
        selectDeviceLayout = (View)findViewById(R.id.select_device_layout);
        selectDeviceNameView = (TextView)findViewById(R.id.tv_select_device_name);
        chargingRecordView = (View)findViewById(R.id.tv_charging_record);
        oneYearLayout = (View)findViewById(R.id.package_one_year_layout);
        oneYearImg = (ImageView)findViewById(R.id.img_one_year);
        twoYearLayout = (View)findViewById(R.id.package_two_year_layout);
        twoYearImg = (ImageView)findViewById(R.id.img_two_year);
        threeYearLayout = (View)findViewById(R.id.package_three_year_layout);
        threeYearImg = (ImageView)findViewById(R.id.img_three_year);
        foreYearLayout = (View)findViewById(R.id.package_fore_year_layout);
        foreYearImg = (ImageView)findViewById(R.id.img_fore_year);
        fiveYearLayout = (View)findViewById(R.id.package_five_year_layout);
        fiveYearImg = (ImageView)findViewById(R.id.img_five_year);
        sixYearLayout = (View)findViewById(R.id.package_six_year_layout);
        sixYearImg = (ImageView)findViewById(R.id.img_six_year);
        weixinPayLayout = (View)findViewById(R.id.weixin_pay_layout);
        deviceImeiLayout = (View)findViewById(R.id.device_imei_layout);
        expireDateLayout = (View)findViewById(R.id.expire_date_layout);
        deviceImeiView = (TextView)findViewById(R.id.tv_device_imei);
        expireDateView = (TextView)findViewById(R.id.tv_expire_date);

    }

    /**
     * Routes result messages to their handlers by msg.what; any code not listed is dropped, since
     * there is no default branch.
     */
    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 1052: {
                onChargeSuccess();
                break;
            }
            case 1053: {
                onChargeFailedFromServer();
                break;
            }
            case 2106: {
                // The sender must put a WeiXinPayResult in msg.obj, or this cast throws.
                WeiXinPayResult weiXinPayResult = (WeiXinPayResult)msg.obj;
                onWeixinPayResult(weiXinPayResult);
                break;
            }
            case 2107: {
                onChargeFailed();
                break;
            }

            // The card info may be null; showImeiCardInfo then shows the device MAC instead.
            case 2104: {
                IMEICardInfo cardInfo = (IMEICardInfo)msg.obj;
                showImeiCardInfo(cardInfo);
                break;
            }
            // Shows the device MAC in the IMEI field and hides the expiry date; ccid keeps its
            // previous value.
            case 2105: {
                showSelectedDeviceImei();
                break;
            }

        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_charging_center);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logInfo(TAG, "onActivityResult : " + requestCode + "," + resultCode + "," + data);
        // Acts only on an OK result from the device picker that carries data; cancelling leaves
        // the current device and ccid as they were.
        if ((requestCode == REQUEST_SELECT_DEVICE) && (resultCode == RESULT_OK) && (data != null)) {
            String deviceId = data.getStringExtra("deviceId");
            // The lookup result replaces selectedDevice even when it is null, so an unknown id
            // clears the selection and blocks payment.
            selectedDevice = DeviceManager2.getInstance().findDevice(deviceId);
            LogUtils.logInfo(TAG, "onActivityResult : selectedDevice" + selectedDevice);
            if (selectedDevice != null) {
                selectDeviceNameView.setText(selectedDevice.getName());
                // The answer arrives later as message 2104 or 2105 through handleMsg.
                AccountDeviceRequests.getImeiCardInfo(selectedDevice.getMac());
            }
        }
    }

    /**
     * One listener serves every clickable view. Each package branch first resets all six icons,
     * then marks its own icon and sets months and price at 12 months and 1000 per year; for
     * example, the three-year package gives 36 and 3000.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.select_device_layout) {
            // Passes the current device id to the picker as the "deviceId" extra; the picker
            // returns its choice under the same key.
            Intent intent = AppPages.createIntent("app_device_charging_sel_device");
            if (selectedDevice != null) {
                intent.putExtra("deviceId", selectedDevice.getId());
            }
            startActivityForResult(intent, REQUEST_SELECT_DEVICE);
        } else if (id == R.id.tv_charging_record) {
            startActivity(AppPages.createIntent("app_device_charging_record"));
        } else if (id == R.id.package_one_year_layout) {
            resetPackageSelection();
            oneYearImg.setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_sel));
            packageMonths = 12;
            packagePrice = 1000;
        } else if (id == R.id.package_two_year_layout) {
            resetPackageSelection();
            twoYearImg.setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_sel));
            packageMonths = 24;
            packagePrice = 2000;
        } else if (id == R.id.package_three_year_layout) {
            resetPackageSelection();
            threeYearImg.setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_sel));
            packageMonths = 36;
            packagePrice = 3000;
        } else if (id == R.id.package_fore_year_layout) {
            resetPackageSelection();
            foreYearImg.setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_sel));
            packageMonths = 48;
            packagePrice = 4000;
        } else if (id == R.id.package_five_year_layout) {
            resetPackageSelection();
            fiveYearImg.setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_sel));
            packageMonths = 60;
            packagePrice = 5000;
        } else if (id == R.id.package_six_year_layout) {
            resetPackageSelection();
            sixYearImg.setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_sel));
            packageMonths = 72;
            packagePrice = 6000;
        } else if (id == R.id.weixin_pay_layout) {
            // Checks the device before the ccid, so a missing device is reported first. Only when
            // both are present is the order request sent, and its answer comes back as message
            // 2106.
            if (selectedDevice == null) {
                CommonUtils.showShortToast(getString(R.string.please_sel_device));
            } else if (TextUtils.isEmpty(ccid)) {
                CommonUtils.showShortToast(getString(R.string.card_ccid_null));
            } else {
                String partnerID = "YOUR_WXPAY_PARTNER_ID";
                AccountDeviceRequests.createWeixinPayOrder(AppConfig.wxAppId, partnerID, packagePrice, selectedDevice.getMac(), packageMonths, getString(R.string.device_charging),ccid);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets the default package to 12 months at 1000 without changing any icon, then queues two
     * deferred tasks.
     */
    @Override
    protected void processLogic() throws Exception {
        titleView8.setText(R.string.charging_center);
        packageMonths = 12;
        packagePrice = 1000;
        // Rebuilds AppContext.networkTypeMap from the cached "deviceNetworkType" JSON. Nothing
        // happens when the cache has no entry; malformed JSON, or a value that is not an Integer,
        // is caught and logged, and in that case the map keeps any entries already copied.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String networkTypeJsonString = CacheManager.getString("deviceNetworkType", null);
                if (networkTypeJsonString != null) {
                    try {
                        AppContext.networkTypeJson = new JSONObject(networkTypeJsonString);
                        // Cleared before the refill so that keys missing from the cached JSON do
                        // not linger from an earlier parse.
                        AppContext.networkTypeMap.clear();
                        for (Iterator<String> iterator = AppContext.networkTypeJson.keys(); iterator.hasNext(); ) {
                            String key = iterator.next();
                            Integer value = (Integer) AppContext.networkTypeJson.get(key);
                            AppContext.networkTypeMap.put(key, value);
                        }
                    } catch (Exception e) {
                        LogUtils.logWarn(TAG, e.getMessage());
                    }
                }
            }
        });
        // give every package image the same height, derived from the first image's width
        oneYearImg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first because setLayoutParams below triggers another layout pass, which
                // would otherwise run this listener again.
                oneYearImg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int originWidth = oneYearImg.getWidth();
                int newHeight = (int)(originWidth * DISCOUNT_RATIO);
                LogUtils.logInfo(TAG, "oneYearImg onGlobalLayout : " + originWidth + "," + newHeight);
                // Each package image's parent must be a FrameLayout, or these casts throw
                // ClassCastException.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) oneYearImg.getLayoutParams();
                layoutParams.height = newHeight;
                oneYearImg.setLayoutParams(layoutParams);

                FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) twoYearImg.getLayoutParams();
                layoutParams2.height = newHeight;
                twoYearImg.setLayoutParams(layoutParams2);

                FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) threeYearImg.getLayoutParams();
                layoutParams3.height = newHeight;
                threeYearImg.setLayoutParams(layoutParams3);

                FrameLayout.LayoutParams layoutParams4 = (FrameLayout.LayoutParams) foreYearImg.getLayoutParams();
                layoutParams4.height = newHeight;
                foreYearImg.setLayoutParams(layoutParams4);

                FrameLayout.LayoutParams layoutParams5 = (FrameLayout.LayoutParams) fiveYearImg.getLayoutParams();
                layoutParams5.height = newHeight;
                fiveYearImg.setLayoutParams(layoutParams5);

                FrameLayout.LayoutParams layoutParams6 = (FrameLayout.LayoutParams) sixYearImg.getLayoutParams();
                layoutParams6.height = newHeight;
                sixYearImg.setLayoutParams(layoutParams6);
            }
        });
    }

    @Override
    protected void setListener() {
        selectDeviceLayout.setOnClickListener(this);
        chargingRecordView.setOnClickListener(this);
        oneYearLayout.setOnClickListener(this);
        twoYearLayout.setOnClickListener(this);
        threeYearLayout.setOnClickListener(this);
        foreYearLayout.setOnClickListener(this);
        fiveYearLayout.setOnClickListener(this);
        sixYearLayout.setOnClickListener(this);
        weixinPayLayout.setOnClickListener(this);
    }

    /**
     * Forwards the server's prepay result straight to the WeChat payment call.
     */
    private void onWeixinPayResult(WeiXinPayResult weiXinPayResult) {
        startWeixinPay(weiXinPayResult);
    }

    /**
     * Failure reported through message 2107. It closes the dialog and shows the same toast as a
     * server-side failure.
     */
    private void onChargeFailed() {
        closeDialog();
        CommonUtils.showShortToastRes(R.string.charging_fail);
    }

    /**
     * Failure reported through message 1053. It closes the dialog and shows the generic
     * charging-failed toast.
     */
    private void onChargeFailedFromServer() {
        closeDialog();
        CommonUtils.showShortToastRes(R.string.charging_fail);
    }

    /**
     * Reached through message 1052. It closes the dialog and shows the success toast.
     */
    private void onChargeSuccess() {
        closeDialog();
        CommonUtils.showShortToastRes(R.string.charging_success);
    }

    /**
     * Puts all six package icons back to the unselected drawable, so that after a click exactly
     * one icon appears selected.
     */
    private void resetPackageSelection() {
        oneYearImg.setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_nor));
        twoYearImg .setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_nor));
        threeYearImg.setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_nor));
        foreYearImg .setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_nor));
        fiveYearImg .setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_nor));
        sixYearImg  .setImageDrawable(getDrawable(R.drawable.icon_charging_center_package_nor));
    }

    /**
     * Builds the WeChat PayReq from the server's prepay id and nonce, signs it on the device, and
     * sends it. When WeChat is not installed, it shows a toast and sends nothing.
     */
    private void startWeixinPay(WeiXinPayResult weixinPayResult) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId);
        if (!api.isWXAppInstalled()) {
            CommonUtils.showShortToastRes(R.string.share_noinstall_weixin);

            return;
        }
        // Unix time in whole seconds as text; for example, 1700000000123 ms becomes "1700000000".
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        PayReq req = new PayReq();
        req.appId = AppConfig.wxAppId;
        req.partnerId = "YOUR_WXPAY_PARTNER_ID"; // 微信支付分配的交易商户号
        req.prepayId = weixinPayResult.getPrepay_id(); // 返回的支付会话ID
        req.packageValue = "Sign=WXPay";
        req.nonceStr = weixinPayResult.getNonce_str();
        req.timeStamp = timeStamp;

        // The signature covers exactly these six values, which are copied from req, so any change
        // to a req field must stay in step with this map or WeChat will reject the signature.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appid", req.appId);
        params.put("partnerid", req.partnerId);
        params.put("prepayid", req.prepayId);
        params.put("package", req.packageValue);
        params.put("noncestr", req.nonceStr);
        params.put("timestamp", req.timeStamp);

        String sign = CommonUtils.signParams(params, "YOUR_WXPAY_API_KEY");
        req.sign = sign;

        api.sendReq(req);
    }


    /**
     * Fallback for message 2105, when no card info is available: it shows the device MAC as the
     * IMEI and hides the expiry row.
     */
    private void showSelectedDeviceImei() {
        expireDateLayout.setVisibility(View.INVISIBLE);
        if (selectedDevice != null) {
            deviceImeiLayout.setVisibility(View.VISIBLE);
            deviceImeiView.setText(selectedDevice.getMac());
        }
    }

    /**
     * Fills the IMEI and expiry rows from the card info and stores its ccid, which unlocks the pay
     * button.
     */
    private void showImeiCardInfo(IMEICardInfo cardInfo) {
        if (cardInfo != null) {
            deviceImeiLayout.setVisibility(View.VISIBLE);
            expireDateLayout.setVisibility(View.VISIBLE);
            deviceImeiView.setText(cardInfo.getImei());
            // When the expiry is the literal text "null", the charging-center tip string is
            // appended to it; otherwise the expiry is shown as returned.
            if (cardInfo.getExpireDate().equals("null"))
                expireDateView.setText(cardInfo.getExpireDate() + getString(R.string.tip_charging_center));
            else
                expireDateView.setText(cardInfo.getExpireDate());
            ccid = cardInfo.getCcid();
        } else if (selectedDevice != null) {
            deviceImeiLayout.setVisibility(View.VISIBLE);
            deviceImeiView.setText(selectedDevice.getMac());
        }
    }
}
