/*
 * The smart-scene part of the cloud stand-in: the REST paths that the scene SDK (com.ixritec.scene.manager.
 * SmartSceneApi) and the SDK's device description call build, answered in the shapes that the app's beans
 * (SmartScene, SmartSceneCondition, SmartSceneAction, SceneRecord, SceneUserDevice, DeviceAttributeInfo, Weather)
 * read. Each user's scenes and run records are kept on the Account; running a scene sets its device actions on
 * the devices (their status is pushed to the users as any status is), switches or runs the scenes it names, and
 * keeps a record. Not the real service: no timer or device condition starts a scene here, and a phone notice
 * action is only recorded.
 *
 *   GET    /v1/weather/app                       weather kinds [{info}]
 *   GET    /v1/device/desc/{did}                 {attrs} of a device of the user
 *   POST   /v1/scene                             a new scene (its JSON as the body)
 *   GET    /v1/scene/{rid}                       one scene
 *   PUT    /v1/scene/{rid}                       changes the fields sent (a whole scene, or a new name)
 *   DELETE /v1/scene/{rid}
 *   POST   /v1/scene/switch/{type}/{status}/{rid} switches a scene on (1) or off (0)
 *   GET    /v1/scene/apply/{type}/{rid}          runs a scene that is on
 *   POST   /v1/scenes                            a page of scenes {type, enable?, status?, pageNo, pageSize}
 *   POST   /v1/scenes/apply/records              a page of run records {pageNo, pageSize}
 *   GET    /v1/scenes/self/devices               {devs} the user's devices
 *   GET    /v1/scenes/devices/{type}/{status}    devices to buy for scenes: none here
 *   GET    /v1/scenes/recommend/{type}           recommended scenes: none here
 */
package stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import stub.cloud.CloudServer.Account;
import stub.cloud.CloudServer.Call;
import stub.cloud.CloudServer.DeviceRecord;
import stub.cloud.CloudServer.Refused;

final class SceneRoutes {

    private static final String[] WEATHERS = {"Sunny", "Cloudy", "Overcast", "Rain", "Snow", "Fog"};

    private final CloudServer cloud;
    private final Timer delayed = new Timer("CloudServer-scene-delay", true);

    private SceneRoutes(CloudServer cloud) {
        this.cloud = cloud;
    }

    static void install(CloudServer cloud) {
        SceneRoutes scenes = new SceneRoutes(cloud);
        cloud.route("GET", "/v1/weather/app", false, call -> {
            JsonArray list = new JsonArray();
            for (String info : WEATHERS) {
                JsonObject weather = new JsonObject();
                weather.addProperty("info", info);
                list.add(weather);
            }
            return list;
        });
        cloud.route("GET", "/v1/device/desc/*", true, call -> {
            JsonObject info = new JsonObject();
            info.add("attrs", scenes.device(call.account, tail(call, 0)).attrs.deepCopy());
            return info;
        });
        cloud.route("POST", "/v1/scene", true, scenes::create);
        cloud.route("GET", "/v1/scene/*", true, call -> scenes.describe(call.account, scenes.find(call.account, tail(call, 0))));
        cloud.route("PUT", "/v1/scene/*", true, scenes::update);
        cloud.route("DELETE", "/v1/scene/*", true, scenes::delete);
        cloud.route("POST", "/v1/scene/switch/*/*/*", true, scenes::switchScene);
        cloud.route("GET", "/v1/scene/apply/*/*", true, call -> {
            JsonObject scene = scenes.find(call.account, tail(call, 0));
            if (scene.get("status").getAsInt() != 1) {
                throw new Refused(CloudServer.CODE_INVALID, "the scene is off");
            }
            scenes.run(call.account, scene, 0);
            return null;
        });
        cloud.route("POST", "/v1/scenes", true, scenes::list);
        cloud.route("POST", "/v1/scenes/apply/records", true, call -> {
            synchronized (call.account) {
                return page(call, call.account.sceneRecords);
            }
        });
        cloud.route("GET", "/v1/scenes/self/devices", true, call -> {
            JsonArray devs = new JsonArray();
            for (DeviceRecord device : cloud.devicesOf(call.account)) {
                JsonObject dev = new JsonObject();
                dev.addProperty("did", device.did);
                dev.addProperty("name", device.name);
                dev.addProperty("modelId", device.modelId);
                dev.addProperty("online", device.online ? 1 : 0);
                devs.add(dev);
            }
            JsonObject data = new JsonObject();
            data.add("devs", devs);
            return data;
        });
        cloud.route("GET", "/v1/scenes/devices/*/*", true, call -> new JsonArray());
        cloud.route("GET", "/v1/scenes/recommend/*", true, call -> new JsonArray());
    }

