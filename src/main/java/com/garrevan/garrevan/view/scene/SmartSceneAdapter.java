/*
 * Builds the rows of a smart scene list, one row per SmartScene, each showing a title, a condition
 * icon, up to three action icons, an on/off switch and an execute button. The cloud flag chosen at
 * construction decides which condition and action lists are read, which identifier is sent to the
 * server, and how the row is coloured and backed. Both click handlers check the network and the
 * server connection before calling AccountDeviceRequests. Cloud row backgrounds are downloaded
 * asynchronously, and backgroundUrls ensures that a late download only lands on the row view that
 * still expects it.
 */
package com.garrevan.garrevan.view.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.util.Server;
import com.ixritec.scene.bean.SmartScene;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 功能：智慧场景列表的适配器
 */
public class SmartSceneAdapter extends BaseAdapter {
    private Context context;
    private List<SmartScene> scenes;
    /**
     * When true, rows use the VOS condition and action lists, the numeric id and request type 0;
     * when false, they use the plain lists, the rid string and request type 1.
     */
    private boolean cloud;
    private static String TAG = SmartSceneAdapter.class.getSimpleName();
    /**
     * Padding in pixels on every side, applied only to icons drawn from a file id or a device
     * image so they sit inset within their frame.
     */
    private int itemPadding = 16;
    /**
     * Holds the last background url requested for each row layout, including null. The weak keys
     * let discarded views drop out, and the download callback compares against this map to discard
     * results meant for a view that has since been recycled for another scene.
     */
    private Map<View, String> backgroundUrls = new WeakHashMap<>();

    public SmartSceneAdapter(Context context, List<SmartScene> scenes, boolean cloud) {
        this.context = context;
        this.scenes = scenes;
        this.cloud = cloud;
    }

