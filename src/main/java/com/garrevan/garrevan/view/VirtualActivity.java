/*
 * Shows a fixed list of two demo devices, each as a tappable card, and registers them as local
 * devices while the screen is alive. processLogic builds each BaseDevice with a preset id, name,
 * icon resource and status snapshot, then hands it to addDeviceItem. addDeviceItem builds the
 * card, colours it from the device's asset config.xml, attaches any preview view, and pushes the
 * status through DeviceStatusHelper. The registered devices are cleared again in onDestroy.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.adapter.DeviceStatusHelper;
import com.garrevan.garrevan.service.LocalDeviceManager;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Subclasses implement loadViewLayout, findViewById and processLogic; the visible order between
 * them is that deviceListLayout, set in findViewById, must exist before processLogic calls
 * addDeviceItem.
 */
public class VirtualActivity extends BaseActivity {
    protected LinearLayout deviceListLayout;

    /**
     * Builds one list card for the device and appends it to deviceListLayout. The device's pin
     * must hold a drawable resource id as a decimal string, because it is parsed back with
     * Integer.valueOf and decoded as a bitmap. A non-numeric pin throws NumberFormatException.
     */
    protected void addDeviceItem(final BaseDevice device) {
        FrameLayout itemView = (FrameLayout) View.inflate(this, R.layout.device_list_item, null);
        RelativeLayout previewLayout = (RelativeLayout) itemView.findViewById(R.id.preview_layout);
        TextView nameTxt = (TextView) itemView.findViewById(R.id.title_txt);
        nameTxt.setText(device.getName());
        Bitmap src = BitmapFactory.decodeResource(getResources(), Integer.valueOf(device.getPin()));
        Bitmap white = CommonUtils.tintBitmap(src, Color.WHITE);
        // The icon is tinted white and given fixed 20dp bounds. setCompoundDrawables needs
        // explicit bounds to draw anything.
        Drawable drawable = new BitmapDrawable(RootActivity.context.getResources(), white);
        int iconWidth = CommonUtils.dpToPx(this, 20);
        drawable.setBounds(0, 0, iconWidth, iconWidth);
        nameTxt.setCompoundDrawables(drawable, null, null, null);
        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //打开默认应用的控制页
                Intent intent;
                // Ignored devices open the web control page and all others open the XML control
                // page. Both receive the device id under "deviceId".
                if (device.isIgnored()) {
                    intent = AppPages.createIntent("app_web_device");
                } else {
                    intent = AppPages.createIntent("app_xml_device");
                }
                intent.putExtra("deviceId", device.getId());
                startActivity(intent);
            }
        });
        // The card background comes from the device id's asset config, so an id such as
        // "SCT_007_P06" reads "SCT_007_P06/config.xml". When that lookup fails the tint is
        // transparent.
        ViewUtils.setViewTint(previewLayout, ColorStateList.valueOf(parseBackgroundColor(device.getId())));
        deviceListLayout.addView(itemView);
        // The item was inflated with a null parent, so its layout params only exist after addView.
        // Reading them earlier would give null.
        LinearLayout.LayoutParams lpChart = (LinearLayout.LayoutParams) itemView.getLayoutParams();
        lpChart.topMargin = CommonUtils.dpToPx(this, 5);
        DeviceView preview = DeviceViewManager.loadPreviewView(device);
        if(preview != null && preview.hasPreview()){
            //存在预览
            previewLayout.addView(preview.getPreview());
            preview.showPreview();
        }
        // The device is marked online and stored in LocalDeviceManager before its status JSON is
        // passed to DeviceStatusHelper. A JSONException from the status is only printed and the
        // card stays in the list.
        device.setOnline(true);
        LocalDeviceManager.getInstance().updateDevice(device);
        try {
            DeviceStatusHelper.handleQueryResult(device.getId(), device.getStatusJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the bgColor attribute from the root <config> element of "<id>/config.xml" in the app
     * assets. A value such as "#FF3366" becomes that colour via Color.parseColor. A missing file,
     * a different root name, a missing attribute or a value without a leading '#' all leave
     * Color.TRANSPARENT. Any exception, including a malformed colour string, is printed and also
     * yields transparent.
     */
    protected int parseBackgroundColor(String productModel) {
        InputStream is = null;
        int color = Color.TRANSPARENT;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            is = AppContext.application.getResources().getAssets().open(productModel + "/config.xml");

            if (is == null) {
                LogUtils.logWarn(TAG, "Device config xml load fail.");
                return color;
            }

            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            if (root.getNodeName().equals("config")) {
                NamedNodeMap attributes = root.getAttributes();
                Node colorNode = attributes.getNamedItem("bgColor");
                if (colorNode != null) {
                    String colorStr = colorNode.getNodeValue();
                    if (colorStr != null && colorStr.startsWith("#")) {
                        //合法
                        color = Color.parseColor(colorStr);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally so it is released on both the success and exception
            // paths.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return color;
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        deviceListLayout = (LinearLayout) findViewById(R.id.visual_layout);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.virtual_device_list);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //清空本地设备
        LocalDeviceManager.getInstance().clearLocalDevices();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points ViewGlobal.context at this activity each time it returns to the foreground.
        ViewGlobal.context = this;
    }

    @Override
    protected void processLogic() throws Exception {
        super.processLogic();
        //添加体验设备
        BaseDevice dev1 = new BaseDevice();
        dev1.setSceneMode(true);
        dev1.setModelId("virm02");
        dev1.setFirmware("SCT");
        dev1.setProduct("007");
        dev1.setModel("P06"); //型号
        dev1.setId("SCT_007_P06"); //设备ID
        dev1.setName(CommonUtils.getString(R.string.virtual_name_kt_socket)); //显示名称
        dev1.setPin(String.valueOf(R.drawable.logo_kt_socket));
        // The status is a fixed JSON object whose "as" map is passed unchanged to
        // DeviceStatusHelper in addDeviceItem.
        JSONObject status = new JSONObject("{\"as\":{\"0\":3,\"1\":0,\"10\":0,\"11\":24083,\"12\":3422,\"13\":3050,\"14\":0,\"15\":0,\"16\":0,\"17\":\"101\",\"18\":31,\"19\":47642576,\"2\":1,\"20\":47642576,\"22\":47642576,\"23\":47642576,\"24\":\"0\",\"25\":\"\",\"254\":-43,\"3\":24,\"4\":0,\"5\":2812,\"6\":0,\"7\":1,\"8\":1,\"9\":0}}");
        dev1.setStatus(status);
        addDeviceItem(dev1);

        BaseDevice wbl = new BaseDevice();
        wbl.setSceneMode(true);
        wbl.setModelId("virm03");
        wbl.setFirmware("SCT");
        wbl.setProduct("007");
        wbl.setModel("P02"); //型号
        wbl.setId("SCT_007_P02"); //设备ID
        wbl.setName(CommonUtils.getString(R.string.virtual_name_wbl)); //显示名称
        wbl.setPin(String.valueOf(R.drawable.wbl_logo));
        JSONObject status2 = new JSONObject("{\"as\":{\"0\":3,\"1\":1,\"2\":0,\"3\":1,\"4\":0,\"5\":0,\"6\":59,\"7\":0,\"8\":0,\"9\":0,\"10\":0,\"11\":800,\"12\":4,\"13\":0,\"14\":0,\"15\":0,\"16\":0,\"17\":0,\"18\":0,\"19\":4,\"20\":0,\"21\":0,\"22\":59}}");
        wbl.setStatus(status2);
        addDeviceItem(wbl);

        // An optional "title" extra overrides the default experience-device title.
        final String title = getIntent().getStringExtra("title");
        if(title == null){
            titleView.setText(R.string.experience_device);
        }else{
            titleView.setText(title);
        }
    }
}
