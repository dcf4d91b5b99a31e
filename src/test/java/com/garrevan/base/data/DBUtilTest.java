package com.garrevan.base.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.MsgParser;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The local SQLite store: server addresses, messages and users, read back through DBUtil and MsgParser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBUtilTest {

	@Before
	public void setUp() throws Exception {
		AppContext.context = RuntimeEnvironment.getApplication();
		// each test has a fresh application, so a fresh database
		Field instance = DBUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppContext.currentUser = new User();
		AppContext.currentUser.setUid("u1");
	}

	private static Msg msg(String type, String device, String user) {
		Msg m = new Msg();
		m.setTitle("title " + type);
		m.setContent("content");
		m.setType(type);
		m.setDeviceId(device);
		m.setIsRead("0");
		m.setLevel("levelNotify");
		m.setRecvTime("2024-01-01 10:00:00");
		m.setUser(user);
		return m;
	}

	@Test
	public void serverAddressesAreStoredAndReplaced() {
		DBUtil db = DBUtil.getInstance();
		assertNull(db.getServerAddresses());

		db.saveServerAddresses("http://127.0.0.1:8080", "127.0.0.1:6779");
		db.saveServerAddresses("http://127.0.0.1:9090", "127.0.0.1:7000");

		HashMap<String, String> addr = db.getServerAddresses();
		assertEquals("http://127.0.0.1:9090", addr.get("API_ADDR"));
		assertEquals("127.0.0.1:7000", addr.get("LOGIN_ADDR"));
	}

	@Test
	public void savedMessageIsReadBackAndCountedUntilRead() {
		long id = MsgParser.saveMsg(msg("typeDevice", "dev1", "u1"));
		MsgParser.saveMsg(msg("typeOfficial", "0", "u1"));

		Msg back = MsgParser.parseMsg(String.valueOf(id));
		assertEquals("title typeDevice", back.getTitle());
		assertEquals("dev1", back.getDeviceId());
		assertEquals("0", back.getIsRead());
		assertEquals(2, MsgParser.getUnreadCount());

		MsgParser.updateMsg(String.valueOf(id), new String[] { "ISREAD" }, new String[] { "1" });

		assertEquals(1, MsgParser.getUnreadCount());
		assertEquals("1", MsgParser.parseMsg(String.valueOf(id)).getIsRead());
	}

	@Test
	public void unreadCountsKeepToTheUserTheTypeAndTheDevice() {
		MsgParser.saveMsg(msg("typeDevice", "dev1", "u1"));
		MsgParser.saveMsg(msg("typeDevice", "dev2", "u1"));
		MsgParser.saveMsg(msg("typePush", "0", "u1"));
		MsgParser.saveMsg(msg("typeDevice", "dev1", "other"));

		assertEquals(2, MsgParser.getUnreadCount());
		assertEquals(1, MsgParser.getUnreadCount("typePush"));
		assertEquals(1, DBUtil.getInstance().countUnreadMsgs("dev1", "typeDevice", "u1"));

		MsgParser.clearDeviceMsgs("dev1");
		assertEquals(0, DBUtil.getInstance().countUnreadMsgs("dev1", "typeDevice", "u1"));
		assertEquals(1, DBUtil.getInstance().countUnreadMsgs("dev1", "typeDevice", "other"));
	}

	@Test
	public void messagesPageNewestFirst() {
		Msg older = msg("typeOfficial", "0", "u1");
		older.setRecvTime("2024-01-01 09:00:00");
		Msg newer = msg("typeOfficial", "0", "u1");
		newer.setRecvTime("2024-01-02 09:00:00");
		newer.setTitle("newer");
		MsgParser.saveMsg(older);
		MsgParser.saveMsg(newer);

		assertEquals("newer", MsgParser.getMsgList(null, 0, 1, "typeOfficial").get(0).getTitle());
		assertEquals(1, MsgParser.getMsgList(null, 1, 1, "typeOfficial").size());
		assertEquals(0, MsgParser.getMsgList(null, 2, 1, "typeOfficial").size());
	}

	@Test
	public void userIsFoundByPhoneEmailOrName() {
		User saved = new User();
		saved.setUid("u9");
		saved.setUsername("alice");
		saved.setTelephone("13800000000");
		saved.setEmail("alice@example.com");
		saved.setPassword("pw");
		DBUtil.getInstance().saveUser(saved);

		for (String key : new String[] { "13800000000", "alice@example.com", "alice" }) {
			User loaded = new User();
			DBUtil.getInstance().loadUser(loaded, DBUtil.KeyType.USER_NAME, key);
			assertEquals(key, "u9", loaded.getUid());
		}
	}
}
