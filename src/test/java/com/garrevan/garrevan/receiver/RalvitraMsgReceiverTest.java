package com.garrevan.garrevan.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.MsgParser;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A device alarm that the SDK broadcasts reaches the app's receiver: kept as an unread message and notified. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RalvitraMsgReceiverTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppContext.context = app;
		Field instance = DBUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppContext.currentUser = new User();
		AppContext.currentUser.setUid("u1");
		BaseDevice device = new BaseDevice();
		device.setId("dev1");
		device.setName("Heater");
		DBUtil.getInstance().saveDevice(device, "u1");
	}

	private void sendAlarm(String detail) {
		Intent intent = new Intent("com.ralvitra.sdk.msgAlarm");
		intent.setPackage(app.getPackageName());
		intent.putExtra("msgDetailInfo", detail);
		intent.putExtra("userId", "u1");
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmOfAKnownDeviceIsKeptUnreadAndNotified() {
		sendAlarm("{\"from\":\"dev1\",\"aid\":[1,2,6],\"msg\":\"Water tank empty\"}");

		assertEquals(1, MsgParser.getUnreadCount());
		assertEquals(1, DBUtil.getInstance().countUnreadMsgs("dev1", "typeDevice", "u1"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void malformedOrUnknownAlarmsAreDropped() {
		sendAlarm("{\"from\":\"dev1\",\"aid\":[1,2],\"msg\":\"short aid\"}");
		sendAlarm("{\"from\":\"dev1\",\"aid\":[1,2,5]}");
		sendAlarm("{\"from\":\"other\",\"aid\":[1,2,5],\"msg\":\"not this user's device\"}");

		assertEquals(0, MsgParser.getUnreadCount());
	}
}
