/*
 * Stand-in for the cloud's routes of adding a device: binding a device that was just configured (smart
 * config or its access point) to the signed-in user, as RequestManager2.bindDevice sends it; the add guide of a
 * model that serveGuide published (ApiClient.getDeviceIntro: GET /v1/app/deviceIntro/{model}/{type}, a list of
 * DeviceGuideInfo {index, title, desc, image, model}) and its pictures (GET /v1/app/guide/{model}_{index}.png).
 */
package stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class AddDeviceRoutes {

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

    /** Publishes the add guide of a model: one step a text, each with this picture. */
    public static void serveGuide(CloudServer cloud, String model, byte[] picture, String... steps) {
        JsonArray guide = new JsonArray();
        for (int i = 0; i < steps.length; i++) {
            JsonObject step = new JsonObject();
            step.addProperty("index", i + 1);
            step.addProperty("model", model);
            step.addProperty("title", model);
            step.addProperty("desc", steps[i]);
            step.addProperty("image", cloud.getHttpServer() + "/v1/app/guide/" + model + "_" + (i + 1) + ".png");
            guide.add(step);
            CloudServer.FileAnswer file = new CloudServer.FileAnswer(model + "_" + (i + 1) + ".png", picture);
            cloud.route("GET", "/v1/app/guide/" + model + "_" + (i + 1) + ".png", false, call -> file);
        }
        cloud.route("GET", "/v1/app/deviceIntro/" + model + "/*", true, call -> guide);
    }
}
