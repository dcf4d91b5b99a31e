/*
 * Lets the user tick devices in a list and saves the ticked ones as the member IDs of a device
 * group. processLogic reads the group ID and mode from the intent, looks up the group's current
 * members and builds the list adapter. Row clicks toggle a checkbox and record its state in the
 * adapter. The confirm text gathers the ticked device IDs, shows a progress dialog and sends the
 * group update. handleMsg then closes the dialog and the screen when the reply arrives.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.cache.DeviceListManager;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceGroup;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.bean.export.Group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This class is used to select the devices, users can choose devices by
 * themselves.
 * 
 */
public class SelectDeviceActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Device list.
	 */
	protected ListView deviceList;
	/**
	 * The adapter used to show the devices who can be show.
	 */
	protected SelectDevicesAdapter deviceAdapter;
	/**
	 * Identifier for adding group or edit group;
	 */
	protected boolean isAddGroup;
	/**
	 * The group ID.
	 */
	protected int groupId;
	/**
	 * Title bar button shown as a divider beside the confirm text.
	 */
	protected ImageButton functionButton;
	protected TextView confirmText;

	/**
	 * Called from handleMsg with true for 2043 and false for 2044; both paths close the progress
	 * dialog opened in onClick and then finish the activity.
	 */
	protected void handleGroupResult(Message msg, boolean addSuccess) {
		if (addSuccess) {
			closeDialog();
			
			finish();
		} else {
			closeDialog();
			finish();
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		
		// These views must be found before processLogic and setListener, which use them.
		deviceList = (ListView) findViewById(R.id.device_list);
		confirmText = (TextView) findViewById(R.id.btn_fun_text);
		functionButton = (ImageButton) findViewById(R.id.btn_fun2);
	}

	@Override
	public void handleMsg(Message msg) {
		switch (msg.what) {
			// Group update succeeded
			case 2043:
				handleGroupResult(msg, true);

				break;

			// Group update failed
			case 2044:
				handleGroupResult(msg, false);

				break;
			default:
				// Any other message code goes to handleExtraMsg.
				handleExtraMsg(msg);
				break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.select_devices_layout);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the confirm text has this listener, so functionButton clicks never reach here.
		if (id == R.id.btn_fun_text) {
			// The network check comes before showDialog, so no progress dialog is left open when
			// offline.
			if (!NetworkUtils.isNetworkAvailable(this)) {
				// If the mobile has been disconnected to the network
				CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
				
				return;
			}
			
			/** 过滤选择的设备 **/
			List<String> list = new ArrayList<String>();
			// checkedStates is static on the adapter, and index i is read as position i in
			// DeviceManager2's device list; for example, [true, false, true] adds the IDs of
			// devices 0 and 2.
			for (int i = 0; i < SelectDevicesAdapter.checkedStates.size(); i++) {
				boolean checked = SelectDevicesAdapter.checkedStates.get(i);
				if (checked) {
					list.add(((BaseDevice)DeviceManager2.getInstance().getDevices().get(i)).getId());
				}
			}
			
			// The dialog stays up until handleGroupResult closes it when the update reply arrives.
			showDialog(getString(R.string.operating), 15, false);
			Group group = new Group();
			group.setId(groupId);
			// With nothing ticked, the group is sent with an empty ID list.
			group.setDids(list);
			AccountDeviceRequests.modGroup2(group);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		
		/** Here we get the group ID. **/
		if (intent != null) {
			// With no intent, isAddGroup keeps its default of false and groupId stays 0.
			this.isAddGroup = intent.getBooleanExtra("isAddGroup", false);
			if(isAddGroup){
				titleView.setText(getString(R.string.select_devices));
			}else{
				titleView.setText(getString(R.string.edit_group));
			}
			this.groupId = intent.getIntExtra("groupId", 0);
		}
		
		DeviceGroup deviceGroup = DeviceListManager.getInstance().findById(groupId);
		HashSet<String> deviceIds = null;
		// If no group matches groupId, deviceIds stays null and the adapter is built with null.
		if (deviceGroup != null) {
			deviceIds = deviceGroup.getMembers();
		}
		deviceAdapter = new SelectDevicesAdapter(this, deviceIds);

		// Adapter initialization
		deviceList.setAdapter(deviceAdapter);
		
		confirmText.setText(R.string.finish);
		confirmText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.title_btn_text_size));
		confirmText.setVisibility(View.VISIBLE);
		functionButton.setVisibility(View.VISIBLE);
		// The cast needs the button's parent to be a RelativeLayout; the rule puts the divider
		// just left of the confirm text.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) functionButton.getLayoutParams();
		lp.addRule(RelativeLayout.LEFT_OF, R.id.btn_fun_text);
		functionButton.setImageResource(R.drawable.divider_vertical);
		functionButton.setPadding(0, 0, 0, 0);

	}

	@Override
	protected void setListener() {
		confirmText.setOnClickListener(this);
		
		/** 设备列表的点击事件 **/
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the view holder from the row's tag, toggles its checkbox and stores the
				// new state in the adapter, where onClick later reads it.
				SelectDevicesAdapter.DeviceViewHolder holder =
						(SelectDevicesAdapter.DeviceViewHolder) view.getTag();
				holder.checkBox.toggle();
				deviceAdapter.setChecked(position, holder.checkBox.isChecked());
			}
		});
	}
}