    @Override
    public int getCount() {
        // A null scene list is treated as empty, so no rows are drawn.
        return scenes != null ? scenes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views cached in a ViewHolder tag only once; recycled
        // rows reuse that tag, so every field below must be reset on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_smart_scene_list, parent, false);
            holder = new ViewHolder();

            holder.layout = (LinearLayout)convertView.findViewById(R.id.item_scene_list_layout);
            holder.titleView = (TextView)convertView.findViewById(R.id.item_scene_list_title_tv);
            holder.executeView = (TextView)convertView.findViewById(R.id.item_scene_list_execute_tv);
            holder.conditionIcon = (ImageView)convertView.findViewById(R.id.item_scene_list_condition_iv);
            holder.pinIcon = (ImageView)convertView.findViewById(R.id.item_scene_list_pin_iv);
            holder.resultIcon1 = (ImageView)convertView.findViewById(R.id.item_scene_list_result1_iv);
            holder.resultIcon2 = (ImageView)convertView.findViewById(R.id.item_scene_list_result2_iv);
            holder.resultIcon3 = (ImageView)convertView.findViewById(R.id.item_scene_list_result3_iv);
            holder.moreIcon = (ImageView)convertView.findViewById(R.id.item_scene_list_more_iv);
            holder.switchIcon = (ImageView)convertView.findViewById(R.id.item_scene_list_switch_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Position must be below getCount, otherwise the list lookup throws.
        final SmartScene scene = scenes.get(position);
        holder.titleView.setText(scene.getName());
        if (cloud) {
            setConditionIcon(holder.conditionIcon, scene.getSceneFromVOS());
            setActionIcons(holder.resultIcon1, holder.resultIcon2, holder.resultIcon3,
                    holder.moreIcon, scene.getSceneToVOS());
        } else {
            setConditionIcon(holder.conditionIcon, scene.getSceneFroms());
            setActionIcons(holder.resultIcon1, holder.resultIcon2, holder.resultIcon3,
                    holder.moreIcon, scene.getSceneTos());
        }
        // The switch shows scene_switch_enable whenever enable is not 1, whatever the status. With
        // enable 1, status 0 shows off and any other status shows on.
        if (scene.getEnable() == 1) {
            if (scene.getStatus() == 0) {
                holder.switchIcon.setImageResource(R.drawable.scene_switch_off);
            } else {
                holder.switchIcon.setImageResource(R.drawable.scene_switch_on);
            }
        } else {
            holder.switchIcon.setImageResource(R.drawable.scene_switch_enable);
        }
        // Listeners are replaced on every bind because they capture this row's position and scene;
        // a recycled view would otherwise act on its old scene.
        holder.switchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }
                if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                    return;
                }
                switchScene(position);
            }
        });
        holder.executeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }
                if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                    return;
                }
                // Execution is only allowed for an enabled scene (enable 1) whose status is
                // non-zero; any other state only shows a hint toast.
                if (scene.getEnable() != 1 || scene.getStatus() == 0) {
                    CommonUtils.showShortToastRes(R.string.smart_scene_execute_scene_hint);
                    return;
                }
                // Cloud scenes send their numeric id as a decimal string, for example id 42
                // becomes "42"; local scenes send rid as is.
                AccountDeviceRequests.applySmartScene2(cloud ? 0 : 1,
                        cloud ? ("" + scene.getId()) : scene.getRid(), scenes.get(position).getName());
            }
        });
        // Cloud rows get white text and icons over a downloaded image, while local rows get gray
        // icons over the fixed bg_scene_list drawable.
        if (cloud) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
            holder.executeView.setTextColor(context.getResources().getColor(R.color.white));
            holder.pinIcon.setImageResource(R.drawable.scene_pin_white);
            holder.moreIcon.setImageResource(R.drawable.scene_more_white);
            setBackgroundImage(holder.layout, scene.getFileId());
            // The execute strip uses the 15 variant only when the scene can run (enable 1 and
            // status 1), and the 30 variant otherwise.
            if (scene.getEnable() == 1 && scene.getStatus() == 1) {
                holder.executeView.setBackgroundResource(R.drawable.bg_scene_list_bottom_white15);
            } else {
                holder.executeView.setBackgroundResource(R.drawable.bg_scene_list_bottom_white30);
            }
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.c3));
            holder.executeView.setTextColor(context.getResources().getColor(R.color.c3));
            holder.pinIcon.setImageResource(R.drawable.scene_pin_gray);
            holder.moreIcon.setImageResource(R.drawable.scene_more_gray);
            holder.layout.setBackgroundResource(R.drawable.bg_scene_list);
            if (scene.getEnable() == 1 && scene.getStatus() == 1) {
                holder.executeView.setBackgroundResource(R.drawable.bg_scene_list_bottom_black15);
            } else {
                holder.executeView.setBackgroundResource(R.drawable.bg_scene_list_bottom_black30);
            }
        }
        return convertView;
    }

    private class ViewHolder {
        private LinearLayout layout;
        private TextView titleView, executeView;
        private ImageView conditionIcon, pinIcon;
        private ImageView resultIcon1, resultIcon2, resultIcon3, moreIcon, switchIcon;
    }

    /**
     * Only the first condition picks the icon. Padding is cleared first because a recycled view
     * may still carry the inset applied for a type 4 device image.
     */
    private void setConditionIcon(ImageView conditionIcon, List<SmartSceneCondition> conditions) {
        conditionIcon.setPadding(0, 0, 0, 0);
        if(conditions == null || conditions.size() == 0){
            conditionIcon.setImageResource(R.drawable.scene_device_bg);
            LogUtils.logWarn(TAG, "======判断得到的如果条件要展示的图片有误1");
        } else {
            // Types 0 to 3 map to fixed drawables, type 4 loads a device image, and any other
            // type, like an empty list, falls back to scene_device_bg with a warning.
            if (conditions.get(0).getType() == 0) {
                conditionIcon.setImageResource(R.drawable.scene_manual);
            } else if (conditions.get(0).getType() == 1) {
                conditionIcon.setImageResource(R.drawable.scene_timing);
            } else if (conditions.get(0).getType() == 2) {
                conditionIcon.setImageResource(R.drawable.scene_pm);
            } else if (conditions.get(0).getType() == 3) {
                conditionIcon.setImageResource(R.drawable.scene_weather);
            } else if (conditions.get(0).getType() == 4) {
                // Cloud conditions pass only the product file id, so the local gid and deviceId
                // fallback in loadIcon is never taken for them.
                if (cloud) {
                    loadIcon(conditionIcon, conditions.get(0).getProductFileId(), null, null);
                } else {
                    loadIcon(conditionIcon, conditions.get(0).getFileId(), conditions.get(0).getGid(), conditions.get(0).getDeviceId());
                }
                conditionIcon.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            } else {
                conditionIcon.setImageResource(R.drawable.scene_device_bg);
                LogUtils.logWarn(TAG, "======判断得到的如果条件要展示的图片有误2");
            }
        }
    }

    /**
     * Every icon is first reset to no padding and hidden, so a recycled row that showed more
     * actions keeps none of them. For example, five actions show icons 1 to 3 plus moreIcon, while
     * two actions show icons 1 and 2 with the third hidden.
     */
    private void setActionIcons(ImageView resultIcon1, ImageView resultIcon2,
            ImageView resultIcon3,ImageView moreIcon, List<SmartSceneAction> actions) {
        ImageView[] resultIcons = {resultIcon1, resultIcon2, resultIcon3};
        for (int i = 0; i < 3; i++) {
            resultIcons[i].setPadding(0, 0, 0, 0);
        }
        for (int i = 0; i < 3; i++) {
            resultIcons[i].setVisibility(View.GONE);
        }
        moreIcon.setVisibility(View.GONE);
        if (actions != null && actions.size() != 0) {
            int length;
            if (actions.size() > 3) {
                moreIcon.setVisibility(View.VISIBLE);
                length = 3;
            } else {
                length = actions.size();
            }
            for (int i = 0; i < length; i++) {
                resultIcons[i].setVisibility(View.VISIBLE);
                // In cloud mode the action type is ignored and every shown action loads its
                // product file image with padding.
                if (cloud) {
                    loadIcon(resultIcons[i], actions.get(i).getProductFileId(), null, null);
                    resultIcons[i].setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                } else {
                    if (actions.get(i).getType() == 1) {
                        resultIcons[i].setImageResource(R.drawable.scene_switch_linkage);
                    } else if (actions.get(i).getType() == 2) {
                        resultIcons[i].setImageResource(R.drawable.scene_execute_linkage);
                    } else if (actions.get(i).getType() == 3) {
                        resultIcons[i].setImageResource(R.drawable.scene_phone);
                    } else if (actions.get(i).getType() == 4) {
                        loadIcon(resultIcons[i], actions.get(i).getFileId(), actions.get(i).getGid(), actions.get(i).getDeviceId());
                        resultIcons[i].setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                    } else {
                        resultIcons[i].setImageResource(R.drawable.scene_device_bg);
                        LogUtils.logWarn(TAG, "======判断得到的那么结果要展示的图片有误");
                    }
                }
            }
        }
    }

    /**
     * 加载网络及本地的图标
     */
    private void loadIcon(ImageView iv, String fileId, String gid, String deviceId) {
        // A local device image is tried only when fileId is null. A non-null gid takes precedence:
        // if its bitmap is null, deviceId is not tried and control falls through to the loader
        // with a null fileId.
        if (fileId == null) {
            if (gid != null) {
                Bitmap protoTypeBitmap = DeviceHelper.loadBitmap(gid, true);
                if (protoTypeBitmap != null) {
                    iv.setImageBitmap(protoTypeBitmap);
                    return;
                }
            } else if (deviceId != null) {
                // An unknown deviceId yields no device, so the bitmap stays null and the
                // placeholder path below is used.
                BaseDevice baseDevice = DeviceManager2.getInstance().findDevice(deviceId);
                Bitmap protoTypeBitmap;
                if (baseDevice != null)
                    protoTypeBitmap = DeviceHelper.loadBitmap(baseDevice.getModelId(), true);
                else
                    protoTypeBitmap = null;
                if (protoTypeBitmap != null) {
                    iv.setImageBitmap(protoTypeBitmap);
                    return;
                }
            }
        }
        // Reached when fileId is set or no local bitmap was found; scene_device_bg is passed as
        // the loader's default drawable.
        ImageLoader.loadImage(iv, fileId, R.drawable.scene_device_bg);
    }

    /**
     * requestUrl keeps the value as passed in, because url is rewritten below, and the map stores
     * that same unmodified value for the callback comparison.
     */
    private void setBackgroundImage(final LinearLayout layout, String url) {
        final String requestUrl = url;
        // Recorded before the null check, so a null entry also cancels any pending download for
        // this view's previous scene.
        backgroundUrls.put(layout, url);
        if (url == null) {
            layout.setBackgroundResource(R.color.white);
            return;
        }
        if (!url.contains("http://") && !url.contains("https://")) {
            url = Server.baseUrl + "/file/download/" + url;
        }
        // The cache key is the last path segment of the url with its image suffix removed by
        // CommonUtils.stripImageSuffix.
        String fileName = CommonUtils.stripImageSuffix(url.substring(url.lastIndexOf("/") + 1));
        if (ImageStorageUtils.isCachedFileExists("information", fileName)) {
            Drawable drawable = loadBackgroundDrawable(fileName);
            layout.setBackground(drawable);
        } else {
            // The Handler is created on the thread running getView, so the callback runs there and
            // can touch the view directly.
            AccountDeviceRequests.downloadFile2(url, "information", new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Only what == 1 is handled, with msg.obj taken as the stored file name. The
                    // result is dropped if the layout has since been bound to a different url.
                    if (msg.what == 1 && requestUrl.equals(backgroundUrls.get(layout))) {
                        String result = (String)msg.obj;
                        Drawable drawable = loadBackgroundDrawable(result);
                        layout.setBackground(drawable);
                    }
                    // Every message is reported as handled, including those that were ignored.
                    return true;
                }
            }));
        }
    }

    /**
     * 将下载的图片转换为圆角图
     */
    private Drawable loadBackgroundDrawable(String filePath) {
        // Reads the bitmap from the information cache and rounds its corners with a radius of 10.
        Bitmap src = ImageStorageUtils.loadImageBitmap("information", filePath);
        Bitmap dest = ListViewHelper.toRoundCornerBitmap(src, 10.0F);
        return ImageStorageUtils.toDrawable(dest);
    }

    /**
     * 切换智慧场景的状态
     */
    private void switchScene(int index) {
        // Cloud scenes with enable -1 cannot be switched and only show a hint.
        if (cloud) {
            if (scenes.get(index).getEnable() == -1) {
                CommonUtils.showShortToastRes(R.string.smart_scene_switch_scene_hint);
                return;
            }
            // Status 0 means the request turns the scene on (second argument 1). For that, each
            // device condition (type 4) and each action of type 0 must resolve to one device id,
            // collected into parallel lists of order numbers and device ids.
            if (scenes.get(index).getStatus() == 0) {
                int switchScene = 1;
                ArrayList<Integer> conditionOrder = new ArrayList<>();
                ArrayList<String> conditionDeviceId = new ArrayList<>();
                ArrayList<Integer> actionOrder = new ArrayList<>();
                ArrayList<String> actionDeviceId = new ArrayList<>();
                for (SmartSceneCondition condition : scenes.get(index).getSceneFromVOS()) {
                    if (condition.getType() == 4) {
                        // A device condition with no extra entries cannot name a device, so the
                        // switch is abandoned.
                        if (condition.getExtra() == null || condition.getExtra().size() == 0) {
                            switchScene = 0;
                            LogUtils.logWarn(TAG, "switchSmartScene======判断有误1");
                            break;
                        }
                        // A single extra entry is used directly. With several, the first whose
                        // actual is 1 is chosen, for example actual values [0, 1, 1] pick index 1;
                        // if none is 1, the switch is abandoned.
                        if (condition.getExtra().size() <= 1) {
                            conditionOrder.add(condition.getOrderNo());
                            conditionDeviceId.add(condition.getExtra().get(0).getDeviceId());
                        } else {
                            int k = -1;
                            for (int i = 0, iLength = condition.getExtra().size(); i < iLength; i++) {
                                if (condition.getExtra().get(i).getActual() == 1) {
                                    k = i;
                                    break;
                                }
                            }
                            if (k != -1) {
                                conditionOrder.add(condition.getOrderNo());
                                conditionDeviceId.add(condition.getExtra().get(k).getDeviceId());
                            } else {
                                switchScene = 0;
                                break;
                            }
                        }
                    }
                }
                // Actions are only examined if every condition resolved.
                if (switchScene != 0) {
                    for (SmartSceneAction action : scenes.get(index).getSceneToVOS()) {
                        if (action.getType() == 0) {
                            if (action.getExtra() == null || action.getExtra().size() == 0) {
                                switchScene = 0;
                                LogUtils.logWarn(TAG, "switchSmartScene======判断有误2");
                                break;
                            }
                            // Same choice as for conditions: a lone entry is taken as is,
                            // otherwise the first with actual 1, and none aborts.
                            if (action.getExtra().size() <= 1) {
                                actionOrder.add(action.getOrderNo());
                                actionDeviceId.add(action.getExtra().get(0).getDeviceId());
                            } else {
                                int k = -1;
                                for (int i = 0, iLength = action.getExtra().size(); i < iLength; i++) {
                                    if (action.getExtra().get(i).getActual() == 1) {
                                        k = i;
                                        break;
                                    }
                                }
                                if (k != -1) {
                                    actionOrder.add(action.getOrderNo());
                                    actionDeviceId.add(action.getExtra().get(k).getDeviceId());
                                } else {
                                    switchScene = 0;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The row index is passed along with the request; any failed lookup above shows
                // the hint toast instead of sending.
                if (switchScene != 0) {
                    AccountDeviceRequests.switchSmartScene2(0, 1, "" + scenes.get(index).getId(),
                            conditionOrder, conditionDeviceId, actionOrder, actionDeviceId, index);
                } else {
                    CommonUtils.showShortToastRes(R.string.smart_scene_switch_scene_hint);
                }
            } else {
                // Turning off needs no device lists. An enable value other than 1 is only logged,
                // and the request is still sent.
                if (scenes.get(index).getEnable() != 1) {
                    LogUtils.logWarn(TAG, "switchSmartScene======判断有误3");
                }
                AccountDeviceRequests.switchSmartScene2(0, 0, "" + scenes.get(index).getId(),
                        null, null, null, null, index);
            }
        } else {
            // Local scenes refuse only when enable is 0; the status is toggled, so 0 becomes 1 and
            // any other value becomes 0.
            if (scenes.get(index).getEnable() == 0) {
                CommonUtils.showShortToastRes(R.string.smart_scene_switch_scene_hint);
                return;
            }
            int status = scenes.get(index).getStatus() == 0 ? 1 : 0;
            AccountDeviceRequests.switchSmartScene2(1, status, scenes.get(index).getRid(),
                    null, null, null, null, index);
        }

    }
}
