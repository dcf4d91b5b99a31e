package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrevan.base.ChargingCenterBridge;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.CharingCenterRecordActivity;
import com.garrevan.garrevan.view.ChargingCenterActivity;
import com.garrevan.garrevan.view.ChargingCenterWebActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

/** The Me tab's charging centre: its web page, the records of the user's charges, and WeChat's pay answer. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChargingCentreTest {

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

    private static WebView webViewIn(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theChargingCentrePageOpensTheUsersRecords() throws Exception {
        cloud.charging.addRecord(account, 1000, 2, "2026-12-01 10:00");
        cloud.charging.addRecord(account, 2000, 1, "2026-12-05 09:30");
        Activity main = AppHost.signedIn(cloud, "13800000001", "secret12");
        click(main.getWindow().getDecorView(), R.id.indicator_me);
        click(main.getWindow().getDecorView(), main.getString(R.string.charging_center));
        Activity centre = follow(main);
        assertTrue(centre instanceof ChargingCenterWebActivity);

        // the page's script asks for the records through the bridge the screen hands it
        WebView page = webViewIn(centre.getWindow().getDecorView());
        ((ChargingCenterBridge) shadowOf(page).getJavascriptInterface("cloud")).jumpRecRecord();
        AppHost.settle(500);
        Activity records = follow(centre);
        assertTrue(records instanceof CharingCenterRecordActivity);
        AppHost.settle(2000);
        records.getWindow().getDecorView().measure(0, 0);

        List<String> texts = AppHost.visibleTexts(records.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("20", records.getString(R.string.zhifubao_pay),
                "2026-12-05 09:30", "10", records.getString(R.string.weixin_pay), "2026-12-01 10:00")));
        assertTrue(texts.indexOf("2026-12-05 09:30") < texts.indexOf("2026-12-01 10:00"));
    }

    @Test
    public void anUnpaidAnswerShowsTheFailureAndRecordsNothing() throws Exception {
        Activity main = AppHost.signedIn(cloud, "13800000001", "secret12");
        Activity centre = AppHost.launch(main.getApplication(), new Intent(main, ChargingCenterActivity.class));

        PayResp unpaid = new PayResp();
        unpaid.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        unpaid.prepayId = "order-1";
        Activity entry = AppHost.answerFromWeChat(main.getApplication(), "WXPayEntryActivity", unpaid);

        assertTrue(entry.isFinishing());
        assertEquals(centre.getString(R.string.charging_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(cloud.charging.recordsOf(account.uid).isEmpty());
        click(centre.getWindow().getDecorView(), R.id.tv_charging_record);
        Activity records = follow(centre);
        AppHost.settle(2000);
        assertFalse(AppHost.visibleTexts(records.getWindow().getDecorView()).contains(centre.getString(R.string.charging_success)));
    }
}
