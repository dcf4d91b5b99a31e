package com.ixritec.ralvitra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the SDK's requests rest on: the digests of signatures and passwords, and the cloud's addresses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestRulesTest {

    @Test
    public void digestsAreLowerCaseHexOfTheUtf8Text() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", RalvitraUtils.md5("abc", 32));
        assertEquals("3cd24fb0d6963f7d", RalvitraUtils.md5("abc", 16));
        assertEquals("a8105204604a0b11e916f3879aae3b0b", RalvitraSDKUtil.md5("密码", 32));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", RalvitraUtils.sha1("abc"));
        // a signed request: method + path + body + ts + APIkey
        assertEquals("4754dd03b1b25284a17943a56314dc9590a07787",
                RalvitraUtils.sha1("POST/v1/user/device/group{\"name\":\"厨房\"}1700000000000key"));
    }

    @Test
    public void onlyDigitStringsAreNumeric() throws Exception {
        assertTrue(RalvitraUtils.isNumeric("10004"));
        assertFalse(RalvitraUtils.isNumeric(""));
        assertFalse(RalvitraUtils.isNumeric(null));
        assertFalse(RalvitraUtils.isNumeric("-1"));
        assertFalse(RalvitraUtils.isNumeric("1a"));
        JSONObject json = new JSONObject(RalvitraUtils.buildJsonObject(new String[] {"cmd", "code"}, new Object[] {"upgrade", 0}));
        assertEquals("upgrade", json.getString("cmd"));
        assertEquals(0, json.getInt("code"));
    }

    @Test
    public void resetServerMovesEveryBaseAndKeepsTheLoginServerWhenNoneIsGiven() {
        Server.resetServer("http://old.test:8080", "nls.test", 9000);
        Server.resetServer("http://cloud.test:18080", null, 0);
        assertEquals("http://cloud.test:18080/v1", Server.baseUrl);
        assertEquals("http://cloud.test:18080/v1/user", Server.baseUser);
        assertEquals("http://cloud.test:18080/v1/device", Server.baseDevice);
        assertEquals("http://cloud.test:18080/v1/data", Server.baseData);
        assertEquals("http://cloud.test:18080/v1/app", Server.baseApp);
        assertEquals("http://cloud.test:18080/v1/scenes", Server.baseScene + "s");
        assertEquals("nls.test", Server.loginAddr);
        assertEquals(9000, Server.loginPort);
    }
}
