package com.garrevan.garrevan.view.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;

import java.util.List;

/**
 * 蓝牙扫描到的设备：每项显示设备名称，无名称时显示其品类名称
 */
public class CategoryScanBleDeviceAdapter extends BaseQuickAdapter<CategoryScanBleDeviceBean, BaseViewHolder> {

    public CategoryScanBleDeviceAdapter(int layoutResId, List<CategoryScanBleDeviceBean> list) {
        super(layoutResId, list);
    }

    @Override
    protected void convert(BaseViewHolder helper, CategoryScanBleDeviceBean item) {
        String name = item.getDeviceName();
        if (name == null && item.getCategory() != null) {
            name = item.getCategory().getName();
        }
        helper.setText(R.id.tv_device_name, name);
    }
}
