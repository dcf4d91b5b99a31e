/*
 * Part of the cloud stand-in (see CloudServer): the IR code library that the remote-matching screens read, and
 * the IR hub's side of the codes sent to it. Not the real library: it holds what a test adds.
 *   GET  /v1/data/ir/rid                    the user's id at the code library
 *   GET  /v1/data/ir/brands?rid&c           {rs:[{name,bid,common}]}: the brands of appliance type c
 *   GET  /v1/data/ir/codes?c&bid&zip&v      {rs:[{rid,rc_command,zip,v}]}: the brand's remotes in order, each with
 *                                           the code of its first key, the one a user tries
 *   GET  /v1/data/ir/library?did&rid&zip    {rid,rc_command,zip,v}: the code of every key of a remote
 *   GET  /v1/data/ir/self?code              {cn:[...],en:[...]}: the remotes having a key of that code (a code the hub
 *                                           learned), each {codeId,firm,desc,mode,windSpeed}
 *   POST /v1/data/ir/report {brand,model}   an appliance that no remote matched, kept in reports
 *   POST /v1/device/timers/clear/<did>      the device's timer tasks cleared (this cloud keeps none: the id is kept)
 * An IR hub (the models the app takes for one) keeps what it was asked to send, a match code (aid 9) or a key
 * (aid 10), in sent, and reports it sent ("0"). Asked to learn a remote (aid 16 = 1) it reports the code that a
 * test pointed at it (hears), else none (aid 25 empty). Given a remote of the library to use (aid 24) it takes it as
 * its own (aid 17) and reports the match done (aid 16 = 3), or failed (4) for a remote it doesn't know.
 */
package stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IrRoutes {

    /** Device models that are IR hubs. */
    static final List<String> HUB_MODELS = Arrays.asList("ttuzor", "hajkbn", "yzpvhl");

    /** Brands {c, bid, name, common} and remotes {c, bid, rid, rc_command} of the library. */
    private final JsonArray brands = new JsonArray();
    private final JsonArray remotes = new JsonArray();
    /** What the hubs were asked to send, in order, as sent (the app's quotes turned to '). */
    public final List<String> sent = new CopyOnWriteArrayList<>();
    /** Appliances reported as not matched, "brand model". */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** The code each hub (by id) hears from a remote pointed at it. */
    public final Map<String, String> hears = new ConcurrentHashMap<>();
    /** Devices whose timer tasks were cleared. */
    public final List<String> clearedTimers = new CopyOnWriteArrayList<>();

    private IrRoutes() {
    }

    static IrRoutes install(CloudServer cloud) {
        IrRoutes ir = new IrRoutes();
        cloud.route("GET", "/v1/data/ir/rid", true, call -> "ir" + call.account.uid);
        cloud.route("GET", "/v1/data/ir/brands", true, call -> {
            if (!("ir" + call.account.uid).equals(call.query.get("rid"))) {
                throw new CloudServer.Refused(CloudServer.CODE_INVALID, "unknown library id");
            }
            JsonArray rs = new JsonArray();
            for (JsonElement brand : ir.brands) {
                JsonObject item = brand.getAsJsonObject();
                if (item.get("c").getAsString().equals(call.query.get("c"))) {
                    JsonObject shown = item.deepCopy();
                    shown.remove("c");
                    rs.add(shown);
                }
            }
            return list(rs);
        });
        cloud.route("GET", "/v1/data/ir/codes", true, call -> {
            JsonArray rs = new JsonArray();
            for (JsonElement remote : ir.remotes) {
                JsonObject item = remote.getAsJsonObject();
                if (item.get("c").getAsString().equals(call.query.get("c"))
                        && item.get("bid").getAsString().equals(call.query.get("bid"))) {
                    JsonObject codes = item.getAsJsonObject("rc_command");
                    String first = codes.keySet().iterator().next();
                    JsonObject test = new JsonObject();
                    test.add(first, codes.get(first));
                    rs.add(library(item, test));
                }
            }
            return list(rs);
        });
        cloud.route("GET", "/v1/data/ir/library", true, call -> {
            for (JsonElement remote : ir.remotes) {
                JsonObject item = remote.getAsJsonObject();
                if (item.get("rid").getAsString().equals(call.query.get("rid"))) {
                    return library(item, item.getAsJsonObject("rc_command"));
                }
            }
            throw new CloudServer.Refused(CloudServer.CODE_INVALID, "no such remote");
        });
        cloud.route("GET", "/v1/data/ir/self", true, call -> {
            JsonArray matched = new JsonArray();
            for (JsonElement remote : ir.remotes) {
                JsonObject item = remote.getAsJsonObject();
                JsonObject codes = item.getAsJsonObject("rc_command");
                for (String key : codes.keySet()) {
                    if (codes.getAsJsonObject(key).get("src").getAsString().equals(call.query.get("code"))) {
                        JsonObject found = new JsonObject();
                        found.add("codeId", item.get("rid"));
                        found.addProperty("firm", ir.brandName(item.get("bid").getAsInt()));
                        found.addProperty("desc", String.join(";", codes.keySet()));
                        found.addProperty("mode", "");
                        found.addProperty("windSpeed", "");
                        matched.add(found);
                        break;
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.add("cn", matched);
            data.add("en", matched);
            return data;
        });
        cloud.route("POST", "/v1/data/ir/report", true, call -> {
            JsonObject body = call.json();
            ir.reports.add(body.get("brand").getAsString() + " " + body.get("model").getAsString());
            return null;
        });
        cloud.route("POST", "/v1/device/timers/clear/*", true, call -> {
            ir.clearedTimers.add(call.path.substring(call.path.lastIndexOf('/') + 1));
            return null;
        });
        return ir;
    }

    /** Adds a brand of appliance type c (the app asks for type 7). */
    public void brand(String c, int bid, String name, boolean common) {
        JsonObject brand = new JsonObject();
        brand.addProperty("c", c);
        brand.addProperty("name", name);
        brand.addProperty("bid", bid);
        brand.addProperty("common", common ? 1 : 0);
        brands.add(brand);
    }

    /** Adds a remote of a brand: key names and their codes, in pairs; the first key is the one tried. */
    public void remote(String c, int bid, String rid, String... keysAndCodes) {
        JsonObject remote = new JsonObject();
        remote.addProperty("c", c);
        remote.addProperty("bid", bid);
        remote.addProperty("rid", rid);
        JsonObject codes = new JsonObject();
        for (int i = 0; i + 1 < keysAndCodes.length; i += 2) {
            JsonObject code = new JsonObject();
            code.addProperty("src", keysAndCodes[i + 1]);
            codes.add(keysAndCodes[i], code);
        }
        remote.add("rc_command", codes);
        remotes.add(remote);
    }

    /** The value a hub keeps for an attribute a command sets; any other device keeps the value as sent. */
    JsonElement received(CloudServer.DeviceRecord device, String aid, JsonElement value) {
        if (!HUB_MODELS.contains(device.modelId)) {
            return value;
        }
        if ("9".equals(aid) || "10".equals(aid)) {
            sent.add(value.getAsString());
            return new JsonPrimitive("0");
        }
        if ("16".equals(aid) && "1".equals(value.getAsString())) {
            device.status.addProperty("25", hears.getOrDefault(device.did, ""));
        }
        if ("24".equals(aid)) {
            boolean known = false;
            for (JsonElement remote : remotes) {
                known |= remote.getAsJsonObject().get("rid").getAsString().equals(value.getAsString());
            }
            if (known) {
                device.status.add("17", value);
            }
            device.status.addProperty("16", known ? "3" : "4");
        }
        return value;
    }

    private String brandName(int bid) {
        for (JsonElement brand : brands) {
            if (brand.getAsJsonObject().get("bid").getAsInt() == bid) {
                return brand.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }

    private static JsonObject library(JsonObject remote, JsonObject codes) {
        JsonObject item = new JsonObject();
        item.add("rid", remote.get("rid"));
        item.add("rc_command", codes.deepCopy());
        item.addProperty("zip", 1);
        item.addProperty("v", 1);
        return item;
    }

    private static JsonObject list(JsonArray rs) {
        JsonObject data = new JsonObject();
        data.add("rs", rs);
        return data;
    }
}
