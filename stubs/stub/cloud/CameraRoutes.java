/*
 * The cloud stand-in's camera calls: {"cmd":"startCamera","did","mid"} on the long connection (CameraMessage)
 * asks for a video session with a camera the user may use. The cloud hands a new session to the camera
 * (stub.device.CameraDevice.allow) and answers {"cmd":"connectNotify","mid","code":"0","p2pIp","p2pPort",
 * "relayIp","relayPort","session"}, the fields CameraMessage.handle reads; the P2P and relay addresses are
 * both the camera stand-in's. A device with no camera here, or not the user's, is answered with a code.
 */
package stub.cloud;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stub.device.CameraDevice;

public class CameraRoutes {

    private final Map<String, CameraDevice> cameras = new ConcurrentHashMap<>();

    static CameraRoutes install(CloudServer cloud) {
        CameraRoutes routes = new CameraRoutes();
        cloud.deviceCommands.put("startCamera", (account, json) -> routes.startCamera(cloud, account, json));
        return routes;
    }

    /** A camera device (started) that the cloud can reach. */
    public void add(CameraDevice camera) {
        cameras.put(camera.did, camera);
    }

    private JsonObject startCamera(CloudServer cloud, CloudServer.Account account, JsonObject json) {
        String did = json.has("did") ? json.get("did").getAsString() : "";
        CameraDevice camera = cameras.get(did);
        CloudServer.DeviceRecord device = cloud.getDevice(did);
        JsonObject answer = new JsonObject();
        answer.addProperty("cmd", "connectNotify");
        if (json.has("mid")) {
            answer.add("mid", json.get("mid"));
        }
        if (camera == null || device == null || !cloud.devicesOf(account).contains(device)) {
            answer.addProperty("code", String.valueOf(CloudServer.CODE_AUTH));
            answer.addProperty("msg", "no such camera");
            return answer;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        camera.allow(session);
        answer.addProperty("code", "0");
        answer.addProperty("p2pIp", "127.0.0.1");
        answer.addProperty("p2pPort", camera.getPort());
        answer.addProperty("relayIp", "127.0.0.1");
        answer.addProperty("relayPort", camera.getPort());
        answer.addProperty("session", session);
        return answer;
    }
}
