package com.garrevan.garrevan.view;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.DeviceGroup;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Group;

import java.util.List;

public class GroupAdapter extends BaseAdapter{
	private int selectedPosition;
	private List<DeviceGroup> groups;
	private Activity context;
	private BaseHomeFragment homeFragment;

	public GroupAdapter(Activity context, List<DeviceGroup> grouList){
		this.context = context;
		this.groups = grouList;
	}

	@Override
	public int getCount() {
		return groups.size()+1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GroupViewHolder groupViewHolder;
		if(convertView == null){
			convertView = View.inflate(context, R.layout.group_list_item, null);
			groupViewHolder = new GroupViewHolder();
			groupViewHolder.nameText = (TextView) convertView.findViewById(R.id.group_name);
			groupViewHolder.icon = (ImageView) convertView.findViewById(R.id.group_icon);
			groupViewHolder.menuIcon = (ImageView) convertView.findViewById(R.id.group_menu_icon);
			convertView.setTag(groupViewHolder);
		}else{
			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}
		final int index = position;
		final DeviceGroup group = getItem(position);
		
		if(index == 0){
			groupViewHolder.nameText.setText(context.getString(R.string.all_devices));
			if(selectedPosition == 0){
				groupViewHolder.icon.setImageResource(R.drawable.all_device_blue);
				groupViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.theme_color_blue));
			}else{
				groupViewHolder.icon.setImageResource(R.drawable.all_device_grey);
				groupViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.main_group_item_color_nor));
			}
			groupViewHolder.menuIcon.setVisibility(View.INVISIBLE);
			
		} else{
			groupViewHolder.menuIcon.setVisibility(View.VISIBLE);
			groupViewHolder.nameText.setText(getItem(position).getName());
			if(group.getCount() == selectedPosition){
				groupViewHolder.icon.setImageResource(R.drawable.device_group_blue);
				groupViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.theme_color_blue));
			}else{
				groupViewHolder.icon.setImageResource(R.drawable.device_group_grey);
				groupViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.main_group_item_color_nor));
			}
			groupViewHolder.menuIcon.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					if(index == 0){
						return;
					}
					final CloudDialog dialog = DialogFactory.createDialog(context, 3);
					dialog.setTitle(groupViewHolder.nameText.getText().toString());
					dialog.setItems(context.getResources().getStringArray(R.array.group_menu));
					dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int subposition, long id) {
						
							switch (subposition) {
							case 0:
								final CloudDialog.MessageDialog msgDialog = (CloudDialog.MessageDialog) DialogFactory.createDialog(context, 6);
								msgDialog.setTitle(context.getString(R.string.edit_group_name));
								msgDialog.getInputView().setText(group.getName());
								msgDialog.getInputView().setSingleLine(true);
								msgDialog.getInputView().setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
								CommonUtils.moveCursorToEnd(msgDialog.getInputView());
								CommonUtils.addDecimalFilter(msgDialog.getInputView(), 0);
								msgDialog.setDismissOnConfirm(false);
								msgDialog.setConfirmButton("", new CloudDialog.ClickCallback() {
									
									@Override
									public void onAction() {
										if(!NetworkUtils.isNetworkAvailable(context)){
											CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
											return;
										} else if(!RalvitraSDK.getMessageManager().isServerConnected()){
											CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
											return;
										}
										String name = msgDialog.getInputView().getText().toString();
										if(!TextUtils.isEmpty(name) && !"".equals(name.trim())){
											MainActivity.pendingEditTip = true;
											Group groupObj = new Group();
											groupObj.setId(group.getCount());
											groupObj.setName(name);
											AccountDeviceRequests.modGroup2(groupObj);
											msgDialog.dismiss();
										}else{
											CommonUtils.showShortToastRes(R.string.name_no_empty);
											return;
										}
										
									}
								});
								msgDialog.show();
								break;
							case 1:
								Intent intent = AppPages.createIntent("app_select_device");
								int groupId = group.getCount();
								intent.putExtra("isAddGroup", false);
								intent.putExtra("groupId", groupId);
								context.startActivity(intent);
								
								homeFragment.updateDeviceInfo(group, true);
								homeFragment.onFaultChanged(group.getName());
								selectedPosition = groupId;
								notifyDataSetChanged();
								
								if(context instanceof MainActivity){
									((MainActivity)context).closeMenuDrawer();
								}
								break;
							case 2:
								final CloudDialog deleteDialog = DialogFactory
										.createDialog(context, 1);
								deleteDialog.setTitle(context
										.getString(R.string.delete_group));
								deleteDialog.setContent(context
										.getString(R.string.confirm_delete,
												group.getName()));
								deleteDialog.setConfirmButton("",
										new CloudDialog.ClickCallback() {
	
											@Override
											public void onAction() {
												if (!NetworkUtils
														.isNetworkAvailable(context )) {
													CommonUtils
															.showShortToastRes(R.string.tip_network_unavailable);
													return;
												}
												AccountDeviceRequests.delGroup2(group.getCount());
											}
										});
								deleteDialog.show();
								break;
							default:
								break;
							}
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
		}

		
		
		return convertView;
	}


	@Override
	public DeviceGroup getItem(int position) {		
		if(position == 0){
			return null;
		}
		return groups.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 设置指定组被选中
	 */
	public void setSelectedPosition(int position){
		this.selectedPosition = position;
	}
	
	/**
	 * 获取选中组的id
	 */
	public int getSelectedPosition(){
		return this.selectedPosition;
	}
	
	public void setGroups(List<DeviceGroup> groups){
		this.groups = groups;
		notifyDataSetChanged();
	}
	
	public void setHomeFragment(BaseHomeFragment homeFragment){
		this.homeFragment = homeFragment;
	}
	
	class GroupViewHolder{
		public TextView nameText;
		public ImageView icon;
		public ImageView menuIcon;
	}
}
