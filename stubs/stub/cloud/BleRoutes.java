/*
 * Stand-in for the cloud's route of adding a Bluetooth device by its Wi-Fi MAC: a device that the cloud already
 * knows (it has reported once) and that nobody holds is bound to the signed-in user, as
 * RequestManager2.queryBindMac sends it (GET .../device/bind/mac/<"MT-" + mac><model>).
 */
package stub.cloud;

final class BleRoutes {

    private BleRoutes() {
    }

    static void install(CloudServer cloud) {
        cloud.route("GET", "/v1/user/device/bind/mac/*", true, call -> {
            String asked = call.path.substring(call.path.lastIndexOf('/') + 1).toLowerCase();
            CloudServer.DeviceRecord device = cloud.findUnboundByMac(asked);
            if (device == null) {
                throw new CloudServer.Refused(CloudServer.CODE_INVALID, "no device with this MAC");
            }
            device.hostUid = call.account.uid;
            return null;
        });
    }
}
