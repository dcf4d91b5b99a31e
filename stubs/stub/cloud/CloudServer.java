/*
 * Stand-in for the cloud that the SDK com.ixritec.ralvitra talks to (its REST servers; the long
 * connection server is added beside it later). A plain server on 127.0.0.1 keeping users and devices
 * in memory, answering the paths and JSON shapes that the SDK's request classes (RequestManager2,
 * OKHttpProcessor's signed headers) build and HttpCallback parses. Not the real service.
 *
 * Use: start(), then point the SDK at getHttpServer() through Server.resetServer(httpServer, tcp, port)
 * or the "httpAddr" entry of the SDK's "ralvitra_sp_file" preferences that RalvitraSDK.init reads.
 *
 * Answers ({"code":0,"data":...} on success, {"code":n,"msg":...} otherwise):
 *   GET /v1/system/timestamp   ServerTime {ts}
 *   GET /v1/user               the signed-in user (need_login)
 *   GET /v1/user/devices       DeviceAndGroup {devs, group} of the signed-in user (need_login)
 * A request that needs login carries the headers ts, openId (the user's uid) and sign = sha1(method + path
 * + body + ts + APIkey) of a session opened by login(); an unknown session or a wrong sign is answered
 * with code 2.
 * A GET sends no body, so only its session is checked.
 */
package stub.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServer {

    /** Request answered: session check failed. */
    public static final int CODE_AUTH = 2;
    /** Request answered: not a valid request. */
    public static final int CODE_INVALID = 7;

    /** A user of the cloud. password is kept as the client sends it (md5 of the plain text). */
    public static class Account {
        /** The user's id, which the SDK also sends as its openId. */
        public final String uid;
        public final String loginName;
        public String password;
        public String nickname;
        /** The APIkey of the session opened by login(), null while signed out. */
        public String apiKey;

        Account(String uid, String loginName, String password) {
            this.uid = uid;
            this.loginName = loginName;
            this.password = password;
            this.nickname = loginName;
        }
    }

    /** A device bound to a host user and shared with others. */
    public static class DeviceRecord {
        public final String did;
        public String name;
        public String modelId;
        public boolean online;
        public String hostUid;
        public final List<String> sharedUids = new ArrayList<>();
        public final long bindTime = System.currentTimeMillis();

        DeviceRecord(String did) {
            this.did = did;
        }
    }

    /** What a route gets: the request and, when it needs login, the signed-in account. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public Account account;

        Call(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JsonObject json() {
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** Answers one path; returns the data of a success, or throws Refused. */
    public interface Route {
        Object answer(Call call) throws Refused;
    }

    public static class Refused extends Exception {
        final int code;

        public Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, DeviceRecord> devices = new LinkedHashMap<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Boolean> needLogin = new LinkedHashMap<>();
    private HttpServer http;
    private ExecutorService executor;
    private int nextUid = 10001;

    public CloudServer() {
        route("GET", "/v1/system/timestamp", false, call -> {
            JsonObject data = new JsonObject();
            data.addProperty("ts", System.currentTimeMillis());
            return data;
        });
        route("GET", "/v1/user", true, call -> userJson(call.account));
        route("GET", "/v1/user/devices", true, call -> {
            JsonObject data = new JsonObject();
            data.add("devs", devicesJson(call.account));
            data.add("group", new JsonArray());
            return data;
        });
    }

    /** Adds an answer; later jobs add theirs the same way. */
    public synchronized void route(String method, String path, boolean login, Route route) {
        routes.put(method + " " + path, route);
        needLogin.put(method + " " + path, login);
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** The address the SDK takes as its http server, e.g. http://127.0.0.1:40123 */
    public String getHttpServer() {
        return "http://127.0.0.1:" + getHttpPort();
    }

    // ---- users and devices ----

    public synchronized Account addUser(String loginName, String password) {
        Account account = new Account(String.valueOf(nextUid++), loginName, password);
        accounts.put(loginName, account);
        return account;
    }

    /** Opens a session with a new APIkey; null when the name or password is wrong. */
    public synchronized Account login(String loginName, String password) {
        Account account = accounts.get(loginName);
        if (account == null || !account.password.equals(password)) {
            return null;
        }
        account.apiKey = UUID.randomUUID().toString().replace("-", "");
        return account;
    }

    public synchronized Account findByOpenId(String openId) {
        for (Account account : accounts.values()) {
            if (account.uid.equals(openId) && account.apiKey != null) {
                return account;
            }
        }
        return null;
    }

    public synchronized DeviceRecord addDevice(String loginName, String did, String name, String modelId) {
        DeviceRecord device = new DeviceRecord(did);
        device.name = name;
        device.modelId = modelId;
        device.hostUid = accounts.get(loginName).uid;
        devices.put(did, device);
        return device;
    }

    public synchronized DeviceRecord getDevice(String did) {
        return devices.get(did);
    }

    public synchronized List<DeviceRecord> devicesOf(Account account) {
        List<DeviceRecord> list = new ArrayList<>();
        for (DeviceRecord device : devices.values()) {
            if (account.uid.equals(device.hostUid) || device.sharedUids.contains(account.uid)) {
                list.add(device);
            }
        }
        return list;
    }

    private JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", account.uid);
        user.addProperty("loginName", account.loginName);
        user.addProperty("nickname", account.nickname);
        user.addProperty("telephone", account.loginName);
        return user;
    }

    private JsonArray devicesJson(Account account) {
        JsonArray devs = new JsonArray();
        for (DeviceRecord device : devicesOf(account)) {
            JsonObject dev = new JsonObject();
            dev.addProperty("did", device.did);
            dev.addProperty("name", device.name);
            dev.addProperty("modelId", device.modelId);
            dev.addProperty("online", device.online ? 1 : 0);
            dev.addProperty("host", account.uid.equals(device.hostUid));
            dev.addProperty("bindTime", String.valueOf(device.bindTime));
            devs.add(dev);
        }
        return devs;
    }

    // ---- http ----

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        int status = 200;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Call call = new Call(method, path, query(exchange.getRequestURI().getRawQuery()),
                    read(exchange.getRequestBody()));
            Route route;
            boolean login;
            synchronized (this) {
                route = routes.get(method + " " + path);
                login = route != null && needLogin.get(method + " " + path);
            }
            if (route == null) {
                status = 404;
            } else {
                if (login) {
                    call.account = checkSession(exchange, call);
                }
                Object data = route.answer(call);
                answer.addProperty("code", 0);
                if (data != null) {
                    answer.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
                }
            }
        } catch (Refused refused) {
            answer.addProperty("code", refused.code);
            answer.addProperty("msg", refused.getMessage());
        } catch (RuntimeException e) {
            answer.addProperty("code", CODE_INVALID);
            answer.addProperty("msg", String.valueOf(e.getMessage()));
        }
        byte[] bytes = status == 200 ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Account checkSession(HttpExchange exchange, Call call) throws Refused {
        String ts = exchange.getRequestHeaders().getFirst("ts");
        String sign = exchange.getRequestHeaders().getFirst("sign");
        Account account = findByOpenId(exchange.getRequestHeaders().getFirst("openId"));
        if (account == null || ts == null || sign == null) {
            throw new Refused(CODE_AUTH, "not signed in");
        }
        if (!"GET".equals(call.method)
                && !sha1(call.method + call.path + call.body + ts + account.apiKey).equals(sign)) {
            throw new Refused(CODE_AUTH, "wrong sign");
        }
        return account;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
