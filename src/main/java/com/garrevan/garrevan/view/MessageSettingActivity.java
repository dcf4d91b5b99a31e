/*
 * Message settings screen with two global switches, sound and vibration, stored as booleans under
 * "isSoundOn" and "isVibrateOn". It also shows a list of devices from DeviceManager2, where each
 * row's switch flips a boolean cached under that device's id. processLogic sets the title and
 * calls initData, which restores the switch states from the cache and fills the list or shows the
 * empty view. The global switches save through onCheckedChanged, while the row switches save
 * through their own click listeners.
 */
package com.garrevan.garrevan.view;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceManager2;

import java.util.List;

/**
 * 消息设置界面
 */
public class MessageSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	
	private ListView categoryList;
	private View emptyView;
	private SwitchCompat soundSwitch;
	private SwitchCompat vibrateSwitch;
	/**存所有品类，用于显示列表*/
	private List<BaseDevice> categories;
	private boolean soundOn;
	private boolean vibrateOn;
	private BaseAdapter categoryAdapter;
	
	private static final String SWITCH_ON = "1";
	private static final String SWITCH_OFF = "0";
	
	private void initData() {
		
		// When nothing has been cached yet, sound defaults to on and vibration to off.
		soundOn = CacheManager.getBoolean("isSoundOn", true);
		vibrateOn = CacheManager.getBoolean("isVibrateOn", false);
		
		if (soundOn) {
			soundSwitch.setChecked(true);
		} else {
			soundSwitch.setChecked(false);
		}
		if (vibrateOn) {
			vibrateSwitch.setChecked(true);
		} else {
			vibrateSwitch.setChecked(false);
		}

		DeviceManager2 deviceManager = DeviceManager2.getInstance();
		categories = deviceManager.getDevices();
		// A null or empty device list shows the empty view and sets no adapter. The adapter reads
		// categories directly, so it only runs with a non-empty list.
		if (categories == null || categories.isEmpty()) {
			categoryList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			categoryList.setVisibility(View.VISIBLE);
			categoryAdapter = new CategoryAdapter();
			categoryList.setAdapter(categoryAdapter);
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		categoryList = (ListView) findViewById(R.id.category_list);
		emptyView = findViewById(R.id.txt_no_device);
		soundSwitch = (SwitchCompat) findViewById(R.id.sound_switch);
		vibrateSwitch = (SwitchCompat) findViewById(R.id.vibrate_switch);
	}

	@Override 
	protected void loadViewLayout() {
		setContentView(R.layout.activity_message_setting);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each switch writes only its own key, and any other button id is ignored.
		if (buttonView.getId() == R.id.sound_switch) {
			if (isChecked)
				CacheManager.putAll(new String[] { "isSoundOn" }, new Boolean[] { true });
			else 
				CacheManager.putAll(new String[] { "isSoundOn" }, new Boolean[] { false });
		} else if (buttonView.getId() == R.id.vibrate_switch) {
			if (isChecked)
				CacheManager.putAll(new String[] { "isVibrateOn" }, new Boolean[] { true });
			else 
				CacheManager.putAll(new String[] { "isVibrateOn" }, new Boolean[] { false });
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.me_msg_set);
		initData();
	}

	@Override
	protected void setListener() {
		soundSwitch.setOnCheckedChangeListener(this);
		vibrateSwitch.setOnCheckedChangeListener(this);
	}
	
	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = new ViewHolder();
			// A new row is inflated on every call, so convertView and its tag are not reused, and
			// the holder belongs to this row alone.
			convertView = View.inflate(RootActivity.context, R.layout.category_msg_list_item, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.category_name);
			holder.toggleSwitch = (SwitchCompat) convertView.findViewById(R.id.switch_img);
			convertView.setTag(holder);
			holder.nameText.setText(categories.get(position).getName());
			// A device id with no cached value counts as enabled, which matches the default used
			// in the click handler.
			if (CacheManager.getBoolean(categories.get(position).getId(), true))
				holder.toggleSwitch.setChecked(true);
			else 
				holder.toggleSwitch.setChecked(false);
			
			holder.toggleSwitch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Flips the cached flag for this device instead of reading the switch state,
					// then sets the switch to match the new value.
					if (CacheManager.getBoolean(categories.get(position).getId(), true)) {
						CacheManager.putAll(new String[] { categories.get(position).getId() }, new Boolean[] { false });
						holder.toggleSwitch.setChecked(false);
					} else {
						CacheManager.putAll(new String[] { categories.get(position).getId() }, new Boolean[] { true });
						holder.toggleSwitch.setChecked(true);
					}
					// After 300 ms the whole list is redrawn, so every row re-reads its flag from
					// the cache.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							CategoryAdapter.this.notifyDataSetChanged();
						}
					}, 300);
				}
			});
			return convertView;
			
		}
		
		class ViewHolder {
			public TextView nameText;
			public SwitchCompat toggleSwitch;
		}
	}
}
