/*
 * Lists devices to pick from, drawing each model's catalog icon and name and marking only the row
 * whose id equals the selected id. setSelectedDeviceId stores that id and redraws every row so the
 * old mark disappears.
 */
package com.garrevan.garrevan.view.adapter;

import android.graphics.drawable.Drawable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;

import java.util.List;

public class ChargingCenterSelDeviceAdapter extends BaseQuickAdapter<BaseDevice, BaseViewHolder> {

    /**
     * Null until a selection is made; until then no row matches and no mark is shown.
     */
    private String selectedDid;

    public ChargingCenterSelDeviceAdapter(List<BaseDevice> objects) {
        super(R.layout.item_charging_center_sel_device, objects);
    }

    @Override
    protected void convert(BaseViewHolder helper, BaseDevice item) {
        Drawable d = ProductCatalog.getInstance().getIconDrawable(item.getModelId(), false);

        // When the catalog has no icon for the model, the view's background is left untouched.
        if (d != null) {
            CommonUtils.setBackgroundCompat(helper.getView(R.id.img_device), d);
        }
        helper.setText(R.id.tv_device_name, item.getName());

        if(item.getId().equals(selectedDid))
        {
            helper.setVisible(R.id.img_device_sel,true);
        }else {
            helper.setVisible(R.id.img_device_sel,false);
        }
    }

    public void setSelectedDeviceId(String did) {
        this.selectedDid = did;
        this.notifyDataSetChanged();
    }
}
