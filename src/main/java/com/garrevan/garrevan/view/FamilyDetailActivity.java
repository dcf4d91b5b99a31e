/*
 * Shows one family member's name, avatar and the devices shared with them, and opens the
 * share-device page for that member. processLogic reads the member's nickname, uid and avatar from
 * the launching intent, requests the shared devices and shows a progress dialog. The reply arrives
 * in handleMsg as message 3049, which rebuilds the list newest-first and records the shown device
 * ids. onClick sends those ids and the uid to the share page, and message 3045 requests the list
 * again after a share.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.FamilySharedDevice;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FamilyDetailActivity extends BaseActivity implements View.OnClickListener{

	private View shareButton;
	private TextView nickNameView;
	private ImageView headPhoto;
	private ListView deviceList;
	private BaseAdapter deviceAdapter;
	/**
	 * Comma-joined ids of the devices now listed, passed to the share page as "dids"; null until
	 * the first 3049 reply is handled.
	 */
	private StringBuilder deviceIds;
	/**
	 * Member uid from the "fuid" extra, used by both the initial request and the 3045 refresh.
	 */
	private String familyUid;

	@Override
	protected void findViewById() {
		super.findViewById();
		shareButton = findViewById(R.id.btn_share);
		nickNameView = (TextView) findViewById(R.id.nick_name);
		headPhoto = (ImageView) findViewById(R.id.head_photo);
		deviceList = (ListView) findViewById(R.id.device_list);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 3049:
			closeDialog();
			// The reply payload is cast directly to a list of shared devices, so message 3049 must
			// carry that type in obj.
			List<FamilySharedDevice> familySharedDevices = (List<FamilySharedDevice>) msg.obj;
			List<BaseDevice> familyDevices = new ArrayList<BaseDevice>();
			deviceIds = new StringBuilder();
			for (int i = 0; i < familySharedDevices.size(); i++) {
				BaseDevice device = new BaseDevice();
				device.setName(familySharedDevices.get(i).getDeviceName());
				// The share time is kept as a decimal string in bindTime; both the comparator and
				// getView parse it back with Long.valueOf.
				device.setBindTime(String.valueOf(familySharedDevices.get(i).getShareTime()));
				device.setId(familySharedDevices.get(i).getDeviceId());
				device.setModelId(familySharedDevices.get(i).getModelId());
				deviceIds.append(familySharedDevices.get(i).getDeviceId()).append(",");
				familyDevices.add(device);
			}
			// Removes the trailing comma, e.g. "a,b," becomes "a,b"; the length check skips the
			// removal for an empty list.
			if (deviceIds.length() > 0) {
				deviceIds.deleteCharAt(deviceIds.length() - 1);
			}
			// Sorts descending by share time, e.g. times 200 and 100 list 200 first.
			Collections.sort(familyDevices,new Comparator<BaseDevice>() {
				@Override
				public int compare(BaseDevice obj0, BaseDevice obj1) {
					return Long.compare(Long.valueOf(obj1.getBindTime()), Long.valueOf(obj0.getBindTime()));
				}
			});
			deviceAdapter = new DeviceAdapter(familyDevices);
			deviceList.setAdapter(deviceAdapter);
			break;
		case 3035:
			// Reloads the family list, tells the user by toast and closes this page.
			AccountDeviceRequests.getFamilyList();//刷新删除设备列表成员状态
			CommonUtils.showLongToastRes(this, R.string.tip_family_requested);
			finish();
			break;
		case 3050:
			closeDialog();
			break;
		case 3045: // 分享了设备
			AccountDeviceRequests.getFamilySharedDevices(familyUid);
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_family_detail);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_share) {
			Intent intent = AppPages.createIntent("app_me_family_share_device");
			// The "dids" extra is left out when no devices are listed, but "fuid" is always sent.
			if (deviceIds != null && deviceIds.length() > 0) {
				intent.putExtra("dids", deviceIds.toString());
			}
			intent.putExtra("fuid", familyUid);//点击设备详情分享传递用户uid过去，选择设备
			startActivity(intent);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.family_detail);
		Intent intent = getIntent();
		String nickName = intent.getStringExtra("nickName");
		familyUid = intent.getStringExtra("fuid");
		String avatar = intent.getStringExtra("avatar");
		nickNameView.setText(nickName);
		ImageLoader.load(avatar, headPhoto);
		AccountDeviceRequests.getFamilySharedDevices(this.familyUid);
		// The dialog stays up until handleMsg closes it on message 3049 or 3050.
		showDialog(getString(R.string.operating), 15, false);
	}

	@Override
	protected void setListener() {
		shareButton.setOnClickListener(this);
	}

	private class DeviceAdapter extends BaseAdapter {
		private List<BaseDevice> devices;

		public DeviceAdapter(List<BaseDevice> devices) {
			this.devices = devices;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses a recycled row when given one, reading its views from the holder stored in
			// the tag instead of inflating again.
			DeviceViewHolder holder = null;
			if (view == null) {
				holder = new DeviceViewHolder();
				view = View.inflate(RootActivity.context, R.layout.family_detail_device_item, null);
				holder.deviceName = (TextView) view.findViewById(R.id.device_name);
				holder.catalogImage = (ImageView) view.findViewById(R.id.catalog_img);
				holder.shareTime = (TextView) view.findViewById(R.id.share_time);
				// The share-time label is made visible because this screen always shows a share
				// time on each row.
				holder.shareTime.setVisibility(View.VISIBLE);
				view.setTag(holder);
			} else{
				holder = (DeviceViewHolder) view.getTag();
			}
			BaseDevice device = devices.get(position);
			holder.deviceName.setText(device.getName());
			holder.shareTime.setText(
					CommonUtils.formatTimestamp(Long.valueOf(device.getBindTime()),
							getString(R.string.family_share_device_time)));
			Drawable catalogIcon = ProductCatalog.getInstance().getIconDrawable(device.getModelId(), false); //获取设备类型图标
			// When the catalog has no icon for the model, the image background is left as it is.
			if (catalogIcon != null) {
				CommonUtils.setBackgroundCompat(holder.catalogImage, catalogIcon);
			}
			return view;
		}

		class DeviceViewHolder {
			public TextView deviceName;
			public ImageView catalogImage;
			public TextView shareTime;
		}
	}
}
