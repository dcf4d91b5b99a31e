/*
 * Part of the cloud stand-in (see CloudServer): the account's REST calls, as the SDK's RequestManager2 and
 * the app's DataCallback send them.
 *   GET  /v1/user/valid?value&type        succeeds while no user has that name (code CODE_EXISTS otherwise)
 *   POST /v1/validCode/send               {flag, value, sign}: sends a new random 6-digit code to the phone
 *                                         (sentCodes); sign = md5(first 3 + last 3 + middle reversed)
 *   POST /v1/validCode/validate           {flag, value, valCode}: the code last sent for that phone and flag
 *                                         gives a token, {"code":0,"token":...}; another code CODE_VALCODE
 *   POST /v1/user/regist                  {telephone, password, nickname, token of flag 1} -> {"openId":...}
 *   PUT  /v1/user/forgetpassword          {value, newPassword, token of flag 2}
 *   PUT  /v1/user/editpassword            {oldPassword, newPassword} of the signed-in user (need_login)
 *   PUT  /v1/user                         {nickname} of the signed-in user (need_login)
 *   PUT  /v1/user/avatar                  {filename, base64}: the signed-in user's avatar -> {"avatarPath":...}
 *   GET  /v1/user/logout                  ends the REST session (need_login)
 *   GET  /v1/address/1[/province[/city]]  the provinces, a province's cities, a city's districts
 *   GET  /v1/yr/userInfo/getVillageList/p/c/d, POST /v1/yr/userInfo/village/add {name, provinceId, cityId,
 *                                         districtId} -> {"id":...}: a district's communities
 *   POST /v1/yr/userInfo/save             {provinceId, cityId, districtId, villageId, address, realName,
 *                                         telephone, buyChannel, orderNo}: the signed-in user's registration
 *                                         details (need_login), kept as the account's regDetails
 * A token serves once; the codes' messages join CloudServer.MESSAGES. Passwords are kept as the client
 * sends them (md5 of the plain text).
 */
package stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class AccountRoutes {

    public static final int CODE_EXISTS = 20001;
    public static final int CODE_VALCODE = 20003;
    public static final int CODE_PASSWORD = 20004;

    static {
        CloudServer.MESSAGES.put(CODE_EXISTS, "This account already exists");
        CloudServer.MESSAGES.put(CODE_VALCODE, "Wrong verification code");
        CloudServer.MESSAGES.put(CODE_PASSWORD, "Wrong current password");
    }

    private static final String[][] PROVINCES = {{"1", "Guangdong"}, {"2", "Zhejiang"}};
    private static final String[][] CITIES = {{"101", "1", "Shenzhen"}, {"102", "1", "Guangzhou"},
            {"201", "2", "Hangzhou"}, {"202", "2", "Ningbo"}};
    private static final String[][] DISTRICTS = {{"10101", "101", "Nanshan"}, {"10102", "101", "Futian"},
            {"10201", "102", "Tianhe"}, {"20101", "201", "Xihu"}, {"20201", "202", "Haishu"}};

    private final CloudServer cloud;
    private final SecureRandom random = new SecureRandom();
    /** phone + "/" + flag -> the code last sent */
    private final Map<String, String> codes = new HashMap<>();
    /** token -> phone + "/" + flag */
    private final Map<String, String> tokens = new HashMap<>();
    /** district id -> its communities */
    private final Map<String, JsonArray> villages = new HashMap<>();
    private int nextVillage = 1;

    private AccountRoutes(CloudServer cloud) {
        this.cloud = cloud;
        for (String[] district : DISTRICTS) {
            village(district[0], "Garden Court");
        }
    }

    public static void install(CloudServer cloud) {
        AccountRoutes routes = new AccountRoutes(cloud);
        cloud.route("GET", "/v1/user/valid", false, call -> {
            if (cloud.getAccount(call.query.get("value")) != null) {
                throw new CloudServer.Refused(CODE_EXISTS, "user exists");
            }
            return null;
        });
        cloud.route("POST", "/v1/validCode/send", false, routes::send);
        cloud.route("POST", "/v1/validCode/validate", false, routes::validate);
        cloud.route("POST", "/v1/user/regist", false, routes::register);
        cloud.route("PUT", "/v1/user/forgetpassword", false, call -> {
            JsonObject json = call.json();
            CloudServer.Account account = cloud.getAccount(routes.use(json, "value", 2));
            if (account == null) {
                throw new CloudServer.Refused(CloudServer.CODE_NO_USER, "no such user");
            }
            account.password = json.get("newPassword").getAsString();
            return null;
        });
        cloud.route("PUT", "/v1/user/editpassword", true, call -> {
            JsonObject json = call.json();
            if (!call.account.password.equals(json.get("oldPassword").getAsString())) {
                throw new CloudServer.Refused(CODE_PASSWORD, "wrong password");
            }
            call.account.password = json.get("newPassword").getAsString();
            return null;
        });
        cloud.route("PUT", "/v1/user", true, call -> {
            JsonObject json = call.json();
            if (json.has("nickname")) {
                call.account.nickname = json.get("nickname").getAsString();
            }
            return null;
        });
        cloud.route("PUT", "/v1/user/avatar", true, call -> {
            call.account.avatar = call.json().get("base64").getAsString();
            call.top.addProperty("avatarPath", "/v1/user/avatar/" + call.json().get("filename").getAsString());
            return null;
        });
        cloud.route("GET", "/v1/user/logout", true, call -> {
            call.account.apiKey = null;
            return null;
        });
        cloud.route("PUT", "/v1/user/logoff", true, call -> {
            cloud.removeUser(call.account.loginName);
            return null;
        });
        cloud.route("POST", "/v1/yr/userInfo/save", true, call -> {
            call.account.regDetails = call.json();
            return null;
        });
        routes.installRegions();
    }

    private synchronized Object send(CloudServer.Call call) throws CloudServer.Refused {
        JsonObject json = call.json();
        String phone = json.get("value").getAsString();
        if (phone.length() < 7 || !json.has("sign") || !json.get("sign").getAsString().equals(md5(phone.substring(0, 3)
                + phone.substring(phone.length() - 3) + new StringBuilder(phone.substring(3, phone.length() - 3)).reverse()))) {
            throw new CloudServer.Refused(CloudServer.CODE_INVALID, "wrong sign");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone + "/" + json.get("flag").getAsString(), code);
        cloud.sentCodes.put(phone, code);
        return null;
    }

    private synchronized Object validate(CloudServer.Call call) throws CloudServer.Refused {
        JsonObject json = call.json();
        String key = json.get("value").getAsString() + "/" + json.get("flag").getAsString();
        String code = codes.get(key);
        if (code == null || !code.equals(json.get("valCode").getAsString())) {
            throw new CloudServer.Refused(CODE_VALCODE, "wrong verification code");
        }
        codes.remove(key);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, key);
        call.top.addProperty("token", token);
        return null;
    }

    private Object register(CloudServer.Call call) throws CloudServer.Refused {
        JsonObject json = call.json();
        String phone = use(json, "telephone", 1);
        CloudServer.Account account;
        synchronized (cloud) {
            if (cloud.getAccount(phone) != null) {
                throw new CloudServer.Refused(CODE_EXISTS, "user exists");
            }
            account = cloud.addUser(phone, json.get("password").getAsString());
        }
        if (json.has("nickname")) {
            account.nickname = json.get("nickname").getAsString();
        }
        call.top.addProperty("openId", account.uid);
        return null;
    }

    /** The phone of a token given for this flag, which serves only once. */
    private synchronized String use(JsonObject json, String phoneField, int flag) throws CloudServer.Refused {
        String phone = json.get(phoneField).getAsString();
        String token = json.has("token") ? json.get("token").getAsString() : "";
        if (!(phone + "/" + flag).equals(tokens.remove(token))) {
            throw new CloudServer.Refused(CODE_VALCODE, "not verified");
        }
        return phone;
    }

    private void installRegions() {
        JsonArray provinces = new JsonArray();
        for (String[] p : PROVINCES) {
            JsonObject province = new JsonObject();
            province.addProperty("provinceId", Integer.parseInt(p[0]));
            province.addProperty("provinceName", p[1]);
            provinces.add(province);
            JsonArray cities = new JsonArray();
            for (String[] c : CITIES) {
                if (!c[1].equals(p[0])) {
                    continue;
                }
                JsonObject city = new JsonObject();
                city.addProperty("cityId", Integer.parseInt(c[0]));
                city.addProperty("cityName", c[2]);
                city.addProperty("provinceId", Integer.parseInt(p[0]));
                cities.add(city);
                JsonArray districts = new JsonArray();
                for (String[] d : DISTRICTS) {
                    if (d[1].equals(c[0])) {
                        JsonObject district = new JsonObject();
                        district.addProperty("districtId", Integer.parseInt(d[0]));
                        district.addProperty("districtName", d[2]);
                        districts.add(district);
                        cloud.route("GET", "/v1/yr/userInfo/getVillageList/" + p[0] + "/" + c[0] + "/" + d[0], false,
                                call -> villagesOf(d[0]));
                    }
                }
                cloud.route("GET", "/v1/address/1/" + p[0] + "/" + c[0], false, call -> districts);
            }
            cloud.route("GET", "/v1/address/1/" + p[0], false, call -> cities);
        }
        cloud.route("GET", "/v1/address/1", false, call -> provinces);
        cloud.route("POST", "/v1/yr/userInfo/village/add", false, call -> {
            JsonObject json = call.json();
            String district = json.get("districtId").getAsString();
            if (!villages.containsKey(district)) {
                throw new CloudServer.Refused(CloudServer.CODE_INVALID, "no such district");
            }
            call.top.addProperty("id", village(district, json.get("name").getAsString()));
            return null;
        });
    }

    private synchronized JsonArray villagesOf(String district) {
        return villages.get(district).deepCopy();
    }

    private synchronized int village(String district, String name) {
        JsonObject village = new JsonObject();
        village.addProperty("id", nextVillage);
        village.addProperty("name", name);
        village.addProperty("districtId", Integer.parseInt(district));
        villages.computeIfAbsent(district, key -> new JsonArray()).add(village);
        return nextVillage++;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