    /** The path's part n places from its end (0 the last). */
    private static String tail(Call call, int fromEnd) {
        String[] parts = call.path.split("/");
        return parts[parts.length - 1 - fromEnd];
    }

    private DeviceRecord device(Account account, String did) throws Refused {
        DeviceRecord device = cloud.getDevice(did);
        if (device == null || !cloud.devicesOf(account).contains(device)) {
            throw new Refused(CloudServer.CODE_INVALID, "no such device");
        }
        return device;
    }

    private JsonObject find(Account account, String rid) throws Refused {
        synchronized (account) {
            for (JsonElement scene : account.scenes) {
                if (rid.equals(scene.getAsJsonObject().get("rid").getAsString())) {
                    return scene.getAsJsonObject();
                }
            }
        }
        throw new Refused(CloudServer.CODE_INVALID, "no such scene");
    }

    private Object create(Call call) throws Refused {
        JsonObject scene = call.json();
        if (!scene.has("name") || scene.getAsJsonArray("sceneFroms").size() == 0
                || scene.getAsJsonArray("sceneTos").size() == 0) {
            throw new Refused(CloudServer.CODE_INVALID, "a scene needs a name, a condition and an action");
        }
        scene.addProperty("rid", UUID.randomUUID().toString().replace("-", ""));
        scene.addProperty("type", 0);
        scene.addProperty("status", 1);
        synchronized (call.account) {
            call.account.scenes.add(scene);
        }
        return null;
    }

    private Object update(Call call) throws Refused {
        JsonObject scene = find(call.account, tail(call, 0));
        JsonObject changes = call.json();
        synchronized (call.account) {
            for (String key : changes.keySet()) {
                scene.add(key, changes.get(key));
            }
        }
        return null;
    }

    private Object delete(Call call) throws Refused {
        JsonObject scene = find(call.account, tail(call, 0));
        synchronized (call.account) {
            call.account.scenes.remove(scene);
        }
        return null;
    }

    private Object switchScene(Call call) throws Refused {
        JsonObject scene = find(call.account, tail(call, 0));
        synchronized (call.account) {
            scene.addProperty("status", Integer.parseInt(tail(call, 1)) == 1 ? 1 : 0);
        }
        return null;
    }

    private Object list(Call call) {
        JsonObject query = call.json();
        JsonArray chosen = new JsonArray();
        synchronized (call.account) {
            for (JsonElement element : call.account.scenes) {
                JsonObject scene = describe(call.account, element.getAsJsonObject());
                if ((!query.has("enable") || query.get("enable").getAsInt() == scene.get("enable").getAsInt())
                        && (!query.has("status") || query.get("status").getAsInt() == scene.get("status").getAsInt())) {
                    chosen.add(scene);
                }
            }
        }
        return page(call, chosen);
    }

