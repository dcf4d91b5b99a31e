package com.garrevan.garrevan.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceManager2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 选择设备(设备分组): 用户的设备各占一行, 勾选框表示是否选中; 分组里已有的设备开始时选中.
 * checkedStates 与 DeviceManager2 的设备列表同序.
 */
public class SelectDevicesAdapter extends BaseAdapter {
	public static List<Boolean> checkedStates = new ArrayList<Boolean>();
	private Activity context;
	private List<BaseDevice> devices;

	public SelectDevicesAdapter(Activity context, HashSet<String> deviceIds) {
		this.context = context;
		this.devices = DeviceManager2.getInstance().getDevices();
		checkedStates = new ArrayList<Boolean>();
		for (BaseDevice device : devices) {
			checkedStates.add(deviceIds != null && deviceIds.contains(device.getId()));
		}
	}

	public void setChecked(int position, boolean checked) {
		checkedStates.set(position, checked);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public BaseDevice getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.select_devices_item, null);
			holder = new DeviceViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.device_name);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_flag);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}
		holder.nameText.setText(devices.get(position).getName());
		holder.checkBox.setChecked(checkedStates.get(position));
		return convertView;
	}

	public static class DeviceViewHolder {
		public TextView nameText;
		public CheckBox checkBox;
	}
}
