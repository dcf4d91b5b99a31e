/*
 * Records, per model id, whether a device's cached design.xml was missing, and answers
 * single-device checks straight from the image cache. The first checkAsync call starts a
 * single-thread executor and runs a full rescan on it. Later calls rescan on the caller's thread,
 * checking only model ids not yet recorded. The map is only touched under lock.
 */
package com.garrevan.garrevan.ble;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.garrevan.service.DeviceManager2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Design数据检查
 */
public class DesignChecker {

    private static final String TAG = "b";
    private static volatile DesignChecker instance;

    /**
     * True means design.xml was absent when checked. Keyed by model id, although the file lookup
     * uses the model key.
     */
    private Map<String, Boolean> designChecked = new HashMap<>();

    private ExecutorService executor;
    private final byte[] lock = new byte[0];


    private DesignChecker() {
    }

    public static DesignChecker getInstance() {
        if (instance == null) {
            synchronized (DesignChecker.class) {
                if (instance == null) {
                    instance = new DesignChecker();
                }
            }
        }
        return instance;
    }

    public void release() {
    }

    /**
     * 第一次的时候，会遍历所有设备，看是否有design缓存，
     * 第二次全判断就不用了，只判断缓存里没有的
     */
    public void checkAsync() {
        // Only the first call uses the executor; later ones run refresh(false) synchronously on
        // whatever thread calls.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    refresh(true);
                }
            });
        } else {
            refresh(false);
        }
    }

    /**
     * The device list is fetched outside the lock. A first run clears the map so every model is
     * rechecked. Devices sharing a model id are checked once, e.g. three devices of one model cost
     * one file lookup.
     */
    private void refresh(boolean isFirst) {
        List<BaseDevice> devices = DeviceManager2.getInstance().getDevices();

        synchronized (lock) {

            if (isFirst) {
                designChecked.clear();
            }

            for (BaseDevice device : devices) {
                if (designChecked.containsKey(device.getModelId())) {
                    continue;
                }

                boolean exists = ImageStorageUtils.isCachedFileExists(device.getModelKey(), "design.xml");
                designChecked.put(device.getModelId(), !exists);
            }
        }
    }

    // 检查单个设备

    /**
     * 单个检查design是否存在
     *
     * @param device
     * @return
     */
    public boolean isDesignMissing(BaseDevice device) {
        // Checks the cache directly each time, ignoring the map.
        return !ImageStorageUtils.isCachedFileExists(device.getModelKey(), "design.xml");
    }
}
