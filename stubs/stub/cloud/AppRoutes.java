/*
 * Stand-in for the cloud's app service (part of the CloudServer stand-in, not the real service): the app
 * release published for download, the feedback users send and the information pages, in memory. Answers the
 * paths and JSON of the app's ApiClient (ServerConfig.appUrl, infoUrl):
 *   GET  /v1/app/version/{appId}/android   AppVersion {version, versionCode, note, url, md5, force} of the
 *                                          published release, and catalogMd5, the md5 of the published
 *                                          product catalog's zip; refused while neither is published
 *   GET  /v1/app/catalog/{id}/zip          the published product catalog as {id}.zip: {id}.json
 *                                          {"data":[{"children":[...]}]} and its icons under images/
 *   GET  /v1/app/download/{file}.apk       the published package's bytes
 *   POST /v1/app/feedback/{appId} {content, contact}   keeps the feedback (need_login); empty content is
 *                                          refused
 *   POST /v1/device/feedback {opinion, contact, appId, deviceId, "": model}   the same for a device
 *   GET  /v1/info/content/{id}             InformationDetail {content} of a page that publishInfo() holds
 */
package stub.cloud;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppRoutes {

    private static final Map<CloudServer, AppRoutes> INSTANCES = new WeakHashMap<>();

    private final CloudServer cloud;
    private JsonObject release;
    private byte[] apk;
    /** Feedback received: {appId, deviceId, content, contact, uid}. */
    public final List<JsonObject> feedbacks = new ArrayList<>();
    private final Map<String, String> infos = new LinkedHashMap<>();
    private CloudServer.FileAnswer catalog;
    private String catalogMd5;
    /** How many times the catalog's zip was sent. */
    public int catalogDownloads;

    private AppRoutes(CloudServer cloud) {
        this.cloud = cloud;
    }

    public static void install(CloudServer cloud) {
        AppRoutes app = new AppRoutes(cloud);
        synchronized (INSTANCES) {
            INSTANCES.put(cloud, app);
        }
        cloud.route("GET", "/v1/app/version/*/android", false, app::version);
        cloud.route("GET", "/v1/app/download/*", false, app::download);
        cloud.route("GET", "/v1/app/catalog/*/zip", false, app::catalog);
        cloud.route("POST", "/v1/app/feedback/*", true, app::feedback);
        cloud.route("POST", "/v1/device/feedback", true, app::feedback);
        cloud.route("GET", "/v1/info/content/*", false, app::info);
    }

    public static AppRoutes of(CloudServer cloud) {
        synchronized (INSTANCES) {
            return INSTANCES.get(cloud);
        }
    }

    /** Publishes a release: its version name and code, its note and its package. */
    public synchronized void publish(String version, int versionCode, String note, byte[] apk) throws Exception {
        release = new JsonObject();
        release.addProperty("version", version);
        release.addProperty("versionCode", versionCode);
        release.addProperty("note", note);
        release.addProperty("url", cloud.getHttpServer() + "/v1/app/download/app-" + version + ".apk");
        release.addProperty("md5", md5(apk));
        release.addProperty("force", 0);
        this.apk = apk;
    }

    /** Publishes the product catalog id: the categories and models that children lists, with their icons. */
    public synchronized void publishCatalog(String id, String children, CloudServer.FileAnswer... icons) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(id + ".json"));
            out.write(("{\"data\":[{\"children\":[" + children + "]}]}").getBytes(StandardCharsets.UTF_8));
            for (CloudServer.FileAnswer icon : icons) {
                out.putNextEntry(new ZipEntry("images/" + icon.name));
                out.write(icon.bytes);
            }
        }
        catalog = new CloudServer.FileAnswer(id + ".zip", zip.toByteArray());
        catalogMd5 = md5(catalog.bytes);
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        return md5.toString();
    }

    public synchronized void publishInfo(String id, String content) {
        infos.put(id, content);
    }

    private synchronized Object version(CloudServer.Call call) throws CloudServer.Refused {
        if (release == null && catalog == null) {
            throw new CloudServer.Refused(CloudServer.CODE_INVALID, "no release");
        }
        JsonObject version = release == null ? new JsonObject() : release.deepCopy();
        if (catalog != null) {
            version.addProperty("catalogMd5", catalogMd5);
        }
        return version;
    }

    private synchronized Object catalog(CloudServer.Call call) throws CloudServer.Refused {
        String id = call.path.substring("/v1/app/catalog/".length(), call.path.lastIndexOf('/'));
        if (catalog == null || !catalog.name.equals(id + ".zip")) {
            throw new CloudServer.Refused(CloudServer.CODE_INVALID, "no such catalog");
        }
        catalogDownloads++;
        return catalog;
    }

    private synchronized Object download(CloudServer.Call call) throws CloudServer.Refused {
        if (apk == null || !call.path.endsWith(".apk")) {
            throw new CloudServer.Refused(CloudServer.CODE_INVALID, "no such file");
        }
        return new CloudServer.FileAnswer(call.path.substring(call.path.lastIndexOf('/') + 1), apk);
    }

    private synchronized Object feedback(CloudServer.Call call) throws CloudServer.Refused {
        JsonObject json = call.json();
        String key = json.has("opinion") ? "opinion" : "content";
        String content = json.has(key) ? json.get(key).getAsString().trim() : "";
        if (content.isEmpty()) {
            throw new CloudServer.Refused(CloudServer.CODE_INVALID, "empty feedback");
        }
        JsonObject kept = new JsonObject();
        kept.addProperty("appId", json.has("appId") ? json.get("appId").getAsString()
                : call.path.substring(call.path.lastIndexOf('/') + 1));
        kept.addProperty("deviceId", json.has("deviceId") ? json.get("deviceId").getAsString() : null);
        kept.addProperty("content", content);
        kept.addProperty("contact", json.has("contact") ? json.get("contact").getAsString() : "");
        kept.addProperty("uid", call.account.uid);
        feedbacks.add(kept);
        return null;
    }

    private synchronized Object info(CloudServer.Call call) throws CloudServer.Refused {
        String content = infos.get(call.path.substring(call.path.lastIndexOf('/') + 1));
        if (content == null) {
            throw new CloudServer.Refused(CloudServer.CODE_INVALID, "no such page");
        }
        JsonObject detail = new JsonObject();
        detail.addProperty("content", content);
        return detail;
    }
}
