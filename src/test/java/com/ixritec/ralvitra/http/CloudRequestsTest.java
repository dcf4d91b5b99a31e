package com.ixritec.ralvitra.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.ixritec.ralvitra.bean.export.Custom;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceAndGroup;
import com.ixritec.ralvitra.bean.export.Group;
import com.ixritec.ralvitra.bean.export.ServerTime;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.http.core.HttpProxy;
import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.util.AppConfig;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.RalvitraUtils;
import com.ixritec.ralvitra.util.Server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.cloud.CloudServer;

/** The SDK's REST requests against the cloud stand-in: signed requests, refusals, no connection, a silent server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudRequestsTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        Server.resetServer(cloud.getHttpServer(), null, 0);
        AppConfig.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        AppConfig2.appId = "1";
        HttpProxy.init(new OKHttpProcessor());
        HttpProxy.instance().clearUrlList();
    }

    @After
    public void tearDown() {
        cloud.stop();
        AppConfig2.wanConnected = false;
        AppConfig2.currentUser = new User();
    }

    private void signIn(CloudServer.Account session) {
        AppConfig2.currentUser.setOpenId(session.uid);
        AppConfig2.currentUser.setAPIkey(session.apiKey);
        AppConfig2.wanConnected = true;
    }

    private static void await(AtomicReference<?> ref, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void signedInUserGetsDeviceList() throws Exception {
        cloud.addUser("13800000000", RalvitraUtils.md5("secret", 32));
        cloud.addDevice("13800000000", "did-1", "Kitchen", "m100").online = true;
        signIn(cloud.login("13800000000", RalvitraUtils.md5("secret", 32)));

        AtomicReference<Object> got = new AtomicReference<>();
        new RequestManager().getDeviceList(new HttpCallback<DeviceAndGroup>() {
            @Override public void onSuccess(DeviceAndGroup r) { got.set(r); }
            @Override public void onFailed(String e) { got.set(e); }
        });
        await(got, 5000);
        assertTrue(String.valueOf(got.get()), got.get() instanceof DeviceAndGroup);
        DeviceAndGroup dg = (DeviceAndGroup) got.get();
        assertEquals(1, dg.getDevs().size());
        Device d = dg.getDevs().get(0);
        assertEquals("did-1", d.getDid());
        assertEquals("Kitchen", d.getName());
        assertEquals("Kitchen", DeviceManager2.getInstance().getDevice("did-1").getName());
        assertEquals(0, dg.getGroup().size());
    }

    @Test
    public void userInfoAndServerTime() throws Exception {
        cloud.addUser("a@b.c", "x");
        signIn(cloud.login("a@b.c", "x"));
        AtomicReference<Object> got = new AtomicReference<>();
        new RequestManager().getUserInfo(new HttpCallback<User>() {
            @Override public void onSuccess(User r) { got.set(r); }
            @Override public void onFailed(String e) { got.set(e); }
        });
        await(got, 5000);
        assertTrue(String.valueOf(got.get()), got.get() instanceof User);
        assertEquals("a@b.c", ((User) got.get()).getLoginName());

        AtomicReference<Object> t = new AtomicReference<>();
        new RequestManager().getServerTime(new HttpCallback<ServerTime>() {
            @Override public void onSuccess(ServerTime r) { t.set(r); }
            @Override public void onFailed(String e) { t.set(e); }
        });
        await(t, 5000);
        assertTrue(String.valueOf(t.get()), t.get() instanceof ServerTime);
        assertTrue(Math.abs(((ServerTime) t.get()).getTs() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void unknownSessionRefusedWithCode2() throws Exception {
        cloud.addUser("u", "p");
        CloudServer.Account s = cloud.login("u", "p");
        signIn(s);
        AppConfig2.currentUser.setOpenId("nobody");
        AtomicReference<String> failed = new AtomicReference<>();
        new RequestManager().getDeviceList(new HttpCallback<DeviceAndGroup>() {
            @Override public void onSuccess(DeviceAndGroup r) { failed.set("success?"); }
            @Override public void onFailed(String e) { failed.set(e); }
        });
        await(failed, 5000);
        assertEquals(2, new JSONObject(failed.get()).getInt("code"));
    }

    @Test
    public void notConnectedFailsWithoutRequest() throws Exception {
        AtomicReference<String> failed = new AtomicReference<>();
        new RequestManager().getDeviceList(new HttpCallback<DeviceAndGroup>() {
            @Override public void onSuccess(DeviceAndGroup r) { failed.set("success?"); }
            @Override public void onFailed(String e) { failed.set(e); }
        });
        await(failed, 5000);
        assertEquals("-3004", new JSONObject(failed.get()).getString("code"));
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                try (Socket socket = silent.accept()) {
                    Thread.sleep(20000);
                } catch (Exception ignored) {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            Server.resetServer("http://127.0.0.1:" + silent.getLocalPort(), null, 0);
            AtomicReference<String> failed = new AtomicReference<>();
            new RequestManager().getServerTime(new HttpCallback<ServerTime>() {
                @Override public void onSuccess(ServerTime r) { failed.set("success?"); }
                @Override public void onFailed(String e) { failed.set(e); }
            });
            await(failed, 15000);
            assertNotNull(failed.get());
            assertEquals("-3003", new JSONObject(failed.get()).getString("code"));
        }
    }

    @Test
    public void signedPostAcceptedAndWrongKeyRefused() throws Exception {
        cloud.addUser("u", "p");
        cloud.route("POST", "/v1/user/device/group", true, call -> {
            JsonObject group = new JsonObject();
            group.addProperty("id", 7);
            return group;
        });
        signIn(cloud.login("u", "p"));
        Group g = new Group();
        g.setName("厨房 kitchen");
        AtomicReference<Object> ok = new AtomicReference<>();
        new RequestManager().addGroup(g, new HttpCallback<Custom>() {
            @Override public void onSuccess(Custom r) { ok.set(r); }
            @Override public void onFailed(String e) { ok.set(e); }
        });
        await(ok, 5000);
        assertTrue(String.valueOf(ok.get()), ok.get() instanceof Custom);
        AppConfig2.currentUser.setAPIkey("wrong");
        HttpProxy.instance().clearUrlList();
        AtomicReference<String> bad = new AtomicReference<>();
        new RequestManager().addGroup(g, new HttpCallback<Custom>() {
            @Override public void onSuccess(Custom r) { bad.set("success?"); }
            @Override public void onFailed(String e) { bad.set(e); }
        });
        await(bad, 5000);
        assertEquals(2, new JSONObject(bad.get()).getInt("code"));
    }
}
