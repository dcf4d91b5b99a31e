/*
 * The cloud stand-in's answers for the home screen's jobs: a user's device groups, a device's users and
 * sharing, its firmware version and upgrade. Part of the stand-in (see CloudServer), not the real service.
 *
 *   POST   /v1/user/device/group            {name, dids?} creates a group; its id answered as "" (what the app reads)
 *   PUT    /v1/user/device/group/{id}       {name?, dids?} renames a group or sets its devices
 *   DELETE /v1/user/device/group/{id}       deletes a group
 *   GET    /v1/user/device/users/{did}      the device's users [{uid, nickname, telephone, host 1|0}]
 *   POST   /v1/user/device/unbind/{did}     {"": uid} the host removes that user; {} a shared user leaves
 *   GET    /v1/user/device/share/{did}      a share code {"sk"} of the host's device
 *   POST   /v1/user/device/share/bind/{sk}  the signed-in user takes the device of that share code
 *   GET    /v1/device/version/{did}         {device: {ver, newVer, info}} when a new version is offered
 * TCP: {"cmd":"upgrade","to":did,"type"} is answered with status 2 (upgrading), and status 7 (done, the
 * device now at the new version) follows as {"cmd":"upgrade","from":did,"type","status","percent"}.
 */
package stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class HomeRoutes {

    private HomeRoutes() {
    }

    static void install(CloudServer cloud) {
        Map<String, String> shareCodes = new ConcurrentHashMap<>();
        cloud.route("POST", "/v1/user/device/group", true, call -> {
            JsonObject json = call.json();
            int id = 1;
            for (CloudServer.GroupRecord group : call.account.groups) {
                id = Math.max(id, group.id + 1);
            }
            CloudServer.GroupRecord group = new CloudServer.GroupRecord(id, json.get("name").getAsString());
            setDids(group, json);
            call.account.groups.add(group);
            call.top.addProperty("", id);
            return null;
        });
        cloud.route("PUT", "/v1/user/device/group/*", true, call -> {
            CloudServer.GroupRecord group = group(call);
            JsonObject json = call.json();
            if (json.has("name")) {
                group.name = json.get("name").getAsString();
            }
            setDids(group, json);
            return null;
        });
        cloud.route("DELETE", "/v1/user/device/group/*", true, call -> {
            call.account.groups.remove(group(call));
            return null;
        });
        cloud.route("GET", "/v1/user/device/users/*", true, call -> {
            CloudServer.DeviceRecord device = device(cloud, call);
            JsonArray users = new JsonArray();
            users.add(user(cloud.findAccount(device.hostUid), 1));
            for (String uid : device.sharedUids) {
                users.add(user(cloud.findAccount(uid), 0));
            }
            return users;
        });
        cloud.route("POST", "/v1/user/device/unbind/*", true, call -> {
            CloudServer.DeviceRecord device = device(cloud, call);
            JsonObject json = call.json();
            if (json.has("") && call.account.uid.equals(device.hostUid)) {
                device.sharedUids.remove(json.get("").getAsString());
            } else if (!call.account.uid.equals(device.hostUid)) {
                device.sharedUids.remove(call.account.uid);
            } else {
                throw new CloudServer.Refused(CloudServer.CODE_INVALID, "the host keeps the device");
            }
            return null;
        });
        cloud.route("GET", "/v1/user/device/share/*", true, call -> {
            CloudServer.DeviceRecord device = device(cloud, call);
            if (!call.account.uid.equals(device.hostUid)) {
                throw new CloudServer.Refused(CloudServer.CODE_INVALID, "only the host shares a device");
            }
            String sk = UUID.randomUUID().toString().replace("-", "");
            shareCodes.put(sk, device.did);
            call.top.addProperty("sk", sk);
            return null;
        });
        cloud.route("POST", "/v1/user/device/share/bind/*", true, call -> {
            String did = shareCodes.get(last(call));
            CloudServer.DeviceRecord device = did == null ? null : cloud.getDevice(did);
            if (device == null) {
                throw new CloudServer.Refused(CloudServer.CODE_INVALID, "no such share code");
            }
            if (!device.hostUid.equals(call.account.uid) && !device.sharedUids.contains(call.account.uid)) {
                device.sharedUids.add(call.account.uid);
            }
            return null;
        });
        cloud.route("GET", "/v1/device/version/*", true, call -> {
            CloudServer.DeviceRecord device = device(cloud, call);
            JsonObject ver = new JsonObject();
            ver.addProperty("ver", device.version);
            if (device.newVersion != null) {
                ver.addProperty("newVer", device.newVersion);
                ver.addProperty("info", device.newVersion);
                ver.addProperty("cancel", 1);
            }
            JsonObject data = new JsonObject();
            data.add("device", ver);
            return data;
        });
    }

    /** Answers an upgrade command with status 2 and reports status 7 when the device is at its new version. */
    static void upgrade(CloudServer cloud, CloudServer.DeviceRecord device, int type, JsonObject answer) {
        answer.addProperty("cmd", "upgrade");
        answer.addProperty("code", "0");
        answer.addProperty("type", type);
        answer.addProperty("status", 2);
        answer.addProperty("percent", 0);
        Thread done = new Thread(() -> {
            try {
                Thread.sleep(1500);
                synchronized (cloud) {
                    device.version = device.newVersion;
                    device.newVersion = null;
                }
                JsonObject progress = new JsonObject();
                progress.addProperty("type", type);
                progress.addProperty("status", 7);
                progress.addProperty("percent", 100);
                cloud.push(device.did, "upgrade", progress);
            } catch (InterruptedException | IOException e) {
                // the stand-in stopped
            }
        }, "CloudServer-upgrade");
        done.setDaemon(true);
        done.start();
    }

    private static String last(CloudServer.Call call) {
        return call.path.substring(call.path.lastIndexOf('/') + 1);
    }

    private static void setDids(CloudServer.GroupRecord group, JsonObject json) {
        if (json.has("dids")) {
            group.dids.clear();
            for (com.google.gson.JsonElement did : json.getAsJsonArray("dids")) {
                group.dids.add(did.getAsString());
            }
        }
    }

    private static CloudServer.GroupRecord group(CloudServer.Call call) throws CloudServer.Refused {
        int id = Integer.parseInt(last(call));
        for (CloudServer.GroupRecord group : call.account.groups) {
            if (group.id == id) {
                return group;
            }
        }
        throw new CloudServer.Refused(CloudServer.CODE_INVALID, "no such group");
    }

    /** The device of the path, if the signed-in user is one of its users. */
    private static CloudServer.DeviceRecord device(CloudServer cloud, CloudServer.Call call) throws CloudServer.Refused {
        CloudServer.DeviceRecord device = cloud.getDevice(last(call));
        if (device == null || !(call.account.uid.equals(device.hostUid) || device.sharedUids.contains(call.account.uid))) {
            throw new CloudServer.Refused(CloudServer.CODE_AUTH, "no such device");
        }
        return device;
    }

    private static JsonObject user(CloudServer.Account account, int host) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", account.uid);
        user.addProperty("nickname", account.nickname);
        user.addProperty("telephone", account.loginName);
        user.addProperty("host", host);
        return user;
    }
}
