/*
 * Part of the cloud stand-in (see CloudServer): official messages. Their detail is what the app reads at
 * GET /v1/businessMessage/<id> (RequestManager2.getBusinessMessage), an OfficialDetail
 * {id, title, content, createTime, type}. Not the real service.
 */
package stub.cloud;

import com.google.gson.JsonObject;

import java.io.IOException;

public final class MessageRoutes {

    private MessageRoutes() {
    }

    /** Publishes an official message: serves its detail and pushes {"cmd":"message","type":1,"param":id} to the user. */
    public static void pushOfficial(CloudServer cloud, String loginName, String id, String title, String content)
            throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("id", id);
        detail.addProperty("title", title);
        detail.addProperty("content", content);
        detail.addProperty("createTime", String.valueOf(System.currentTimeMillis()));
        detail.addProperty("type", 1);
        cloud.route("GET", "/v1/businessMessage/" + id, true, call -> detail);
        JsonObject message = new JsonObject();
        message.addProperty("cmd", "message");
        message.addProperty("type", 1);
        message.addProperty("param", id);
        message.addProperty("title", title);
        message.addProperty("intro", title);
        cloud.pushMessage(loginName, message);
    }
}
