package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garrevan.garrevan.view.LoginActivity;
import com.garrevan.garrevan.helper.UserSession;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

/** WeChat sign-in from the sign-in screen: WeChat hands the app a code, the cloud exchanges it for WeChat's token. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WeixinSignInTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        AppHost.stopSignedInApplication(); // a new process: nobody signed in by an earlier test
        cloud = new CloudServer();
        cloud.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopSignedInApplication();
        cloud.stop();
    }

    @Test
    public void refusedCodeLeavesTheUserSignedOutWithTheScreensMessage() throws Exception {
        Activity main = AppHost.startToMain(cloud);
        click(main.getWindow().getDecorView(), main.getString(R.string.me_login));
        Activity login = follow(main);
        assertTrue(login instanceof LoginActivity);
        click(login.getWindow().getDecorView(), com.garrevan.baseapp.R.id.has_read_protocol_layout);
        click(login.getWindow().getDecorView(), com.garrevan.baseapp.R.id.wx_login_layout);
        // no WeChat on this phone: the button says so; WeChat's own answer then comes as it would
        assertEquals(login.getString(com.garrevan.baseapp.R.string.share_noinstall_weixin), ShadowToast.getTextOfLatestToast());

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "code-from-wechat";
        resp.state = "garrevan_wx_login";
        Activity entry = AppHost.answerFromWeChat(login.getApplication(), "WXEntryActivity", resp);
        AppHost.settle(2000);

        assertTrue(entry.isFinishing());
        assertFalse(login.isFinishing());
        assertFalse(UserSession.isLoggedIn());
        assertEquals(login.getString(com.garrevan.baseapp.R.string.tip_login_auth_fail), ShadowToast.getTextOfLatestToast());
    }
    @Test
    public void acceptedCodeSignsTheWeChatUserIn() throws Exception {
        // the cloud knows the WeChat user by its openid, with the md5 of WeChat's token as the password
        cloud.addUser("wx-openid-1", AppHost.md5("wx-token-1"));
        // the app id is the manifest's wx_app_id, left empty here
        cloud.weixin.accept("", "code-from-wechat", "wx-openid-1", "wx-token-1");
        Activity main = AppHost.startToMain(cloud);
        click(main.getWindow().getDecorView(), main.getString(R.string.me_login));
        Activity login = follow(main);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "code-from-wechat";
        AppHost.answerFromWeChat(login.getApplication(), "WXEntryActivity", resp);
        AppHost.settle(3000);

        assertTrue(login.isFinishing());
        assertEquals(1, cloud.connectionsOf("wx-openid-1"));
        assertTrue(UserSession.isLoggedIn());
    }
}
