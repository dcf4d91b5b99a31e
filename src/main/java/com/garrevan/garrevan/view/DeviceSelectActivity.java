/*
 * Shows the devices held by DeviceManager2 in a list and, when opened with the share type, opens
 * the share page for the tapped device. processLogic reads the launch extras, sets the title and
 * empty text, and fills the list, so it relies on findViewById having set the views first. The
 * inner adapter and the click handler read the same devices list, and two handler message codes
 * close the screen.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.service.DeviceManager2;

import java.util.List;

/**
 *device选择界面
 * 
 */
public class DeviceSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener{
	
	/**
	 * Value of the "type" extra that makes a row tap open the share page; any other value,
	 * including the default 0, leaves taps without effect.
	 */
	public static final int SHARE_TYPE = 1;
	
	/**
	 * Taken from DeviceManager2 in processLogic and read by both the click handler and the
	 * adapter, so it is null until processLogic runs.
	 */
	private List<BaseDevice> devices; 
	private ListView deviceList;
	private BaseAdapter adapter;
	private int selectType;
	private TextView emptyText;
	
	@Override
	protected void findViewById() {
		super.findViewById();
		deviceList = (ListView) findViewById(R.id.category_list);
		emptyText = (TextView) findViewById(R.id.empty);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch(msg.what) {
		// Either of these message codes closes the screen; every other code is ignored.
		case 10020:
		case 10024:
			finish();
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_scence_device_select);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back_img) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes devices directly, which matches the adapter because it serves the same
		// list in the same order.
		BaseDevice device = devices.get(position);
		if(selectType == SHARE_TYPE) {
		    Intent intent = AppPages.createIntent("app_share_device");
		    intent.putExtra("deviceId", device.getId());
		    startActivity(intent);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		// Defaults to 0 when the extra is missing, which is not SHARE_TYPE.
		selectType = intent.getIntExtra("type", 0);
		if(title != null) {
			titleView.setText(title);
		} else {
			titleView.setText(R.string.select_devices);
		}
		if(selectType == SHARE_TYPE) {
		    emptyText.setText(R.string.tip_no_device_2_share);
		}
		devices = DeviceManager2.getInstance().getDevices();
		adapter = new DeviceAdapter();
		deviceList.setAdapter(adapter);
		// The empty view is attached only when the list is empty at this point; if it starts with
		// devices, no empty view is set at all.
		if(devices.size() == 0) {
			deviceList.setEmptyView(emptyText);
		}
	}

	@Override
	protected void setListener() {
		deviceList.setOnItemClickListener(this);
	}
	
	private class DeviceAdapter extends BaseAdapter{
		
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			// Inflates and tags a new row only when no recycled view is passed in; otherwise it
			// reuses the row and its cached ViewHolder, so the child lookups run once per row
			// view.
			if (convertView == null) {
				holder = new ViewHolder();
				view = View.inflate(RootActivity.context, 
						R.layout.scence_device_select_item, null);

				holder.name = (TextView) view.findViewById(R.id.device_name);
				holder.icon = (ImageView) view.findViewById(R.id.catalog_img);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			BaseDevice device = devices.get(position);
			holder.name.setText(device.getName());
			// Asks the catalog for the model's icon with false first; if that returns null, it
			// asks again with true and sets that result as the icon background.
			Drawable catalogImg = ProductCatalog.getInstance().getIconDrawable(device.getModelId(), false);
			if (catalogImg != null) {
				CommonUtils.setBackgroundCompat(holder.icon, catalogImg);
			} else {
				Drawable defaultImg = ProductCatalog.getInstance().getIconDrawable(device.getModelId(), true);
				CommonUtils.setBackgroundCompat(holder.icon, defaultImg);
			}
			return view;
		}
		
		class ViewHolder {
			public TextView name;
			public ImageView icon;
		}
	}
}
