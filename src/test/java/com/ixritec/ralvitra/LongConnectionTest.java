package com.ixritec.ralvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.JsonObject;
import com.ixritec.ralvitra.bean.export.DeviceAndGroup;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.connection.ConnectionManager;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.RalvitraUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.cloud.CloudServer;

/**
 * The long connection as the app starts it: RalvitraSDK.resetServer with the cloud's addresses, RalvitraSDK.init,
 * a listener on the message manager, then login. CloudService runs in the test's process: with
 * robolectric.bindRealServices, Robolectric creates the service that RalvitraServiceClient binds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LongConnectionTest {

    private static final String PHONE = "13800000000";
    private static final String PASSWORD = RalvitraUtils.md5("secret", 32);
    private static final String DID = "did-1";

    private CloudServer cloud;
    private final List<Message> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(PHONE, PASSWORD);
        cloud.addDevice(PHONE, DID, "Kitchen", "m100").online = true;

        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        RalvitraSDK.resetServer(cloud.getHttpServer(), "127.0.0.1", cloud.getTcpPort());

        AtomicReference<String> init = new AtomicReference<>();
        RalvitraSDK.init(app, "1", "1", app.getFilesDir().getPath(), new RalvitraSDK.IInitCallback() {
            @Override
            public void onSuccess() {
                init.set("ok");
            }

            @Override
            public void onFailed(String errorInfo) {
                init.set(errorInfo);
            }
        });
        await(x -> init.get() != null, 5000);
        assertEquals("ok", init.get());
        RalvitraSDK.getMessageManager().addListener(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        // unbinding ends the service (MessageManager.stopService would end the process, here the test's JVM)
        RuntimeEnvironment.getApplication().unbindService(AppConfig2.serviceClient.serviceConnection);
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
        cloud.stop();
        // let the connection thread end, so that the next test's CloudService starts a new one
        ConnectionManager.getInstance().join(5000);
        AppConfig2.serviceClient = null;
        AppConfig2.wanConnected = false;
        AppConfig2.currentUser = new User();
    }

    private void await(Predicate<Object> done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.test(null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Message awaitMessage(int what, long ms) throws InterruptedException {
        await(x -> find(what) != null, ms);
        Message msg = find(what);
        assertNotNull("no message " + what + " in " + whats(), msg);
        return msg;
    }

    private Message find(int what) {
        for (Message msg : received) {
            if (msg.what == what) {
                return msg;
            }
        }
        return null;
    }

    private String whats() {
        StringBuilder sb = new StringBuilder();
        for (Message msg : received) {
            sb.append(msg.what).append(' ');
        }
        return sb.toString();
    }

    private void login() throws InterruptedException {
        RalvitraSDK.getMessageManager().login(new User(PHONE, PASSWORD), 10001);
        Message loggedIn = awaitMessage(1007, 10000);
        assertEquals("a user's login, not a reconnect", 0, loggedIn.arg1);
        received.clear();
    }

    @Test
    public void loginThenPushedDeviceStatusReachesTheListener() throws Exception {
        login();
        assertTrue(RalvitraSDK.getMessageManager().isServerConnected());
        assertEquals(1, cloud.connectionsOf(PHONE));
        // login on the long connection opens the REST session the signed requests use
        assertEquals(cloud.findByOpenId(RalvitraSDK.getCurrentUser().getOpenId()).apiKey,
                RalvitraSDK.getCurrentUser().getAPIkey());

        JsonObject as = new JsonObject();
        as.addProperty("1001", "1");
        cloud.pushStatus(DID, as);
        JSONObject post = new JSONObject((String) awaitMessage(10000, 5000).obj);
        assertEquals("post", post.getString("cmd"));
        assertEquals(DID, post.getString("from"));
        assertEquals("1", post.getJSONObject("as").getString("1001"));
    }

    @Test
    public void deviceCommandSetsTheStatusTheQueryThenReads() throws Exception {
        login();
        AtomicReference<Object> list = new AtomicReference<>();
        RalvitraSDK.getRequestManager().getDeviceList(new HttpCallback<DeviceAndGroup>() {
            @Override
            public void onSuccess(DeviceAndGroup result) {
                list.set(result);
            }

            @Override
            public void onFailed(String error) {
                list.set(error);
            }
        });
        await(x -> list.get() != null, 5000);
        assertNotNull(list.get() + "", DeviceManager2.getInstance().getDevice(DID));

        RalvitraSDK.getMessageManager().operateDevice(DID, "1001,1002", "1,3");
        JSONObject reply = new JSONObject((String) awaitMessage(10000, 5000).obj);
        assertEquals("0", reply.getString("code"));
        assertEquals(DID, reply.getString("from"));
        assertEquals("3", reply.getJSONObject("as").getString("1002"));
        assertEquals("1", cloud.getDevice(DID).status.get("1001").getAsString());

        received.clear();
        RalvitraSDK.getMessageManager().queryDeviceStatus(DID);
        JSONObject resp = new JSONObject((String) awaitMessage(10000, 5000).obj);
        assertEquals("resp", resp.getString("cmd"));
        assertEquals("1", resp.getJSONObject("as").getString("1001"));
        assertEquals("3", resp.getJSONObject("as").getString("1002"));
    }

    @Test
    public void droppedConnectionIsReportedThenLoggedInAgain() throws Exception {
        login();
        cloud.dropConnections();
        awaitMessage(10002, 5000);
        assertFalse(RalvitraSDK.getMessageManager().isServerConnected());

        Message again = awaitMessage(1007, 10000);
        assertEquals("the SDK's own reconnect", 1, again.arg1);
        assertTrue(RalvitraSDK.getMessageManager().isServerConnected());
        assertEquals(1, cloud.connectionsOf(PHONE));
    }

    @Test
    public void refusedLoginIsReportedWithTheServersCodeAndNotRetried() throws Exception {
        RalvitraSDK.getMessageManager().login(new User(PHONE, RalvitraUtils.md5("wrong", 32)), 10001);
        Message refused = awaitMessage(1009, 10000);
        assertEquals(CloudServer.CODE_WRONG_PASSWORD, refused.obj);
        assertFalse(RalvitraSDK.getMessageManager().isServerConnected());
        // the refused password is dropped, so the connection thread has nobody to log in again
        assertFalse(RalvitraSDK.getCurrentUser().canLogin());
        assertEquals(0, cloud.connectionsOf(PHONE));
    }

    @Test
    public void alarmGoesToTheAppsReceiverAndStatusToTheListener() throws Exception {
        login();
        JsonObject alarm = new JsonObject();
        alarm.addProperty("aid", "3001");
        cloud.pushAlarm(DID, alarm);
        JsonObject as = new JsonObject();
        as.addProperty("1001", "0");
        cloud.pushStatus(DID, as);
        awaitMessage(10000, 5000);

        Intent sent = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.ralvitra.sdk.msgAlarm".equals(intent.getAction())) {
                sent = intent;
            }
        }
        assertNotNull(sent);
        assertEquals("com.garrevan.garrevan.receiver.RalvitraMsgReceiver", sent.getComponent().getClassName());
        JSONObject detail = new JSONObject(sent.getStringExtra("msgDetailInfo"));
        assertEquals(DID, detail.getString("from"));
        assertEquals("3001", detail.getString("aid"));
        assertEquals(RalvitraSDK.getCurrentUser().getOpenId(), sent.getStringExtra("userId"));
        for (Message msg : received) {
            assertFalse("an alarm is no business message", String.valueOf(msg.obj).contains("alarm"));
        }
    }
}
