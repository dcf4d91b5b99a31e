package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowWebView;

import stub.cloud.CloudServer;

/** The mall tab: its page for the signed-in user, and the shop address the app asks the cloud for at start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MallTest {

    private CloudServer cloud;
    private CloudServer.Account account;

    @Before
    public void setUp() throws Exception {
        AppHost.stopSignedInApplication(); // a new process: nobody signed in by an earlier test
        cloud = new CloudServer();
        cloud.start();
        account = cloud.addUser("13800000001", AppHost.md5("secret12"));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopSignedInApplication();
        cloud.stop();
    }

    @Test
    public void mallTabLoadsTheSignedInPageAndGoesBackThroughItsHistory() throws Exception {
        cloud.charging.shopUrl = "about:blank#shop";
        cloud.charging.shopClientId = "client-1";
        Activity main = AppHost.signedIn(cloud, "13800000001", "secret12");
        click(main.getWindow().getDecorView(), R.id.indicator_mall);

        WebView web = main.findViewById(R.id.mall_web);
        ShadowWebView page = shadowOf(web);
        assertEquals(main.getString(R.string.url_mall_logined) + "13800000001", page.getLastLoadedUrl());
        Map<String, String> signed = page.getLastAdditionalHttpHeaders();
        assertEquals(account.uid, signed.get("uid"));
        assertEquals(CommonUtils.hashHexTrimmed(account.apiKey + signed.get("ts"), 32), signed.get("key"));
        CloudWindowApp app = (CloudWindowApp) main.getApplication();
        assertEquals(3, app.mallHomeState);
        assertEquals("about:blank#shop", app.mallHomeInfo.getUrl());

        // a page of the shop after the home page: the title gives way to the back button, which goes back
        page.pushEntryToHistory(page.getLastLoadedUrl());
        page.pushEntryToHistory("about:blank#item");
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank#item");
        View mall = (View) web.getParent();
        View back = mall.findViewById(R.id.back_img);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, mall.findViewById(R.id.title).getVisibility());
        back.performClick();
        assertEquals(1, page.getGoBackInvocations());
    }

    @Test
    public void signedOutTheMallTabLoadsTheMallAndWithoutAShopAddressTheAppKeepsTheFailure() throws Exception {
        Activity main = AppHost.startToMain(cloud);
        click(main.getWindow().getDecorView(), R.id.indicator_mall);
        assertEquals(main.getString(R.string.url_mall), shadowOf((WebView) main.findViewById(R.id.mall_web)).getLastLoadedUrl());
        CloudWindowApp app = (CloudWindowApp) main.getApplication();
        assertEquals(2, app.mallHomeState);
        assertTrue(app.mallHomeInfo == null);
    }
}
