/*
 * Stand-in for the cloud that the SDK com.ixritec.ralvitra talks to: its REST servers and its login and
 * long connection servers. A plain server on 127.0.0.1 keeping users, devices and their status in memory,
 * answering the paths and JSON shapes that the SDK's request classes (RequestManager2, OKHttpProcessor's
 * signed headers) build and HttpCallback parses, and the packets that the SDK's ConnectionManager and
 * socket messages write and read. Not the real service.
 *
 * Use: start(), then point the SDK at getHttpServer() and 127.0.0.1:getTcpPort() the way the app does,
 * RalvitraSDK.resetServer(httpServer, "127.0.0.1", tcpPort) (the app takes them from its API_ADDR and
 * LOGIN_ADDR settings), or the "httpAddr" / "loginAddr" entries of the SDK's "ralvitra_sp_file"
 * preferences that RalvitraSDK.init reads.
 *
 * Answers ({"code":0,"data":...} on success, {"code":n,"msg":...} otherwise):
 *   GET /v1/system/timestamp   ServerTime {ts}
 *   GET /v1/user               the signed-in user (need_login)
 *   GET /v1/user/devices       DeviceAndGroup {devs, group} of the signed-in user (need_login)
 *   GET /v1/errorcodes/file/*  the error-code file of a locale: "code=message" lines of MESSAGES
 *   the smart-scene paths of SceneRoutes (a page of a list carries the total beside its data)
 * A request that needs login carries the headers ts, openId (the user's uid) and sign = sha1(method + path
 * + body + ts + APIkey) of a session opened by login(); an unknown session or a wrong sign is answered
 * with code 2.
 * A GET sends no body, so only its session is checked.
 *
 * TCP (one port serves as the login server and as the long connection server it hands out):
 *   packet  AA BB type useLen check lenHi lenLo use[useLen] content[len]
 *           content = AES/CBC/PKCS5 of (counter(2) + data), key = password[0..16), iv = password[16..32),
 *           the password being the user's md5 password; check = low byte of the sum of lenHi, lenLo,
 *           the use bytes and the plain content bytes. A heartbeat is AA BB 01 alone.
 *   9  login          use = userType, clientType(2), loginName; answered by 11 with use = code(2) and, when
 *                     code is 0, data = code(2) token(32) openId(32) APIkey(32) ip(4) port(2). An unknown name
 *                     is answered with code CODE_NO_USER, a wrong password with CODE_WRONG_PASSWORD, and no
 *                     content. Login opens the REST
 *                     session (the openId and APIkey of the signed headers).
 *   10 long connect   use = token, data = 0 0 heartbeat(2); answered by 11 with use = code(2), data =
 *                     code(2) heartbeat(2) 0 0 0 0 0 offlineMessages(1).
 *   1  heartbeat      answered by 2 (empty).
 *   4, 5              subscribe, unsubscribe to device status.
 *   17 json           {"cmd":"opt","to","sid"?,"mid","as":{attr:value}} sets the device's status (an IR hub's as
 *                     IrRoutes.received says) and is
 *                     answered {"cmd":"post","from","mid","code":"0","as":<status>}; {"cmd":"query",...} is
 *                     answered {"cmd":"resp",...} the same way; another device or command gets a code.
 *                     {"cmd":"upgrade","to"} starts the upgrade of a pushed firmware notice, answered by the
 *                     notice; of a device with a new version it is answered with its progress (HomeRoutes).
 *                     {"cmd":"startCamera","did"} is answered by CameraRoutes (deviceCommands) with a session.
 *   pushStatus, pushAlarm, pushMessage, pushFirmwareNotice, pushOnline, push and dropConnections send a
 *   device's status, an alarm, a notice or official message, a firmware notice, its online state, another
 *   message of a device (a fault), or close every connection.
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
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CloudServer {

    /** Request answered: session check failed. */
    public static final int CODE_AUTH = 2;
    /** Request answered: not a valid request. */
    public static final int CODE_INVALID = 7;
    /** Login answered: no user of that name. */
    public static final int CODE_NO_USER = 1001;
    /** Login answered: the password is wrong. */
    public static final int CODE_WRONG_PASSWORD = 1002;

    /** The message of each code this cloud answers with, served as the error-code file. */
    public static final Map<Integer, String> MESSAGES = new LinkedHashMap<>();

    static {
        MESSAGES.put(CODE_AUTH, "Please sign in again");
        MESSAGES.put(CODE_INVALID, "Invalid request");
        MESSAGES.put(CODE_NO_USER, "This account does not exist");
        MESSAGES.put(CODE_WRONG_PASSWORD, "Wrong password");
    }

    /** A user of the cloud. password is kept as the client sends it (md5 of the plain text). */
    public static class Account {
        /** The user's id, which the SDK also sends as its openId. */
        public final String uid;
        public final String loginName;
        public String password;
        public String nickname;
        /** The avatar image's base64, null until one is uploaded. */
        public String avatar;
        /** The APIkey of the session opened by login(), null while signed out. */
        public String apiKey;
        /** The user's smart scenes and the records of their runs, newest first (SceneRoutes). */
        public final JsonArray scenes = new JsonArray();
        public final JsonArray sceneRecords = new JsonArray();
        /** The user's device groups. */
        public final List<GroupRecord> groups = new ArrayList<>();
        /** The registration details last sent to /v1/yr/userInfo/save (AccountRoutes), or null. */
        public JsonObject regDetails;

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
        /** Maker, product and model (the resource package's folder) and the package version. */
        public String firm, product, model, resVer;
        public boolean online;
        public String hostUid;
        /** Its Wi-Fi MAC as the cloud knows it ("MT-" + 12 hex digits), or null. */
        public String mac;
        /** Whether it can be controlled over Bluetooth (the list's isBluetooth), and its LAN key (lanPin), or null. */
        public boolean bluetooth;
        public String lanPin;
        public final List<String> sharedUids = new ArrayList<>();
        public final long bindTime = System.currentTimeMillis();
        /** Its firmware version, and the version an upgrade brings (null: none offered). */
        public String version = "1.0";
        public String newVersion;
        /** The device's attributes (id -> value), set by commands and pushes. */
        public final JsonObject status = new JsonObject();
        /** The firmware notice pushed last ({ver, newVer, info, otaType}), which an upgrade command starts. */
        public JsonObject firmware;
        /** Descriptions of the attributes ({aid, name, type, cond, readOnly, min, max, vs}), as its product gives them. */
        public final JsonArray attrs = new JsonArray();

        DeviceRecord(String did) {
            this.did = did;
        }
    }

    /** A user's group of devices. */
    public static class GroupRecord {
        public final int id;
        public String name;
        public final List<String> dids = new ArrayList<>();

        public GroupRecord(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** What a route gets: the request and, when it needs login, the signed-in account. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public Account account;
        /** Fields a route answers beside code and data, e.g. the new group's id or a list's total that the app reads there. */
        public final JsonObject top = new JsonObject();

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

    /** A route's answer that is a file: sent as its bytes, with its name in Content-Disposition. */
    public static class FileAnswer {
        final String name;
        final byte[] bytes;

        public FileAnswer(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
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
    private ServerSocket tcp;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    /** Every device command received over the long connections, as sent. */
    public final List<JsonObject> commands = new CopyOnWriteArrayList<>();
    /** Long connection token handed out at login -> account. */
    private final Map<String, Account> tokens = new LinkedHashMap<>();
    private int nextUid = 10001;
    public final ChargingRoutes charging;
    public final WeixinRoutes weixin;
    public final IrRoutes ir;
    public final CameraRoutes cameras;
    /** Long connection commands answered by a route (cmd -> answer), before the device commands below. */
    final Map<String, java.util.function.BiFunction<Account, JsonObject, JsonObject>> deviceCommands = new LinkedHashMap<>();
    /** Verification codes sent by SMS: phone number -> the last code, what the user's phone receives. */
    public final Map<String, String> sentCodes = new java.util.concurrent.ConcurrentHashMap<>();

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
            data.add("group", gson.toJsonTree(call.account.groups));
            return data;
        });
        // the error-code file of a locale ("Errorcodes_<locale>.properties"), the same English messages for each
        route("GET", "/v1/errorcodes/file/*", false, call -> {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<Integer, String> message : MESSAGES.entrySet()) {
                text.append(message.getKey()).append('=').append(message.getValue()).append('\n');
            }
            String locale = call.path.substring(call.path.lastIndexOf('/') + 1);
            return new FileAnswer("Errorcodes_" + locale + ".properties", text.toString().getBytes(StandardCharsets.ISO_8859_1));
        });
        FamilyRoutes.install(this);
        AppRoutes.install(this);
        charging = ChargingRoutes.install(this);
        weixin = WeixinRoutes.install(this);
        SceneRoutes.install(this);
        AccountRoutes.install(this);
        HomeRoutes.install(this);
        AddDeviceRoutes.install(this);
        BleRoutes.install(this);
        ir = IrRoutes.install(this);
        cameras = CameraRoutes.install(this);
    }

    /** Adds an answer; later jobs add theirs the same way. A path ending in "/*" answers any last segment. */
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
        tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "CloudServer-tcp");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
            dropConnections();
            try {
                tcp.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Port of the login server (and of the long connection server it hands out), on 127.0.0.1. */
    public int getTcpPort() {
        return tcp.getLocalPort();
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
        // 32 characters: the login answer carries the uid in a field of that size
        Account account = new Account(String.format("%032d", nextUid++), loginName, password);
        accounts.put(loginName, account);
        return account;
    }

    /** Deletes the user's account: the name no longer signs in. */
    public synchronized void removeUser(String loginName) {
        accounts.remove(loginName);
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

    /** The user of this login name, or null. */
    public synchronized Account getAccount(String loginName) {
        return accounts.get(loginName);
    }

    public synchronized Account findByOpenId(String openId) {
        for (Account account : accounts.values()) {
            if (account.uid.equals(openId) && account.apiKey != null) {
                return account;
            }
        }
        return null;
    }

    /** The account with this uid or login name, signed in or not; null when none. */
    public synchronized Account findAccount(String uidOrLoginName) {
        for (Account account : accounts.values()) {
            if (account.uid.equals(uidOrLoginName) || account.loginName.equals(uidOrLoginName)) {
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

    /** The device that nobody holds whose MAC begins what was asked, or null. */
    public synchronized DeviceRecord findUnboundByMac(String asked) {
        for (DeviceRecord device : devices.values()) {
            if (device.hostUid == null && device.mac != null && asked.startsWith(device.mac.toLowerCase())) {
                return device;
            }
        }
        return null;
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
        user.addProperty("openId", account.uid);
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
            dev.addProperty("firm", device.firm);
            dev.addProperty("product", device.product);
            dev.addProperty("model", device.model);
            dev.addProperty("resVer", device.resVer);
            if (device.mac != null) {
                dev.addProperty("mac", device.mac);
            }
            dev.addProperty("isBluetooth", device.bluetooth ? 1 : 0);
            if (device.lanPin != null) {
                dev.addProperty("lanPin", device.lanPin);
            }
            dev.addProperty("online", device.online ? 1 : 0);
            dev.addProperty("host", account.uid.equals(device.hostUid));
            dev.addProperty("bindTime", String.valueOf(device.bindTime));
            devs.add(dev);
        }
        return devs;
    }

    // ---- tcp: login and long connection ----

    /** One client connection; after a long connect it belongs to an account. */
    private class Link {
        final Socket socket;
        final OutputStream out;
        Account account;
        boolean subscribed = true;
        int counter = (int) (Math.random() * 10000);

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(int type, byte[] use, byte[] data, String key) throws IOException {
            // the client takes each encrypted content's counter only as the next one or the one after
            if (data != null) {
                counter = (counter + 1) & 0xffff;
            }
            out.write(packet(type, use, data, key, counter));
            out.flush();
        }

        void sendJson(JsonObject json) throws IOException {
            send(17, null, json.toString().getBytes(StandardCharsets.UTF_8), account.password);
        }
    }

    /** Sends a device's attributes as its status report to the subscribed connections of its users. */
    public void pushStatus(String did, JsonObject as) throws IOException {
        DeviceRecord device = getDevice(did);
        synchronized (this) {
            for (String key : as.keySet()) {
                device.status.add(key, as.get(key));
            }
        }
        JsonObject post = new JsonObject();
        post.addProperty("cmd", "post");
        post.addProperty("from", did);
        post.add("as", as.deepCopy());
        for (Link link : links) {
            if (link.account != null && link.subscribed && canUse(link.account, device)) {
                link.sendJson(post);
            }
        }
    }

    /** Sends an alarm of a device ({"cmd":"alarm","from":did} plus the given fields) to its users. */
    public void pushAlarm(String did, JsonObject alarm) throws IOException {
        push(did, "alarm", alarm);
    }

    /** Sets a device online or offline and tells its users ({"cmd":"online"|"offline","from":did}). */
    public void pushOnline(String did, boolean online) throws IOException {
        synchronized (this) {
            getDevice(did).online = online;
        }
        push(did, online ? "online" : "offline", new JsonObject());
    }

    /** Sends a message of a device ({"cmd":cmd,"from":did} plus the given fields, e.g. "fault" with "fids"). */
    public void push(String did, String cmd, JsonObject fields) throws IOException {
        DeviceRecord device = getDevice(did);
        JsonObject message = fields.deepCopy();
        message.addProperty("cmd", cmd);
        message.addProperty("from", did);
        for (Link link : links) {
            if (link.account != null && canUse(link.account, device)) {
                link.sendJson(message);
            }
        }
    }

    /** Sends a notice, fault or official message (a JSON with its "cmd") to the connections of a user. */
    public void pushMessage(String loginName, JsonObject message) throws IOException {
        for (Link link : links) {
            if (link.account != null && link.account.loginName.equals(loginName)) {
                link.sendJson(message);
            }
        }
    }

    /** Keeps a device's new firmware and notifies its users ({"cmd":"notify","type":"upgrade"}). */
    public void pushFirmwareNotice(String did, String ver, String newVer, String info) throws IOException {
        DeviceRecord device = getDevice(did);
        JsonObject firmware = new JsonObject();
        firmware.addProperty("ver", ver);
        firmware.addProperty("newVer", newVer);
        firmware.addProperty("info", info);
        firmware.addProperty("otaType", 1);
        synchronized (this) {
            device.firmware = firmware;
        }
        JsonObject notice = upgradeNotice(device);
        for (Link link : links) {
            if (link.account != null && canUse(link.account, device)) {
                link.sendJson(notice);
            }
        }
    }

    private static JsonObject upgradeNotice(DeviceRecord device) {
        JsonObject notice = device.firmware.deepCopy();
        notice.addProperty("cmd", "notify");
        notice.addProperty("type", "upgrade");
        notice.addProperty("from", device.did);
        notice.addProperty("ts", String.valueOf(System.currentTimeMillis() / 1000));
        return notice;
    }

    /** Closes every client connection, as a server going away does. */
    public void dropConnections() {
        for (Link link : links) {
            try {
                link.socket.close();
            } catch (IOException ignored) {
            }
        }
        links.clear();
    }

    /** Number of open long connections of a user. */
    public int connectionsOf(String loginName) {
        int count = 0;
        for (Link link : links) {
            if (link.account != null && link.account.loginName.equals(loginName)) {
                count++;
            }
        }
        return count;
    }

    private synchronized boolean canUse(Account account, DeviceRecord device) {
        return account.uid.equals(device.hostUid) || device.sharedUids.contains(account.uid);
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                Link link = new Link(socket);
                links.add(link);
                Thread reader = new Thread(() -> serve(link), "CloudServer-link");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Link link) {
        try {
            DataInputStream in = new DataInputStream(link.socket.getInputStream());
            while (true) {
                if (in.readUnsignedByte() != 0xaa || in.readUnsignedByte() != 0xbb) {
                    continue;
                }
                int type = in.readUnsignedByte();
                if (type == 1) {
                    link.send(2, null, null, null);
                    continue;
                }
                byte[] use = new byte[in.readUnsignedByte()];
                int check = in.readUnsignedByte();
                byte[] content = new byte[in.readUnsignedShort()];
                in.readFully(use);
                in.readFully(content);
                handlePacket(link, type, use, content, check);
            }
        } catch (IOException e) {
            // the client or dropConnections closed it
        } finally {
            links.remove(link);
            try {
                link.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handlePacket(Link link, int type, byte[] use, byte[] content, int check) throws IOException {
        switch (type) {
            case 9: {
                String loginName = new String(use, 3, use.length - 3, StandardCharsets.UTF_8);
                Account account;
                synchronized (this) {
                    account = accounts.get(loginName);
                }
                byte[] plain = account == null ? null : open(content, account.password, use, check);
                // after the counter the body starts with the name's length and the name
                if (plain == null || plain.length < use.length || (plain[2] & 0xff) != use.length - 3) {
                    link.send(11, shortBytes(account == null ? CODE_NO_USER : CODE_WRONG_PASSWORD), null, null);
                    return;
                }
                account = login(loginName, account.password);
                String token = UUID.randomUUID().toString().replace("-", "");
                synchronized (this) {
                    tokens.put(token, account);
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(shortBytes(0));
                data.write(token.getBytes(StandardCharsets.US_ASCII));
                data.write(account.uid.getBytes(StandardCharsets.US_ASCII));
                data.write(account.apiKey.getBytes(StandardCharsets.US_ASCII));
                data.write(InetAddress.getLoopbackAddress().getAddress());
                data.write(shortBytes(getTcpPort()));
                link.send(11, shortBytes(0), data.toByteArray(), account.password);
                return;
            }
            case 10: {
                Account account;
                synchronized (this) {
                    account = tokens.get(new String(use, StandardCharsets.US_ASCII));
                }
                byte[] plain = account == null ? null : open(content, account.password, use, check);
                if (plain == null) {
                    link.send(11, shortBytes(CODE_AUTH), null, null);
                    return;
                }
                link.account = account;
                // keep the heartbeat interval the client asked for
                byte[] data = {0, 0, plain[4], plain[5], 0, 0, 0, 0, 0, 0};
                link.send(11, shortBytes(0), data, account.password);
                return;
            }
            case 4:
            case 5:
                if (link.account != null && open(content, link.account.password, use, check) != null) {
                    link.subscribed = type == 4;
                }
                return;
            case 17:
                if (link.account != null) {
                    byte[] plain = open(content, link.account.password, use, check);
                    if (plain != null) {
                        String text = new String(plain, 2, plain.length - 2, StandardCharsets.UTF_8);
                        commands.add(JsonParser.parseString(text).getAsJsonObject());
                        link.sendJson(command(link.account, JsonParser.parseString(text).getAsJsonObject()));
                    }
                }
                return;
            default:
                // not a packet this stand-in knows
        }
    }

    /** Answers a device command: opt sets the attributes, query reads them. */
    private JsonObject command(Account account, JsonObject json) {
        String cmd = json.has("cmd") ? json.get("cmd").getAsString() : "";
        if (deviceCommands.containsKey(cmd)) {
            return deviceCommands.get(cmd).apply(account, json);
        }
        String did = json.has("sid") ? json.get("sid").getAsString()
                : json.has("to") ? json.get("to").getAsString() : "";
        JsonObject answer = new JsonObject();
        answer.addProperty("cmd", "query".equals(cmd) ? "resp" : "post");
        answer.addProperty("from", did);
        if (json.has("mid")) {
            answer.add("mid", json.get("mid"));
        }
        synchronized (this) {
            DeviceRecord device = devices.get(did);
            if (device == null || !canUse(account, device)) {
                answer.addProperty("code", String.valueOf(CODE_AUTH));
                answer.addProperty("msg", "no such device");
            } else if ("opt".equals(cmd) && json.has("as")) {
                JsonObject as = json.getAsJsonObject("as");
                for (String key : as.keySet()) {
                    device.status.add(key, ir.received(device, key, as.get(key)));
                }
                answer.addProperty("code", "0");
                answer.add("as", device.status.deepCopy());
            } else if ("upgrade".equals(cmd) && device.firmware != null) {
                // the device starts the upgrade and announces it to the user
                return upgradeNotice(device);
            } else if ("upgrade".equals(cmd) && device.newVersion != null) {
                // the device starts the upgrade at once and reports its end (HomeRoutes.upgrade)
                HomeRoutes.upgrade(this, device, json.has("type") ? json.get("type").getAsInt() : 1, answer);
            } else if ("query".equals(cmd)) {
                answer.addProperty("code", "0");
                answer.add("as", device.status.deepCopy());
            } else {
                answer.addProperty("code", String.valueOf(CODE_INVALID));
                answer.addProperty("msg", "not a command of this stand-in");
            }
        }
        return answer;
    }

    /** Decrypts a packet's content and checks its sum; null when the key or the sum is wrong. */
    private static byte[] open(byte[] content, String key, byte[] use, int check) {
        try {
            byte[] plain = aes(Cipher.DECRYPT_MODE, content, key);
            int sum = (content.length >> 8 & 0xff) + (content.length & 0xff);
            for (byte b : use) {
                sum += b & 0xff;
            }
            for (byte b : plain) {
                sum += b & 0xff;
            }
            return (sum & 0xff) == check && plain.length >= 2 ? plain : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] packet(int type, byte[] use, byte[] data, String key, int counter) throws IOException {
        use = use == null ? new byte[0] : use;
        byte[] content = new byte[0];
        int sum = 0;
        if (data != null) {
            byte[] plain = new byte[data.length + 2];
            plain[0] = (byte) (counter >> 8);
            plain[1] = (byte) counter;
            System.arraycopy(data, 0, plain, 2, data.length);
            try {
                content = aes(Cipher.ENCRYPT_MODE, plain, key);
            } catch (Exception e) {
                throw new IOException(e);
            }
            for (byte b : plain) {
                sum += b & 0xff;
            }
        }
        sum += (content.length >> 8 & 0xff) + (content.length & 0xff);
        for (byte b : use) {
            sum += b & 0xff;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xaa);
        out.write(0xbb);
        out.write(type);
        out.write(use.length);
        out.write(sum & 0xff);
        out.write(shortBytes(content.length));
        out.write(use);
        out.write(content);
        return out.toByteArray();
    }

    private static byte[] aes(int mode, byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(key.substring(16, 32).getBytes(StandardCharsets.US_ASCII)));
        return cipher.doFinal(data);
    }

    private static byte[] shortBytes(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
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
                String key = method + " " + path;
                if (!routes.containsKey(key)) {
                    key = method + " " + path.substring(0, path.lastIndexOf('/') + 1) + "*";
                }
                if (!routes.containsKey(key)) {
                    key = routeKey(method + " " + path);
                }
                route = routes.get(key);
                login = route != null && needLogin.get(key);
            }
            if (route == null) {
                status = 404;
            } else {
                if (login) {
                    call.account = checkSession(exchange, call);
                }
                Object data = route.answer(call);
                if (data instanceof FileAnswer) {
                    FileAnswer file = (FileAnswer) data;
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + file.name);
                    exchange.sendResponseHeaders(200, file.bytes.length == 0 ? -1 : file.bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(file.bytes);
                    }
                    exchange.close();
                    return;
                }
                answer.addProperty("code", 0);
                for (String field : call.top.keySet()) {
                    answer.add(field, call.top.get(field));
                }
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

    /** The key of a route whose "*" segments, inside the path too, take any value; else the key itself. */
    private String routeKey(String key) {
        String[] parts = key.split("/", -1);
        for (String pattern : routes.keySet()) {
            String[] expected = pattern.split("/", -1);
            boolean match = expected.length == parts.length;
            for (int i = 0; match && i < parts.length; i++) {
                match = expected[i].equals("*") || expected[i].equals(parts[i]);
            }
            if (match) {
                return pattern;
            }
        }
        return key;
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
