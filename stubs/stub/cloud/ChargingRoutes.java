/*
 * Stand-in routes of the cloud for the mall and the charging centre (part of the cloud stand-in, see
 * CloudServer): the shop address, the SIM cards of the devices (by IMEI), their charging records and the
 * WeChat pay orders. Billing is not rebuilt: an order stays unpaid, and records nothing, unless a test's own
 * call (paid) says WeChat's payment came in.
 *
 *   GET  /v1/user/shopUrl/{appId}                     YouZanMallHomeInfo {url, clientId}; code 7 when none is set
 *   GET  /v1/iotCard/iotManage/getByImei/{imei}       IMEICardInfo {imei, ccid, expireDate} (need_login)
 *   POST /v1/iotCard/getIotPayChargingRecord          {openId, pageNo, pageSize}: the session's records, newest
 *                                                     first, as DeviceChargingRecord {payPrice, payStatus,
 *                                                     payTime, payType} (need_login)
 *   POST /v1/iotCard/pay/weixin                       {appid, device_id, total_fee, time, ccid, desc}: a new
 *                                                     unpaid order, answered WeiXinPayResult {prepay_id,
 *                                                     nonce_str} (need_login)
 */
package stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChargingRoutes {

    /** A WeChat pay order, unpaid until paid() is called for it. */
    private static class Order {
        public final String prepayId;
        public final String uid;
        public final int totalFee;

        Order(String prepayId, String uid, int totalFee) {
            this.prepayId = prepayId;
            this.uid = uid;
            this.totalFee = totalFee;
        }
    }

    private final CloudServer cloud;
    /** Shop address and client id the cloud hands the app, or none. */
    public String shopUrl;
    public String shopClientId;
    private final Map<String, List<JsonObject>> records = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();

    private ChargingRoutes(CloudServer cloud) {
        this.cloud = cloud;
    }

    public static ChargingRoutes install(CloudServer cloud) {
        ChargingRoutes routes = new ChargingRoutes(cloud);
        cloud.route("GET", "/v1/user/shopUrl/1", false, call -> {
            if (routes.shopUrl == null) {
                throw new CloudServer.Refused(CloudServer.CODE_INVALID, "no shop");
            }
            JsonObject info = new JsonObject();
            info.addProperty("url", routes.shopUrl);
            info.addProperty("clientId", routes.shopClientId);
            return info;
        });
        cloud.route("POST", "/v1/iotCard/getIotPayChargingRecord", true, call -> {
            // the signed-in user's records (the session's); the openId that the app adds may be empty
            JsonObject body = call.json();
            int pageNo = body.get("pageNo").getAsInt();
            int pageSize = body.get("pageSize").getAsInt();
            JsonArray page = new JsonArray();
            List<JsonObject> list = routes.recordsOf(call.account.uid);
            for (int i = pageNo * pageSize; i < Math.min(list.size(), (pageNo + 1) * pageSize); i++) {
                page.add(list.get(list.size() - 1 - i));
            }
            return page;
        });
        cloud.route("POST", "/v1/iotCard/pay/weixin", true, call -> {
            JsonObject body = call.json();
            Order order = new Order(UUID.randomUUID().toString().replace("-", ""), call.account.uid,
                    body.get("total_fee").getAsInt());
            synchronized (routes) {
                routes.orders.put(order.prepayId, order);
            }
            JsonObject result = new JsonObject();
            result.addProperty("prepay_id", order.prepayId);
            result.addProperty("nonce_str", UUID.randomUUID().toString().replace("-", ""));
            return result;
        });
        return routes;
    }

    /** A device's SIM card, looked up by the device's IMEI (its mac). */
    public void addCard(String imei, String ccid, String expireDate) {
        cloud.route("GET", "/v1/iotCard/iotManage/getByImei/" + imei, true, call -> {
            JsonObject card = new JsonObject();
            card.addProperty("imei", imei);
            card.addProperty("ccid", ccid);
            card.addProperty("expireDate", expireDate);
            return card;
        });
    }

    /** A charging record of the user, as the cloud keeps one for a paid order; payType 1 Alipay, else WeChat. */
    public synchronized void addRecord(CloudServer.Account account, int payPrice, int payType, String payTime) {
        JsonObject record = new JsonObject();
        record.addProperty("payPrice", payPrice);
        record.addProperty("payStatus", 1);
        record.addProperty("payTime", payTime);
        record.addProperty("payType", payType);
        recordsOf(account.uid).add(record);
    }

    /** WeChat's notice that the order was paid: the test's own call; the order becomes a WeChat record. */
    public synchronized void paid(String prepayId, String payTime) {
        Order order = orders.remove(prepayId);
        JsonObject record = new JsonObject();
        record.addProperty("payPrice", order.totalFee);
        record.addProperty("payStatus", 1);
        record.addProperty("payTime", payTime);
        record.addProperty("payType", 2);
        recordsOf(order.uid).add(record);
    }

    public synchronized List<JsonObject> recordsOf(String uid) {
        return records.computeIfAbsent(uid, k -> new ArrayList<>());
    }
}
