package com.rennoza.steward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.garrevan.base.util.MsgParser;
import com.garrevan.garrevan.view.MsgDetailActivity;
import com.garrevan.garrevan.view.MsgListActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.cloud.CloudServer;

/** Messages that the cloud pushes over the long connection, from the app's start with a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessagesTest {

    private static final String PHONE = "13800000016";
    private static final String DID = "dev-160";

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(PHONE, AppHost.md5("secret16"));
        cloud.addDevice(PHONE, DID, "Heater", "virm02").online = true;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        cloud.stop();
    }

    private void pushAlarm(String text) throws Exception {
        JsonObject alarm = new JsonObject();
        JsonArray aid = new JsonArray();
        aid.add(1);
        aid.add(2);
        aid.add(6);
        alarm.add("aid", aid);
        alarm.addProperty("msg", text);
        cloud.pushAlarm(DID, alarm);
        AppHost.settle(1500);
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
}
