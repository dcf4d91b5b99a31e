/*
 * Home-screen fragment base; subclasses must react to fault and status changes and refresh device
 * group information.
 */
package com.garrevan.garrevan.view;

import com.garrevan.base.domain.DeviceGroup;

public abstract class BaseHomeFragment extends BaseFragment{
	protected abstract void getLanguage();
	protected abstract void onFaultChanged(String fault);
	protected abstract void onStatusChanged(String status);
	protected abstract void updateDeviceInfo(DeviceGroup deviceGroup, boolean isForce);
	protected abstract void loadIfReady();

}
