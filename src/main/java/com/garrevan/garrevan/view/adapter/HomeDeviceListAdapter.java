/*
 * Renders the home screen device list. convert fills every part of a row through seven updaters,
 * while onBindViewHolder maps Integer payloads 0 to 6 onto single updaters. This lets
 * updateItemByDid, updateItemByModel and updateItemsIcon refresh one part of a row without
 * rebinding all of it, adding the header count to a data index to get the adapter position. Two
 * rotation animations are shared by all rows. The loading and upgrade spinners keep one attach
 * listener per view, held in the view's tag, to restart when the row is attached again.
 */
package com.garrevan.garrevan.view.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.garrevan.helper.DeviceHelper;

import java.util.List;

public class HomeDeviceListAdapter extends BaseQuickAdapter<BaseDevice, BaseViewHolder> {

    /**
     * Upgrade spinner shared by every row, one turn per 4000 ms; cancelAnimation stops it.
     */
    private Animation upgradeAnimation;

    /**
     * Loading spinner shared by every row, one turn per 3000 ms; the upgrade reattach listener
     * also restarts this one.
     */
    private Animation loadingAnimation;

    public HomeDeviceListAdapter(List list) {
        super(R.layout.item_home_device_list, list);
        upgradeAnimation = AnimationUtils.loadAnimation(AppContext.context, R.anim.rotate_repeat);//加载动画资源文件
        upgradeAnimation.setDuration(4000);// 旋转一周的时间
        LinearInterpolator lin = new LinearInterpolator();//设置插值器
        // A linear interpolator keeps the rotation at constant speed instead of easing at each
        // turn.
        upgradeAnimation.setInterpolator(lin);

        loadingAnimation = AnimationUtils.loadAnimation(AppContext.context, R.anim.rotate_repeat);//加载动画资源文件
        loadingAnimation.setDuration(3000);// 旋转一周的时间
        LinearInterpolator lin1 = new LinearInterpolator();//设置插值器
        loadingAnimation.setInterpolator(lin1);

        // Registers the more button as a clickable child, so taps on it reach the child click
        // listener rather than the row click.
        this.addChildClickViewIds(R.id.img_more);
    }

