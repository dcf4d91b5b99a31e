/*
 * Stand-in for the cloud's routes of adding a device: binding a device that was just configured (smart
 * config or its access point) to the signed-in user, as RequestManager2.bindDevice sends it.
 */
package stub.cloud;

import com.google.gson.JsonObject;

final class AddDeviceRoutes {

    private AddDeviceRoutes() {
    }

    static void install(CloudServer cloud) {
        // POST /v1/user/device/bind/{did}  {model, name, pin, timestamp, latitude?, longitude?}
        cloud.route("POST", "/v1/user/device/bind/*", true, call -> {
            String did = call.path.substring(call.path.lastIndexOf('/') + 1);
            JsonObject params = call.json();
            String model = params.has("model") && !params.get("model").isJsonNull() ? params.get("model").getAsString() : null;
            if (did.isEmpty() || model == null || !params.has("pin") || params.get("pin").isJsonNull()) {
                throw new CloudServer.Refused(CloudServer.CODE_INVALID, "did, model and pin are needed");
            }
            String name = params.has("name") && !params.get("name").isJsonNull() ? params.get("name").getAsString() : model;
            cloud.addDevice(call.account.loginName, did, name, model).online = true;
            return null;
        });
    }
}
