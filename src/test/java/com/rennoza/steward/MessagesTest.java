package com.rennoza.steward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.util.MsgParser;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.MessageSettingActivity;
import com.garrevan.garrevan.view.ModuleUpdateActivity;
import com.garrevan.garrevan.view.MsgDetailActivity;
import com.garrevan.garrevan.view.MsgListActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.cloud.CloudServer;
import stub.cloud.MessageRoutes;

/** Messages that the cloud pushes over the long connection, from the app's start with a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessagesTest {

    private static final String PHONE = "13800000016";
    private static final String DID = "dev-160";

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // a new process has no signed-in user nor device list that an earlier test in this JVM left
        AppHost.stopApplication();
        AppHost.forgetSession();
        DeviceManager2.getInstance().clearDevices();
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(PHONE, AppHost.md5("secret16"));
        cloud.addDevice(PHONE, DID, "Heater", "virm02").online = true;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        AppHost.forgetSession();
        DeviceManager2.getInstance().clearDevices();
        cloud.stop();
    }

    private void pushAlarm(String text) throws Exception {
        pushAlarm(text, String.valueOf(System.currentTimeMillis()));
        AppHost.settle(1500);
    }

    private void pushAlarm(String text, String ts) throws Exception {
        JsonObject alarm = new JsonObject();
        JsonArray aid = new JsonArray();
        aid.add(1);
        aid.add(2);
        aid.add(6);
        alarm.add("aid", aid);
        alarm.addProperty("msg", text);
        alarm.addProperty("ts", ts);
        cloud.pushAlarm(DID, alarm);
    }

    /** Taps a row of the message list. */
    private static void tapItem(Activity list, int position) {
        ListView rows = list.findViewById(com.garrevan.baseapp.R.id.msg_list);
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        AppHost.settle(500);
    }

    private static int notifications(Activity activity) {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void pushedAlarmIsListedAndItsDetailMarksItRead() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret16");
        pushAlarm("Water tank empty");

        assertEquals(1, notifications(main));
        assertEquals(1, MsgParser.getUnreadCount());
        main.findViewById(com.garrevan.baseapp.R.id.btn_msg).performClick();
        Activity list = AppHost.follow(main);
        assertTrue(list instanceof MsgListActivity);
        assertTrue(AppHost.visibleTexts(list.getWindow().getDecorView()).contains("Water tank empty"));

        tapItem(list, 0);
        Activity detail = AppHost.follow(list);
        assertTrue(detail instanceof MsgDetailActivity);
        assertTrue(AppHost.visibleTexts(detail.getWindow().getDecorView()).contains("Water tank empty"));
        assertEquals(0, MsgParser.getUnreadCount());
        assertEquals(0, notifications(main));
    }

    @Test
    public void listLoadsItsNextPageAtTheBottom() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret16");
        long start = System.currentTimeMillis() - 100000;
        for (int i = 0; i < 25; i++) {
            pushAlarm("Alarm " + i, String.valueOf(start + i * 1000));
        }
        AppHost.settle(3000);
        assertEquals(25, MsgParser.getUnreadCount());

        main.findViewById(com.garrevan.baseapp.R.id.btn_msg).performClick();
        Activity list = AppHost.follow(main);
        ListView rows = list.findViewById(com.garrevan.baseapp.R.id.msg_list);
        assertEquals(20, rows.getAdapter().getCount() - rows.getFooterViewsCount());
        assertTrue(AppHost.visibleTexts(list.getWindow().getDecorView()).contains("Alarm 24"));

        rows.setSelection(19);
        AppHost.settle(500);
        assertEquals(25, rows.getAdapter().getCount() - rows.getFooterViewsCount());
        rows.setSelection(24);
        AppHost.settle(500);
        assertTrue(AppHost.visibleTexts(list.getWindow().getDecorView()).contains("Alarm 0"));
    }

    @Test
    public void deviceTurnedOffInTheSettingsRaisesNoNotification() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret16");
        AppHost.click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.indicator_me);
        AppHost.click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.me_message_set_layout);
        Activity settings = AppHost.follow(main);
        assertTrue(settings instanceof MessageSettingActivity);
        ListView devices = settings.findViewById(com.garrevan.baseapp.R.id.category_list);
        assertEquals("Heater", ((TextView) devices.getChildAt(0).findViewById(com.garrevan.baseapp.R.id.category_name)).getText().toString());
        AppHost.click(devices.getChildAt(0), com.garrevan.baseapp.R.id.switch_img);

        pushAlarm("Water tank empty");
        assertEquals(1, MsgParser.getUnreadCount());
        assertEquals(0, notifications(main));
    }

    @Test
    public void firmwareNoticeOpensTheModuleScreenAndItsUpgrade() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret16");
        cloud.pushFirmwareNotice(DID, "1.0.2", "1.1.0", "Quieter fan");
        AppHost.settle(1500);

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Activity update = AppHost.launch(main.getApplication(), tapped);
        assertTrue(update instanceof ModuleUpdateActivity);
        List<String> texts = AppHost.visibleTexts(update.getWindow().getDecorView());
        assertTrue(texts.contains("Heater"));
        assertTrue(texts.contains(update.getString(com.garrevan.baseapp.R.string.module_version, "1.0.2", "1.1.0")));

        AppHost.click(update.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_module_upgrade);
        AppHost.settle(1500);
        Intent next;
        do {
            next = shadowOf(main.getApplication()).getNextStartedActivity();
        } while (next != null && !"app_module_view".equals(next.getAction()));
        Activity view = AppHost.launch(main.getApplication(), next);
        assertTrue(view instanceof ModuleUpdateActivity);
        texts = AppHost.visibleTexts(view.getWindow().getDecorView());
        assertTrue(texts.contains(view.getString(com.garrevan.baseapp.R.string.module_upgrading)));
        assertTrue(texts.contains(view.getString(com.garrevan.baseapp.R.string.module_version, "1.0.2", "1.1.0")));
    }

    @Test
    public void faultNoticeAndOfficialMessageAreKeptAndNotified() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret16");
        JsonObject fault = new JsonObject();
        fault.addProperty("cmd", "fault");
        fault.addProperty("from", DID);
        JsonArray fids = new JsonArray();
        fids.add(3);
        fault.add("fids", fids);
        cloud.pushMessage(PHONE, fault);
        JsonObject notice = new JsonObject();
        notice.addProperty("cmd", "notify");
        notice.addProperty("type", "shareDevice");
        notice.addProperty("nick", "Mum");
        notice.addProperty("deviceName", "Lamp");
        cloud.pushMessage(PHONE, notice);
        JsonObject official = new JsonObject();
        official.addProperty("cmd", "message");
        official.addProperty("type", 3);
        official.addProperty("title", "Reply to your feedback");
        official.addProperty("param", "Fixed in the next version");
        cloud.pushMessage(PHONE, official);
        AppHost.settle(2000);

        assertEquals(3, notifications(main));
        assertEquals(3, MsgParser.getUnreadCount());
        AppHost.click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.indicator_me);
        assertEquals(View.VISIBLE, main.findViewById(com.garrevan.baseapp.R.id.iv_msg_flag).getVisibility());
    }

    @Test
    public void officialMessageDetailIsReadFromTheCloud() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret16");
        MessageRoutes.pushOfficial(cloud, PHONE, "77", "Service paused tonight", "<p>From 1:00 to 2:00</p>");
        AppHost.settle(1500);

        AppHost.click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.indicator_me);
        AppHost.click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.mine_msg);
        Activity list = AppHost.follow(main);
        tapItem(list, 0);
        Activity detail = AppHost.follow(list);
        AppHost.settle(1500);
        WebView page = detail.findViewById(com.garrevan.baseapp.R.id.content_web);
        assertEquals("<p>From 1:00 to 2:00</p>", shadowOf(page).getLastLoadData().data);
        assertEquals(0, MsgParser.getUnreadCount());
    }
}
