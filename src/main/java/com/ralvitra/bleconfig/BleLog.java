package com.ralvitra.bleconfig;

/**
 * BleLogger under the name DeviceConfigManager uses: the same static methods, no state of its own.
 */
class BleLog extends BleLogger {
}
