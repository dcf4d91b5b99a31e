/*
 * Shows an about screen for one device: its icon, category name, ID and version state, plus rows
 * for help, common problems, feedback, upgrade and reset. processLogic reads the optional "attr"
 * JSON extra to decide which rows appear, finds the device by the "deviceId" extra, and either
 * takes cached upgrade info or requests it. The reply comes back through handleMsg, which redraws
 * the version row. onClick sends each row to a page built by AppPages or to a reset confirmation,
 * and handleMsg closes the screen on some device messages. The fields set in processLogic are read
 * later by the click and message handlers.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.UpgradeInfoCache;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceState;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Category;

import org.json.JSONObject;

/**
 * 设备关于界面
 * icon标签 名称  版本升级 问题反馈
 *
 */
@SuppressLint("NewApi")
public class DeviceAboutActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Looked up in processLogic through DeviceManager2 from the "deviceId" extra, and stays null
     * if the id is not found, which is why most handlers check it first.
     */
    private BaseDevice device; //当前选中的设备
    private ImageView labelImage; //标签
    private TextView labelText; //标签名称
    /**
     * Visible only while refreshVersionView finds a non-empty module version in upgradeInfo.
     */
    private ImageView versionImage; //有新版本
    private TextView versionText; //版本信息

    private LinearLayout feedbackLayout; //问题反馈
    private LinearLayout versionLayout; //版本发布
    private LinearLayout helpLayout; //帮助
    /**
     * problemLayout is kept as a plain View because only its visibility and click are used;
     * processLogic shows it when questionUrl is set or when the category name has a certain
     * prefix.
     */
    private View problemLayout, spareView; //常见问题
    private LinearLayout resetLayout; //重置设备
    private TextView deviceIdText;
    /**
     * Written only by refreshVersionView; the version row click reads it to choose between the
     * update page and a "no upgrade needed" toast.
     */
    private boolean upgradeAvailable = false;
    /**
     * Taken from UpgradeInfoCache, and null until the cache holds an entry for this device.
     */
    private DeviceState upgradeInfo; //设备升级信息
    /**
     * Parsed from the "attr" extra and null when that extra is absent; clicks on the help and
     * problem rows read the URLs from it.
     */
    private JSONObject attrJson = null;
    /**
     * Value of "showReset": "true" shows the reset row and opens the guide page, "reset_directly"
     * shows it and goes straight to the confirm dialog, and any other value leaves the row as the
     * layout defines it.
     */
    private String resetFlag;
    
    
    /**
     * Non-string payloads and messages MsgParser cannot parse are ignored; the screen finishes
     * only when the parsed device id matches and the official id is "unbind" or "reset".
     */
    protected void handleDeviceStatus(Message msg) {
        Object obj = msg.obj;
        if (obj instanceof  String){
            Msg msg1 = MsgParser.parseMsg((String)obj);
            if(device != null && msg1 != null && device.getId().equals(msg1.getDeviceId())) {
                if("unbind".equals(msg1.getOfficialId()) || "reset".equals(msg1.getOfficialId())){
                    LogUtils.logError(TAG, "device has been deleted,finish");
                    finish();
                }
            }
        }
    }
    
    @Override
    protected void findViewById() {
        super.findViewById();
        labelImage = (ImageView)findViewById(R.id.lable_img);
        labelText = (TextView)findViewById(R.id.lable_txt);
        helpLayout = (LinearLayout)findViewById(R.id.help_layout);
        problemLayout = findViewById(R.id.problem_layout);
        feedbackLayout = (LinearLayout)findViewById(R.id.feedback_layout);
        versionLayout = (LinearLayout)findViewById(R.id.version_layout);
        versionImage = (ImageView)findViewById(R.id.version_img);
        versionText = (TextView)findViewById(R.id.version_txt);
        resetLayout = (LinearLayout)findViewById(R.id.reset_layout);
        deviceIdText = (TextView)findViewById(R.id.tv_device_id);
    }

    @Override
    protected void handleMsg(Message msg) {
        // 9033 shows an error toast, 9032 re-reads the upgrade cache, and 9017 checks device
        // status. 9027 and 9028 both close the progress dialog shown by the reset confirmation,
        // and 9027 also finishes the screen when its payload equals this device's id.
        switch (msg.what) {
        case 9033:
            handleUpgradeInfo(msg, false);
            break;
        case 9032:
            handleUpgradeInfo(msg, true);
            break;
        case 9017: 
            handleDeviceStatus(msg);
            break;
        case 9027:
            closeDialog();
            if (device != null) {
                // The id is the receiver of equals, so a null payload simply compares false.
                if (device.getId().equals((String) msg.obj)) {
                    finish();
                }
            }
            break;
        case 9028:
            closeDialog();
            break;
        }
    }

    @Override
    protected void loadViewLayout() {
        // 请在该函数中加载当前Activity的界面
        setContentView(R.layout.activity_device_about);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Checks the network first and then the server connection, and each failure shows its own
        // toast. The inner checks repeat the outer test, so exactly one toast appears before
        // returning.
        if (viewId == R.id.version_layout) {
            if (!NetworkUtils.isNetworkAvailable(this)
                    || !RalvitraSDK.getMessageManager().isServerConnected()) {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }

                if(!RalvitraSDK.getMessageManager().isServerConnected()){
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                    return;
                }
            } else {
                // Depends on the last refreshVersionView call; the device id is passed as a
                // Serializable under "moduleInfo".
                if(upgradeAvailable) {
                    Intent page=AppPages.createIntent("app_module_update");
                    Bundle bundle=new Bundle();
                    bundle.putSerializable("moduleInfo", device.getId());
                    page.putExtras(bundle);
                    startActivity(page);
                } else {
                    CommonUtils.showShortToastRes(R.string.module_not_need_upgrade);
                }
            }
        } else if (viewId == R.id.feedback_layout) {
            // The click does nothing when no device was found.
            if(device != null) {
                Intent intent = AppPages.createIntent("app_feedback");
                intent.putExtra("deviceModel", device.getName());
                intent.putExtra("deviceId", device.getId());
                startActivity(intent);
            }
        } else if (viewId == R.id.help_layout) {
            // optString returns an empty string for a missing key, so a missing attr extra and a
            // missing helpUrl both reach the no_develop toast.
            String url = attrJson != null ? attrJson.optString("helpUrl") : null;
            if(!TextUtils.isEmpty(url)) {
                Intent intent = AppPages.createIntent("app_web");
                intent.putExtra("url", url);
                intent.putExtra("title", getString(R.string.device_help));
                if(device != null) {
                    intent.putExtra("deviceId", device.getId());
                }
                startActivity(intent);
            } else {
                CommonUtils.showShortToastRes(R.string.no_develop);
            }
        } else if (viewId == R.id.reset_layout) {
            if (device != null) {
                // Only the exact value "reset_directly" skips the guide page; the value "true"
                // opens the guide with oper_type 6.
                if ("reset_directly".equals(resetFlag)) {
                    onResetDevice();
                } else {
                    Intent intent = AppPages.createIntent("app_reset_guide");
                    intent.putExtra("deviceModel", device.getModelId());
                    intent.putExtra("device_model_name", device.getName());
                    intent.putExtra("deviceId", device.getId());
                    intent.putExtra("oper_type", 6);
                    startActivity(intent);
                }
            }
        } else if (viewId == R.id.problem_layout) {
            // The category-prefix rule can show this row even without a questionUrl, and then the
            // click shows the no_develop toast.
            String reset = attrJson != null ? attrJson.optString("questionUrl") : null;
            if(!TextUtils.isEmpty(reset)) {
                Intent intent = AppPages.createIntent("app_web");
                intent.putExtra("url", reset);
                intent.putExtra("title", getString(R.string.common_problem));
                if(device != null) {
                    intent.putExtra("deviceId", device.getId());
                }
                startActivity(intent);
            } else {
                CommonUtils.showShortToastRes(R.string.no_develop);
            }
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // Row visibility is set from attr before the device lookup. refreshVersionView runs even
        // when device is null, which shows the latest-version text with no badge.
        titleView.setText(R.string.title_device_about);
        Intent intent = getIntent();
        String attr = intent.getStringExtra("attr");
        if(attr != null) {
            // A malformed attr string makes the JSONObject constructor throw JSONException, and
            // processLogic passes it on to its caller.
            attrJson = new JSONObject(attr);
            String helpUrl = attrJson.optString("helpUrl");
            String questionUrl = attrJson.optString("questionUrl");
            String showUpgrade = attrJson.optString("showUpgrade");
            resetFlag = attrJson.optString("showReset");
            if(!TextUtils.isEmpty(helpUrl)) {
                helpLayout.setVisibility(View.VISIBLE);
            }
            if(!TextUtils.isEmpty(questionUrl)) {
                problemLayout.setVisibility(View.VISIBLE);
            }
            // Only an explicit "false" hides the version row; a missing key leaves it shown.
            if("false".equals(showUpgrade)) {
                versionLayout.setVisibility(View.GONE);
            }
            if ("true".equals(resetFlag) || "reset_directly".equals(resetFlag)) {
                resetLayout.setVisibility(View.VISIBLE);
            }
        }
        
        String id = intent.getStringExtra("deviceId");
        device = DeviceManager2.getInstance().findDevice(id);
        if (device != null) {
            String modelId = device.getModelId();
            // The icon comes from the model id. The name is looked up by category code first and
            // then by the model string, so a device with no catalog match keeps the layout's
            // default label.
            Drawable catalogImg = DeviceHelper.loadIcon(device.getModelId(),false);
            if (catalogImg != null) {
                labelImage.setImageDrawable(catalogImg);
            }

            Category category = null;
            if(!TextUtils.isEmpty(modelId)) {
                category = ProductCatalog.getInstance().getCategoryByCode(modelId);
            }
            if(category == null) {
                String model = device.getModel();
                if(!TextUtils.isEmpty(model)) {
                    category = ProductCatalog.getInstance().getCategoryByModel(model);
                }
            }
            if(category != null) {
                labelText.setText(category.getName());
            }

            deviceIdText.setText(String.format(getString(R.string.device_id), device.getId()));
            // On a cache miss the version is requested instead; the reply arrives as message 9032,
            // whose handler reads the same cache again.
            if (UpgradeInfoCache.getInstance().getUpgradeInfo(device.getId()) != null) {
                upgradeInfo = UpgradeInfoCache.getInstance().getUpgradeInfo(device.getId());
            } else {
               AccountDeviceRequests.getDeviceVersion2(id);
            }
            String categoryName = ProductCatalog.getInstance().getCategoryNameByCode(device.getModelId());
            if(categoryName != null) {
                // Any category whose name starts with this prefix shows the problems row, whatever
                // questionUrl holds.
                if(categoryName.startsWith("300SCT007P01")) {
                    problemLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        refreshVersionView();
    }

    @Override
    protected void setListener() {
        // All five rows share this listener, and onClick tells them apart by view id.
        helpLayout.setOnClickListener(this);
        problemLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        resetLayout.setOnClickListener(this);
    }
    
    /**
     * 获取最新版本信息
     * 
     * @param msg
     * @param app
     */
    protected void handleUpgradeInfo(Message msg, boolean app) {
        // When app is true the cache is read again for this device and the row redrawn; otherwise
        // msg.obj is treated as error text and shown as a toast if present.
        if (app) {
            upgradeInfo = UpgradeInfoCache.getInstance().getUpgradeInfo(device.getId());
            refreshVersionView();
        } else {
            String errorMsg = (String) msg.obj;
            if (errorMsg != null) {
                CommonUtils.showShortToast(errorMsg);
            }
        }
    }
    
    private void onResetDevice() {
        // Builds a type-1 confirm dialog. On confirm it checks the network, shows a progress
        // dialog that message 9027 or 9028 closes later, and encrypts the current time in
        // milliseconds as a string with device.getDoubledLanPin into Base64. Both the encrypted
        // and the plain time string are sent with the device id.
        CloudDialog confirmDialog = DialogFactory.createDialog(this, 1);
        confirmDialog.setTitle("");
        confirmDialog.setContent(getString(R.string.reset_device_tip));
        confirmDialog.setConfirmButton(null, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }
                // 按下确定按钮
                if (device != null) {
                    showDialog(getString(R.string.operating));
                    String sec = String.valueOf(System.currentTimeMillis());
                    String encryptString = CommonUtils.encryptToBase64(sec.getBytes(),
                            device.getDoubledLanPin());
                    AccountDeviceRequests.resetDevice2(device.getId(), encryptString, sec);
                } else {
                    LogUtils.logInfo(TAG, "device null");
                }
            }
        });
        confirmDialog.show();
    }
    
    /**
     * The badge and upgradeAvailable follow whether getModuleVersion is non-empty. The displayed
     * version is getDeviceKey when non-empty, otherwise the me_latest_version string, and it is
     * formatted into device_latest_version. For example, with a non-empty module version and an
     * empty device key, the badge shows and the text reads as latest.
     */
    private void refreshVersionView() {
        String moduleVersion;
        if (upgradeInfo != null) {
            if (!TextUtils.isEmpty(upgradeInfo.getModuleVersion())) {
                upgradeAvailable = true;
                versionImage.setVisibility(View.VISIBLE);
            } else {
                upgradeAvailable = false;
                versionImage.setVisibility(View.GONE);
            }
            
            if(!TextUtils.isEmpty(upgradeInfo.getDeviceKey())) {
                moduleVersion = upgradeInfo.getDeviceKey();
            } else {
                moduleVersion = getString(R.string.me_latest_version);
            }
        } else {
            upgradeAvailable = false;
            versionImage.setVisibility(View.GONE);
            moduleVersion = getString(R.string.me_latest_version);
        }
        
        String deviceText = getString(R.string.device_latest_version);
        versionText.setText(String.format(deviceText, moduleVersion));
    }
}
