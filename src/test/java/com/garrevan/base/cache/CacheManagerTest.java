package com.garrevan.base.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.AppContext;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** CacheManager: the app's key-value settings, kept in SharedPreferences, and the session restored from them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheManagerTest {

	@Before
	public void setUp() throws Exception {
		AppContext.context = RuntimeEnvironment.getApplication();
		AppContext.currentUser = new User();
		Field dbInstance = DBUtil.class.getDeclaredField("instance");
		dbInstance.setAccessible(true);
		dbInstance.set(null, null);
		dropStore();
	}

	/** forgets the store CacheManager holds, as a new process would */
	private static void dropStore() throws Exception {
		Field prefs = CacheManager.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(null, null);
	}

	@Test
	public void valueIsKeptAcrossANewStore() throws Exception {
		CacheManager.init();
		assertTrue(CacheManager.putAll(new String[] { "weather", "count", "agreed" }, new Object[] { "sunny", 3, true }));

		dropStore();
		assertEquals("none", CacheManager.getString("weather", "none"));
		CacheManager.init();

		assertEquals("sunny", CacheManager.getString("weather", "none"));
		assertEquals(3, CacheManager.getInt("count"));
		assertTrue(CacheManager.getBoolean("agreed", false));
	}

	@Test
	public void removedKeyFallsBackToTheDefault() {
		CacheManager.init();
		CacheManager.save(new String[] { "ir_rcid_d1" }, new String[] { "r1" });
		assertTrue(CacheManager.remove("ir_rcid_d1"));
		assertEquals("x", CacheManager.getString("ir_rcid_d1", "x"));
	}

	@Test
	public void nothingIsWrittenBeforeInitOrWithUnevenArrays() {
		assertFalse(CacheManager.putAll(new String[] { "k" }, new Object[] { "v" }));
		assertFalse(CacheManager.remove("k"));
		CacheManager.init();
		assertFalse(CacheManager.putAll(new String[] { "a", "b" }, new Object[] { "1" }));
		assertEquals("d", CacheManager.getString("a", "d"));
	}

	@Test
	public void initRestoresTheSavedUser() throws Exception {
		User user = new User();
		user.setUid("u7");
		user.setUsername("bob");
		user.setPassword("secret");
		DBUtil.getInstance().saveUser(user);
		CacheManager.init();
		CacheManager.putAll(new String[] { "userId", "username" }, new Object[] { "u7", "bob" });

		dropStore();
		AppContext.currentUser = new User();
		CacheManager.init();

		assertEquals("u7", AppContext.currentUser.getUid());
		assertEquals("bob", AppContext.currentUser.getLoginName());
		assertTrue(AppContext.isLoggedIn());
		assertFalse(AppContext.loggedIn);
	}
}
