/*
 * Keeps one shared list of DeviceType entries, each holding a model's resource version and status,
 * and moves entries between states as local resources are checked and downloads are queued.
 * registerDevice adds an entry for an unseen model id, choosing Normal or Loading by whether
 * DeviceResourceLoader.prepareDeviceRes succeeds. refreshStatus re-checks entries not in Loading
 * and then calls queueDownloads, which hands entries to downloadDevicesZip. Every list access here
 * holds the list's own lock, and many public methods only forward to the core ones.
 */
package com.garrevan.view.container;

import android.text.TextUtils;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.helper.DeviceResourceLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备类型管理者，用于记录和更新各机型的资源版本和状态。
 */
public class DeviceTypeManager {

	private static final String TAG = "b";

	/**
	 * The holder class is initialized on the first getInstance call, so the single instance is
	 * built lazily and only once.
	 */
	private static class InstanceHolder {
		private static DeviceTypeManager instance = new DeviceTypeManager();
	}

	public static DeviceTypeManager getInstance() {
		return InstanceHolder.instance;
	}

	private DeviceTypeManager() {
	}

	/**
	 * 型号列表，用于管理各型号的状态。
	 */
	private final List<DeviceType> types = new ArrayList<DeviceType>();

	/**
	 * 查询型号信息。
	 * 
	 * @param modeId
	 *            型号。
	 * @return 该型号的信息。如果无法找到，则返回null。
	 */
	public DeviceType findType(String modeId) {
		// A null or empty id returns null without taking the lock. Otherwise the first entry with
		// an equal model id wins if duplicates were added through addType.
		if (TextUtils.isEmpty(modeId)) {
			return null;
		}
		synchronized (types) {
			// 检查型号是否已经登记。
			for (DeviceType t : types) {
				if (modeId.equals(t.getModelId())) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * 查询型号是否已准备就绪。
	 * 
	 * @param device
	 *            设备句柄。
	 * @return 如果资源正常，该型号的状态为Normal，则返回true；否则（比如未配置、状态还没到Normal）为false。
	 */
	public boolean isNormal(BaseDevice device) {
		if (device == null) {
			return false;
		}
		DeviceType type = findType(device.getModelId());
		return type != null && type.getStatus() == DeviceType.Status.Normal;
	}

	/**
	 * Returns the guarded list itself, so a caller that iterates it should synchronize on it as
	 * this class does.
	 */
	public List<DeviceType> getTypes() {
		return types;
	}

	/**
	 * 刷新设备状态。主要检查每个设备资源是否已下载好。
	 */
	public void refreshStatus() {
		synchronized (types) {
			for (DeviceType type : types) {
				// Loading entries are skipped. For the rest, successful resource preparation leads
				// to localCheck and failure leads to clearStatus.
				if (type.getStatus() != DeviceType.Status.Loading) {
					if (DeviceResourceLoader.prepareDeviceRes(
							type.getZipFileName(), type.getFolder(),
							type.getModelId())) {
						type.localCheck();
					} else {
						type.clearStatus();
					}
				}
			}
		}
		// Runs after the lock is released, because queueDownloads takes the same lock itself.
		queueDownloads();
	}

	/**
	 * 查询型号是否处于加载的状态。
	 * 
	 * @param device
	 *            设备句柄。
	 * @return 如果该设备型号的状态为Loading，则返回true；否则（比如未配置、状态为Normal）为false。
	 */
	public boolean isLoading(BaseDevice device) {
		if (device == null) {
			return false;
		}
		DeviceType type = findType(device.getModelId());
		return type != null && type.getStatus() == DeviceType.Status.Loading;
	}

	/**
	 * Does nothing for an unknown or empty id. The status change happens outside the list lock.
	 */
	public void markLoading(String modeId) {
		DeviceType type = findType(modeId);
		if (type != null) {
			type.setStatus(DeviceType.Status.Loading);
		}
	}

	public void clearTypes() {
		synchronized (types) {
			types.clear();
		}
	}

	public void addType(DeviceType type) {
		synchronized (types) {
			types.add(type);
		}
	}

	/**
	 * 登记新发现的设备资源。确定新的设备型号的状态，并添加到已知的型号列表中。
	 * 
	 * @param device
	 *            设备句柄。
	 * @return 如果新登记的型号需要下载资源，则返回true；否则（原先已登记或资源已就绪）为false。
	 */
	public boolean registerDevice(BaseDevice device) {
		// 查询设备型号是否已经登记。
		DeviceType type = findType(device.getModelId());
		// The device must be non-null. needLoading becomes true only when the model is new and
		// prepareDeviceRes fails, so an already known model returns false.
		boolean needLoading = false;
		if (type == null) {
			// 如果未登记，则创建新的型号信息，并判断是否需要下载。
			if (DeviceResourceLoader.prepareDeviceRes(device.getFirmwareFileName(),
					device.getModelKey(), device.getModelId())) {
				type = new DeviceType(device.getModelId(), device.getResVer(),
						device.getModelKey(), DeviceType.Status.Normal, false);
			} else {
				type = new DeviceType(device.getModelId(), device.getResVer(),
						device.getModelKey(), DeviceType.Status.Loading, true);
				needLoading = true;
			}
			addType(type);
		}
		// Runs for new and known models alike, so a known entry takes the device's current
		// resource version without its status changing.
		type.setVersion(device.getResVer());
		return needLoading;
	}

	public DeviceType getDeviceType(String modeId) {
		return findType(modeId);
	}

	public DeviceType findDeviceType(String modeId) {
		return findType(modeId);
	}

	public boolean hasDeviceType(BaseDevice device) {
		return device != null && findType(device.getModelId()) != null;
	}

	public boolean isDeviceTypeReady(BaseDevice device) {
		return isNormal(device);
	}

	public boolean addDeviceType(BaseDevice device) {
		return registerDevice(device);
	}

	public void addDeviceType(DeviceType type) {
		addType(type);
	}

	/**
	 * Registers the device as a side effect and returns registerDevice's flag.
	 */
	public boolean isResourceMissing(BaseDevice device) {
		return registerDevice(device);
	}

	public boolean shouldLoadDeviceType(BaseDevice device) {
		return registerDevice(device);
	}

	public void loadDeviceType(String modeId) {
		markLoading(modeId);
	}

	public void refreshDeviceTypes() {
		refreshStatus();
	}

	public void removeAllDeviceTypes() {
		clearTypes();
	}

	// 先确定要下载哪些，然后再逐个下载。
	public void queueDownloads() {
		List<DeviceType> localChangeDevice = new ArrayList<DeviceType>();
		synchronized (types) {
			List<DeviceType> downloads = new ArrayList<DeviceType>();
			for (DeviceType t : types) {
				DeviceType.Status status = t.getStatus();
				// Example: a Normal entry not yet detail-checked whose zip is absent from the
				// cache turns Loading and joins downloads, while one whose zip is present joins
				// localChangeDevice. Either way it is marked checked, so the cache test runs once.
				// Checked Normal entries go to localChangeDevice, Loading entries are skipped, and
				// any other status is downloaded.
				if (status == DeviceType.Status.Normal) {
					// 首次使用时，去校验当前版本的资源zip在不在，若不在不去使用这个资源
					if (!t.isCheckDetail()) {

						if (!ImageStorageUtils.isCachedFileExists("",
								t.getZipFileName())) {
							LogUtils.logWarn(TAG,
									 "设备的配置压缩包不存在，直接下载！" + t.getZipFileName()
											 );
							t.setStatus(DeviceType.Status.Loading);
							downloads.add(t);
						} else {
							localChangeDevice.add(t);
						}

						t.setCheckDetail(true);
					} else {
						localChangeDevice.add(t);
					}
				} else if (status != DeviceType.Status.Loading) {
					downloads.add(t);
				}
			}
			if (!downloads.isEmpty()) {
				// The download list is handed over while the lock is still held.
				DeviceResourceLoader.downloadDevicesZip(downloads);
			}
		}
		// Passed after the lock is released, even when empty.
		DeviceResourceLoader.downloadDevicesZip(localChangeDevice);
	}

}