    /** A page of a list, answered as data with the list's total beside it. */
    private static JsonArray page(Call call, JsonArray all) {
        JsonObject query = call.json();
        int size = query.has("pageSize") ? query.get("pageSize").getAsInt() : all.size();
        int from = (query.has("pageNo") ? query.get("pageNo").getAsInt() - 1 : 0) * size;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) {
            page.add(all.get(i).deepCopy());
        }
        call.top.addProperty("total", all.size());
        return page;
    }

    /**
     * A copy of the scene as the app shows it: each device's and attribute's name beside the ids it was saved
     * with, the names of the scenes it switches or runs, and enable 0 when a device it uses is not the user's.
     */
    private JsonObject describe(Account account, JsonObject stored) {
        JsonObject scene = stored.deepCopy();
        boolean usable = true;
        for (String part : new String[] {"sceneFroms", "sceneTos"}) {
            for (JsonElement element : scene.getAsJsonArray(part)) {
                JsonObject item = element.getAsJsonObject();
                if (item.has("deviceId")) {
                    DeviceRecord device = cloud.getDevice(item.get("deviceId").getAsString());
                    if (device == null || !cloud.devicesOf(account).contains(device)) {
                        usable = false;
                        item.remove("deviceId");
                        continue;
                    }
                    item.addProperty("deviceName", device.name);
                    for (JsonElement attr : device.attrs) {
                        JsonObject aid = attr.getAsJsonObject();
                        if (aid.get("aid").getAsInt() == item.get("dvid").getAsInt()) {
                            item.addProperty("deviceValueName", aid.get("name").getAsString());
                            if (aid.has("vs") && aid.getAsJsonObject("vs").has(item.get("value").getAsString())) {
                                item.add("enumValue", aid.getAsJsonObject("vs").get(item.get("value").getAsString()));
                            }
                        }
                    }
                } else if (item.has("rid")) {
                    try {
                        item.add("sceneName", find(account, item.get("rid").getAsString()).get("name"));
                    } catch (Refused gone) {
                        usable = false;
                    }
                }
            }
        }
        scene.addProperty("enable", usable ? 1 : 0);
        return scene;
    }

    /** Runs the scene's actions, each after its delay (minutes), and keeps the run's record. */
    private void run(Account account, JsonObject stored, int depth) {
        JsonObject scene = describe(account, stored);
        JsonObject record = new JsonObject();
        record.addProperty("id", account.sceneRecords.size() + 1);
        record.addProperty("rid", scene.get("rid").getAsString());
        record.addProperty("sceneName", scene.get("name").getAsString());
        record.addProperty("createTime", now());
        JsonArray details = new JsonArray();
        int failed = 0;
        for (JsonElement element : scene.getAsJsonArray("sceneTos")) {
            JsonObject action = element.getAsJsonObject();
            JsonObject detail = action.deepCopy();
            // a record names a device action type 0
            detail.addProperty("type", action.get("type").getAsInt() == 4 ? 0 : action.get("type").getAsInt());
            detail.addProperty("status", 1);
            detail.addProperty("createTime", now());
            details.add(detail);
            int delay = action.has("delay") ? action.get("delay").getAsInt() : 0;
            if (delay == 0) {
                act(account, action, detail, depth);
                failed += detail.get("status").getAsInt() == 0 ? 0 : 1;
            } else {
                delayed.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        act(account, action, detail, depth);
                    }
                }, delay * 60000L);
            }
        }
        record.add("details", details);
        record.addProperty("status", failed == 0 ? 0 : 1);
        synchronized (account) {
            account.sceneRecords.add(record);
            // newest first
            for (int i = account.sceneRecords.size() - 1; i > 0; i--) {
                account.sceneRecords.set(i, account.sceneRecords.get(i - 1));
            }
            account.sceneRecords.set(0, record);
        }
    }

    /** One action: a device's attribute set, a scene switched or run, a phone notice; the detail keeps how it went. */
    private void act(Account account, JsonObject action, JsonObject detail, int depth) {
        int status = 0;
        try {
            switch (action.get("type").getAsInt()) {
                case 4: {
                    DeviceRecord device = action.has("deviceId") ? cloud.getDevice(action.get("deviceId").getAsString()) : null;
                    if (device == null) {
                        status = 1;
                    } else if (!device.online) {
                        status = 2;
                    } else {
                        JsonObject as = new JsonObject();
                        as.add(action.get("dvid").getAsString(), action.get("value"));
                        cloud.pushStatus(device.did, as);
                    }
                    break;
                }
                case 1: {
                    JsonObject target = find(account, action.get("rid").getAsString());
                    synchronized (account) {
                        target.addProperty("status", action.get("sceneStatus").getAsInt());
                    }
                    detail.addProperty("value", String.valueOf(action.get("sceneStatus").getAsInt()));
                    break;
                }
                case 2:
                    if (depth < 3) {
                        run(account, find(account, action.get("rid").getAsString()), depth + 1);
                    } else {
                        status = 1;
                    }
                    break;
                default:
                    break;
            }
        } catch (Refused | IOException e) {
            status = 1;
        }
        synchronized (account) {
            detail.addProperty("status", status);
            detail.addProperty("createTime", now());
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