    /**
     * Chooses the 4G card tip in three cases and sets text, color, icon and background in each,
     * because a recycled row keeps whatever the last binding left.
     */
    private void updateCard4gRemain(final BaseViewHolder helper, final BaseDevice item) {
        TextView tvCard4gInfo = helper.getView(R.id.tv_card4g_remain_day);

        // A hidden device shows the cancelled text and hides the online status area.
        if (item.isHidden()) {
            helper.setGone(R.id.online_status_layout, true);
            tvCard4gInfo.setVisibility(View.VISIBLE);
            tvCard4gInfo.setText(R.string.card_4g_cancelled);
            tvCard4gInfo.setTextColor(ContextCompat.getColor(AppContext.context, R.color.card_4G_expire_tx_color));
            tvCard4gInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_card_expire_tip, 0, 0, 0);
            tvCard4gInfo.setBackgroundResource(R.drawable.bg_4g_card_expire);
        } else {
            int remainDays = item.getCardRemainDays();

            // Integer.MAX_VALUE marks a device with no remaining-day figure: the tip is hidden and
            // the online status stays.
            if (remainDays == Integer.MAX_VALUE) {
                helper.setVisible(R.id.online_status_layout, true);
                tvCard4gInfo.setVisibility(View.GONE);
            } else if (remainDays <= 0) {
                helper.setGone(R.id.online_status_layout, true);
                tvCard4gInfo.setVisibility(View.VISIBLE);
                tvCard4gInfo.setText(R.string.card_4g_expire_please_charge);
                tvCard4gInfo.setTextColor(ContextCompat.getColor(AppContext.context, R.color.card_4G_expire_tx_color));
                tvCard4gInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_card_expire_tip, 0, 0, 0);
                tvCard4gInfo.setBackgroundResource(R.drawable.bg_4g_card_expire);
            } else {
                // Example: 12 remaining days fills card_4g_remain_day with "12" in the remain
                // colors; 0 or a negative count took the expire branch above.
                helper.setVisible(R.id.online_status_layout, true);
                tvCard4gInfo.setVisibility(View.VISIBLE);
                tvCard4gInfo.setText(AppContext.context.getString(R.string.card_4g_remain_day, String.valueOf(remainDays)));
                tvCard4gInfo.setTextColor(ContextCompat.getColor(AppContext.context, R.color.card_4G_remain_tx_color));
                tvCard4gInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_card_remain_tip, 0, 0, 0);
                tvCard4gInfo.setBackgroundResource(R.drawable.bg_4g_card_remain);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift between
     * devices.
     */
    private void updateFaultIcon(final BaseViewHolder helper, final BaseDevice item) {
        //如果设备支持故障提示  就从无都有
        if (item.isFidsSupported()) {
            helper.getView(R.id.img_fault).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.img_fault).setVisibility(View.INVISIBLE);
        }

    }

    private void updateDeviceImage(final BaseViewHolder helper, final BaseDevice item) {
        helper.setImageDrawable(R.id.img_device, loadDeviceIcon(item));
    }

    private void updateDeviceName(final BaseViewHolder helper, final BaseDevice item) {
        helper.setText(R.id.tv_device_name, item.getName());
    }

    /**
     * Shows the resource state of the device's type. Normal hides both the fail and loading
     * layouts, None shows the fail layout, and Loading shows a spinning loader; the last two also
     * hide the BLE control layout.
     */
    private void updateLoadingState(final BaseViewHolder helper, final BaseDevice item) {
        DeviceType deviceType = DeviceTypeManager.getInstance().getDeviceType(item.getModelId());
        // With no type registered for the model, the warning is logged and every loading view
        // keeps its previous state.
        if(deviceType == null )
        {
            LogUtils.logWarn("HomeDeviceListAdapter",item.getId()+"设备没有配置文件，请确认是否完成接入并发布");
            return;
        }
        DeviceType.Status state = deviceType.getStatus();
        if (state == DeviceType.Status.Normal) {
            helper.getView(R.id.resource_load_fail_layout).setVisibility(View.INVISIBLE);
            helper.getView(R.id.img_resouce_loading).clearAnimation();
            helper.getView(R.id.resouce_loading_layout).setVisibility(View.GONE);
        } else if (state == DeviceType.Status.None) {
            helper.getView(R.id.resource_load_fail_layout).setVisibility(View.VISIBLE);
            helper.getView(R.id.img_resouce_loading).clearAnimation();
            helper.getView(R.id.resouce_loading_layout).setVisibility(View.GONE);
            helper.getView(R.id.ble_control_layout).setVisibility(View.GONE);
        } else if (state == DeviceType.Status.Loading) {
            helper.getView(R.id.resouce_loading_layout).setVisibility(View.VISIBLE);
            helper.getView(R.id.img_resouce_loading).startAnimation(loadingAnimation);
            helper.getView(R.id.resource_load_fail_layout).setVisibility(View.INVISIBLE);
            helper.getView(R.id.ble_control_layout).setVisibility(View.GONE);

            View loadingView = helper.getView(R.id.resouce_loading_layout);
            // Removing the previous listener before adding a new one keeps one listener per view
            // however often the row is rebound; the tag holds the current one.
            if (loadingView.getTag() != null) {
                loadingView.removeOnAttachStateChangeListener((View.OnAttachStateChangeListener) loadingView.getTag());
            }
            // Restarts the spin each time the layout is attached to a window again, for example
            // when the row scrolls back into view.
            View.OnAttachStateChangeListener loadingListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    helper.getView(R.id.img_resouce_loading).clearAnimation();
                    helper.getView(R.id.img_resouce_loading).startAnimation(loadingAnimation);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            };
            loadingView.addOnAttachStateChangeListener(loadingListener);
            loadingView.setTag(loadingListener);
        }
    }

    private void updateOnlineStatus(final BaseViewHolder helper, final BaseDevice item) {
        TextView tvOnlineStatus = (TextView) helper.getView(R.id.tv_online_status);
        // Cloud online, LAN online or a live connection each count as online.
        if (item.isOnline() || item.isLanOnline() || item.isConnected()) {
            tvOnlineStatus.setText(R.string.online_device);
            tvOnlineStatus.setTextColor(ContextCompat.getColor(AppContext.context, R.color.theme_color_blue));
            helper.setImageResource(R.id.img_online_status, R.drawable.icon_home_device_online);
            helper.getView(R.id.ble_control_layout).setVisibility(View.GONE);
        } else {
            tvOnlineStatus.setText(R.string.offline_device);
            tvOnlineStatus.setTextColor(ContextCompat.getColor(AppContext.context, R.color.cc));
            helper.setImageResource(R.id.img_online_status, R.drawable.icon_home_device_offline);
            DeviceType deviceType = DeviceTypeManager.getInstance().getDeviceType(item.getModelId());

            // Offline rows offer BLE control only when the type's resources are Normal and the
            // user is admin.
            if (deviceType != null && deviceType.getStatus() == DeviceType.Status.Normal && item.isAdmin())
                helper.getView(R.id.ble_control_layout).setVisibility(View.VISIBLE);
            else
                helper.getView(R.id.ble_control_layout).setVisibility(View.GONE);
        }

    }

    private void updateUpgradeStatus(final BaseViewHolder helper, final BaseDevice item) {
        if (!item.isOtaAvailable()) {
            helper.getView(R.id.img_device_upgrading).clearAnimation();
            helper.getView(R.id.device_upgrade_layout).setVisibility(View.GONE);
        } else {
            // The animation starts only on the change from hidden to shown, so rebinding an
            // already visible upgrade layout does not restart the spin or add another listener.
            if(helper.getView(R.id.device_upgrade_layout).getVisibility() != View.VISIBLE)
            {
                //重新执行 startAnimation
                LogUtils.logInfo("HomeDeviceListAdapter","updateUpgradeStatus startAnimation");
                helper.getView(R.id.device_upgrade_layout).setVisibility(View.VISIBLE);
                helper.getView(R.id.img_device_upgrading).startAnimation(upgradeAnimation);
                View upgradeView = helper.getView(R.id.device_upgrade_layout);
                if (upgradeView.getTag() != null) {
                    upgradeView.removeOnAttachStateChangeListener((View.OnAttachStateChangeListener) upgradeView.getTag());
                }
                View.OnAttachStateChangeListener upgradeListener = new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        helper.getView(R.id.img_device_upgrading).clearAnimation();
                        helper.getView(R.id.img_device_upgrading).startAnimation(loadingAnimation);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                };
                upgradeView.addOnAttachStateChangeListener(upgradeListener);
                upgradeView.setTag(upgradeListener);
            }
        }
    }

    /**
     * Only the upgrade spinner is cancelled; the loading spinner is left running.
     */
    public void cancelAnimation() {
        if (upgradeAnimation != null) {
            upgradeAnimation.cancel();
        }
    }

    public void updateItemsIcon() {
        try {
            List<BaseDevice> data = getData();
            // Sends payload 0 for each data row, offset by the header count, so only each row's
            // icon reloads; any exception is logged and ends the loop.
            for (int i = 0; i < data.size(); i++) {
                notifyItemChanged(getHeaderLayoutCount() + i,0);
            }
        } catch (Exception e) {
            LogUtils.logWarn("HomeDeviceListAdapter", "updateItemsIcon error : " + e.getMessage());
        }

    }

    /**
     * Order matters: updateCard4gRemain runs after updateOnlineStatus and may hide the online
     * status area that step just filled.
     */
    @Override
    protected void convert(BaseViewHolder helper, BaseDevice item) {
        updateDeviceName(helper, item);
        updateDeviceImage(helper, item);
        updateOnlineStatus(helper, item);
        updateUpgradeStatus(helper, item);
        updateFaultIcon(helper, item);
        updateLoadingState(helper, item);
        updateCard4gRemain(helper, item);
    }

    /**
     * Non-empty payloads trigger partial updates. The adapter position becomes a data index by
     * subtracting the header count, and because RecyclerView can merge several notifications into
     * one list, each payload is applied in turn.
     */
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
        if (payloads != null && !payloads.isEmpty()) {
            BaseDevice item = getItem(position - getHeaderLayoutCount());
            if (item == null) {
                return;
            }
            for (Object obj : payloads) {
                if (obj instanceof Integer) {
                    switch ((Integer) obj) {
                        //更新设备icon
                        case 0:
                            updateDeviceImage(holder, item);
                            break;
                        //更新设备名称
                        case 1:
                            updateDeviceName(holder, item);
                            break;
                        //更新设备在线/离线状态
                        case 2:
                            updateOnlineStatus(holder, item);
                            break;
                        //更新升级标识
                        case 3:
                            updateUpgradeStatus(holder, item);
                            break;
                        //更新故障icon
                        case 4:
                            updateFaultIcon(holder, item);
                            break;
                        //更新加载
                        case 5:
                            updateLoadingState(holder, item);
                            break;
                        //更新4g剩余天数
                        case 6:
                            updateCard4gRemain(holder, item);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Any non-Integer payload is passed to the base class with null payloads
                    // instead of a partial update.
                    super.onBindViewHolder(holder,position,null);
                }
            }
        } else {
            // Without payloads the base class binds the whole row.
            super.onBindViewHolder(holder,position,payloads);
        }
    }

    /**
     * Finds the first row whose id equals did and notifies it with the payload; for example, with
     * one header, a match at data index 2 notifies position 3. An unknown id changes nothing.
     */
    public void updateItemByDid(String did, Object payload) {
        int index = -1;
        List<BaseDevice> data = getData();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getId().equals(did)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            notifyItemChanged(index + getHeaderLayoutCount(), payload);
        }
    }

    /**
     * A null model matches nothing. With curLoadDid set, only that device's row is refreshed and
     * the loop stops there; with curLoadDid null, every row of the model is refreshed.
     */
    public void updateItemByModel(String model,Object payload,String curLoadDid) {
        List<BaseDevice> data = getData();
        for (int i = 0; i < data.size(); i++) {
            if (model!=null&&model.equals(data.get(i).getModelId())) {
                //如果刷新的是当前query的设备，刷新点击了该设备的item
                LogUtils.logError("HomeDeviceListAdapter","updateItemByModel,curLoadDid: "+model+","+curLoadDid);
                if(curLoadDid!=null)
                {
                    if(curLoadDid.equals(data.get(i).getId()))
                    {
                        notifyItemChanged(i + getHeaderLayoutCount(), payload);
                        break;
                    }
                }else {
                    notifyItemChanged(i + getHeaderLayoutCount(), payload);
                }
            }
        }
    }

    /**
     * Falls back to the generic no-device icon when DeviceHelper has no icon for the model.
     */
    private Drawable loadDeviceIcon(BaseDevice item) {
        final Drawable result = DeviceHelper.loadIcon(item.getModelId(), false);
        if (result == null) {
            return ContextCompat.getDrawable(AppContext.context, R.drawable.icon_home_no_device_icon);
        }
        return result;
    }

}
