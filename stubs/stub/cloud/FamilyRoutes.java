/*
 * Stand-in for the cloud's family service (part of the CloudServer stand-in, not the real service): each
 * user's family members with the state of the request between them, and the devices a user shares with a
 * member, in memory. Answers the paths and JSON of the app's ApiClient (ServerConfig.familyUrl), all with
 * need_login:
 *   GET    /v1/family/list            [Family {uid, avatar, nickname, status, relationName}]; status "0" the
 *                                     caller asked the member and waits, "1" the member asked the caller,
 *                                     "2" both are family
 *   POST   /v1/family/search {key}    [SearchFamily {uid, nickname, avatar}] of the user with that account
 *   POST   /v1/family {fuid, relationName}   asks fuid into the caller's family
 *   PUT    /v1/family/{uid} {relationName}   renames the member
 *   DELETE /v1/family/{uid}           ends the relation both ways, and the sharing between the two
 *   POST   /v1/family/share {fuid, dids}     answers fuid's request (status "1" becomes "2" both ways), and
 *                                     shares each of the comma-separated dids that the caller hosts with fuid
 *   GET    /v1/family/devices/{fuid}  [FamilySharedDevice {deviceId, modelId, shareTime, deviceName}] that
 *                                     the caller shares with fuid
 * ask() and confirm() stand for another user's own phone asking the user into their family and confirming.
 */
package stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class FamilyRoutes {

    private static final Map<CloudServer, FamilyRoutes> INSTANCES = new WeakHashMap<>();

    /** One member of a user's family, as that user sees it. */
    private static class Member {
        String relationName = "";
        String status;
        /** did -> share time. */
        final Map<String, Long> shared = new LinkedHashMap<>();

        Member(String status) {
            this.status = status;
        }
    }

    private final CloudServer cloud;
    /** uid -> (member uid -> member). */
    private final Map<String, Map<String, Member>> families = new LinkedHashMap<>();

    private FamilyRoutes(CloudServer cloud) {
        this.cloud = cloud;
    }

    public static void install(CloudServer cloud) {
        FamilyRoutes family = new FamilyRoutes(cloud);
        synchronized (INSTANCES) {
            INSTANCES.put(cloud, family);
        }
        cloud.route("GET", "/v1/family/list", true, family::list);
        cloud.route("POST", "/v1/family/search", true, family::search);
        cloud.route("POST", "/v1/family", true, family::ask);
        cloud.route("PUT", "/v1/family/*", true, family::rename);
        cloud.route("DELETE", "/v1/family/*", true, family::remove);
        cloud.route("POST", "/v1/family/share", true, family::share);
        cloud.route("GET", "/v1/family/devices/*", true, family::sharedDevices);
    }

    private static FamilyRoutes of(CloudServer cloud) {
        synchronized (INSTANCES) {
            return INSTANCES.get(cloud);
        }
    }

    /** requesterLogin asks memberLogin into their family on their own phone. */
    public static void ask(CloudServer cloud, String requesterLogin, String memberLogin, String relationName) throws CloudServer.Refused {
        FamilyRoutes family = of(cloud);
        synchronized (family) {
            family.ask(cloud.findAccount(requesterLogin).uid, cloud.findAccount(memberLogin).uid, relationName);
        }
    }

    /** The member (memberLogin) confirms on their own phone the request that requesterLogin sent. */
    public static void confirm(CloudServer cloud, String memberLogin, String requesterLogin) {
        FamilyRoutes family = of(cloud);
        synchronized (family) {
            String member = cloud.findAccount(memberLogin).uid;
            String requester = cloud.findAccount(requesterLogin).uid;
            family.of(member).get(requester).status = "2";
            family.of(requester).get(member).status = "2";
        }
    }

    private Map<String, Member> of(String uid) {
        return families.computeIfAbsent(uid, key -> new LinkedHashMap<>());
    }

    private static String last(CloudServer.Call call) {
        return call.path.substring(call.path.lastIndexOf('/') + 1);
    }

    private Member member(CloudServer.Call call, String uid) throws CloudServer.Refused {
        Member member = of(call.account.uid).get(uid);
        if (member == null) {
            throw new CloudServer.Refused(CloudServer.CODE_INVALID, "not in the family");
        }
        return member;
    }

    private synchronized Object list(CloudServer.Call call) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Member> entry : of(call.account.uid).entrySet()) {
            CloudServer.Account account = cloud.findAccount(entry.getKey());
            JsonObject family = new JsonObject();
            family.addProperty("uid", account.uid);
            family.addProperty("avatar", "");
            family.addProperty("nickname", account.nickname);
            family.addProperty("status", entry.getValue().status);
            family.addProperty("relationName", entry.getValue().relationName);
            list.add(family);
        }
        return list;
    }

    private Object search(CloudServer.Call call) {
        JsonArray list = new JsonArray();
        String key = call.json().has("key") ? call.json().get("key").getAsString() : "";
        CloudServer.Account account = key.isEmpty() ? null : cloud.findAccount(key);
        if (account != null) {
            JsonObject user = new JsonObject();
            user.addProperty("uid", account.uid);
            user.addProperty("nickname", account.nickname);
            user.addProperty("avatar", "");
            list.add(user);
        }
        return list;
    }

    private synchronized Object ask(CloudServer.Call call) throws CloudServer.Refused {
        JsonObject json = call.json();
        ask(call.account.uid, json.get("fuid").getAsString(),
                json.has("relationName") ? json.get("relationName").getAsString() : "");
        return null;
    }

    private void ask(String uid, String fuid, String relationName) throws CloudServer.Refused {
        if (cloud.findAccount(fuid) == null || fuid.equals(uid)) {
            throw new CloudServer.Refused(CloudServer.CODE_INVALID, "no such user");
        }
        if (of(uid).containsKey(fuid)) {
            throw new CloudServer.Refused(CloudServer.CODE_INVALID, "already in the family");
        }
        Member asked = new Member("0");
        asked.relationName = relationName;
        of(uid).put(fuid, asked);
        of(fuid).put(uid, new Member("1"));
    }

    private synchronized Object rename(CloudServer.Call call) throws CloudServer.Refused {
        member(call, last(call)).relationName = call.json().get("relationName").getAsString();
        return null;
    }

    private synchronized Object remove(CloudServer.Call call) throws CloudServer.Refused {
        String uid = last(call);
        member(call, uid);
        for (String[] pair : new String[][] {{call.account.uid, uid}, {uid, call.account.uid}}) {
            for (String did : of(pair[0]).remove(pair[1]).shared.keySet()) {
                CloudServer.DeviceRecord device = cloud.getDevice(did);
                if (device != null) {
                    device.sharedUids.remove(pair[1]);
                }
            }
        }
        return null;
    }

    private synchronized Object share(CloudServer.Call call) throws CloudServer.Refused {
        JsonObject json = call.json();
        String fuid = json.get("fuid").getAsString();
        Member member = member(call, fuid);
        if ("1".equals(member.status)) {
            member.status = "2";
            of(fuid).get(call.account.uid).status = "2";
        }
        for (String did : json.get("dids").getAsString().split(",")) {
            CloudServer.DeviceRecord device = cloud.getDevice(did.trim());
            if (device != null && call.account.uid.equals(device.hostUid)) {
                if (!device.sharedUids.contains(fuid)) {
                    device.sharedUids.add(fuid);
                }
                member.shared.put(device.did, System.currentTimeMillis());
            }
        }
        return null;
    }

    private synchronized Object sharedDevices(CloudServer.Call call) throws CloudServer.Refused {
        String fuid = last(call);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> entry : member(call, fuid).shared.entrySet()) {
            CloudServer.DeviceRecord device = cloud.getDevice(entry.getKey());
            if (device != null && device.sharedUids.contains(fuid)) {
                JsonObject shared = new JsonObject();
                shared.addProperty("deviceId", device.did);
                shared.addProperty("modelId", device.modelId);
                shared.addProperty("shareTime", entry.getValue());
                shared.addProperty("deviceName", device.name);
                list.add(shared);
            }
        }
        return list;
    }
}
