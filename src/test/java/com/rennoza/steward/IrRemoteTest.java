package com.rennoza.steward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.CommitDeviceTypeActivity;
import com.garrevan.garrevan.view.DeviceTypeMatchActivity;
import com.garrevan.garrevan.view.DeviceTypeSmartMatchResultActivity;
import com.garrevan.garrevan.view.IRSendMatchCodeActivity;
import com.garrevan.garrevan.view.YaoKanDeviceTypeListActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.cloud.CloudServer;
import stub.cloud.ControlRoutes;

/** An IR hub learns an air conditioner's remote from the code library, then its panel works the appliance. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IrRemoteTest {

    private static final String PHONE = "13800000019";
    private static final String DID = "0000000000000019";

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(PHONE, AppHost.md5("secret12"));
        CloudServer.DeviceRecord hub = cloud.addDevice(PHONE, DID, "Bedroom IR", "ttuzor");
        hub.firm = "IRH";
        hub.product = "001";
        hub.model = "A01";
        hub.resVer = "1";
        hub.online = true;
        hub.status.addProperty("1", 0);
        hub.status.addProperty("2", 1);
        hub.status.addProperty("3", 26);
        hub.status.addProperty("17", "0");
        hub.status.addProperty("5", "0");
        ControlRoutes.servePackage(cloud, "ttuzor", "IRH_001_A01", "1", new File("src/test/resources/ir/IRH_001_A01"));
        // air conditioners (type 7): two brands, the second one common; two remotes of the first
        cloud.ir.brand("7", 3, "Acme", false);
        cloud.ir.brand("7", 5, "Zephyr", true);
        cloud.ir.remote("7", 3, "3001", "on", "A-ON", "off", "A-OFF", "ar26", "A-COOL26");
        cloud.ir.remote("7", 3, "3002", "on", "B-ON", "off", "B-OFF", "ar26", "B-COOL26");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopSignedInApplication();
        cloud.stop();
    }

    /** From the hub's panel, through smart match (the hub learns nothing) to the brand list, to the code sender. */
    private Activity openCodeSender(Activity panel) {
        AppHost.click(panel.getWindow().getDecorView(), "Match");
        Activity match = AppHost.follow(panel);
        assertTrue(match instanceof DeviceTypeMatchActivity);
        AppHost.click(match.getWindow().getDecorView(), "Smart match");
        Activity smart = AppHost.follow(match);
        Activity brands = AppHost.follow(smart);
        assertTrue(brands instanceof YaoKanDeviceTypeListActivity);
        // the common brand first, then all brands by their letter
        assertEquals(Arrays.asList("Zephyr", "A", "Acme", "Z", "Zephyr"),
                AppHost.visibleTexts(brands.findViewById(R.id.list_view)).subList(1, 6));
        AppHost.clickItem(brands.getWindow().getDecorView(), "Acme");
        Activity sender = AppHost.follow(brands);
        assertTrue(sender instanceof IRSendMatchCodeActivity);
        return sender;
    }

    private static void sendCode(Activity sender) {
        AppHost.click(sender.getWindow().getDecorView(), R.id.img_bt_send_match_code);
        AppHost.settle(1000);
    }

    @Test
    public void matchingWalksTheCodesUntilTheApplianceAnswersAndThePanelSendsThatRemotesCodes() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12", AppHost::grantPermissions);
        Activity panel = DeviceControlTest.openFromHomeList(main, "Bedroom IR");
        Activity sender = openCodeSender(panel);

        sendCode(sender);
        AppHost.click(sender.getWindow().getDecorView(), "It did not");
        assertTrue(AppHost.visibleTexts(sender.getWindow().getDecorView()).contains(sender.getString(R.string.ir_switch, "2")));
        sendCode(sender);
        AppHost.click(sender.getWindow().getDecorView(), "It answered");
        AppHost.settle(2000);

        // each remote's test key went to the hub, and the one that answered is now the hub's remote
        assertTrue(cloud.ir.sent.get(0).contains("A-ON") && cloud.ir.sent.get(1).contains("B-ON"));
        assertEquals("3002", cloud.getDevice(DID).status.get("5").getAsString());
        assertTrue(sender.isFinishing());

        // cooling at 26: the panel's power key sends that remote's code for it
        AppHost.click(panel.getWindow().getDecorView(), "Power on");
        AppHost.settle(1000);
        assertEquals(3, cloud.ir.sent.size());
        assertTrue(cloud.ir.sent.get(2).contains("'ar26':{'src':'B-COOL26'}"));
    }

    @Test
    public void smartMatchTakesTheRemoteWhoseCodeTheHubHeardAndTheMatchScreenSwitchesToAnother() throws Exception {
        // two remotes of the library have the code the hub hears
        cloud.ir.remote("7", 5, "5001", "on", "B-ON", "off", "Z-OFF");
        cloud.ir.hears.put(DID, "B-ON");
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12", AppHost::grantPermissions);
        Activity panel = DeviceControlTest.openFromHomeList(main, "Bedroom IR");
        AppHost.click(panel.getWindow().getDecorView(), "Match");
        Activity match = AppHost.follow(panel);
        AppHost.click(match.getWindow().getDecorView(), "Smart match");
        Activity smart = AppHost.follow(match);

        Activity result = AppHost.follow(smart);
        assertTrue(result instanceof DeviceTypeSmartMatchResultActivity);
        assertTrue(AppHost.visibleTexts(result.getWindow().getDecorView()).contains("The remote is matched"));
        assertEquals("3002", cloud.getDevice(DID).status.get("17").getAsString());
        AppHost.click(result.getWindow().getDecorView(), result.getString(R.string.confirm));

        // the match screen lists both, the hub's one chosen; the user takes the other one
        AppHost.click(panel.getWindow().getDecorView(), "Match");
        match = AppHost.follow(panel);
        AppHost.clickItem(match.getWindow().getDecorView(), "Zephyr");
        AppHost.click(AppHost.shownDialog().getWindow().getDecorView(), match.getString(R.string.confirm));
        AppHost.settle(1000);
        assertEquals("5001", cloud.getDevice(DID).status.get("17").getAsString());
        assertTrue(AppHost.shownDialog() == null);
    }

    @Test
    public void choosingAnotherRemoteForAHubThatHasOneClearsItsTimerTasks() throws Exception {
        // the hub took a remote of its own library earlier
        cloud.getDevice(DID).status.addProperty("17", "3001");
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12", AppHost::grantPermissions);
        Activity panel = DeviceControlTest.openFromHomeList(main, "Bedroom IR");
        AppHost.click(panel.getWindow().getDecorView(), "Match");
        Activity match = AppHost.follow(panel);
        AppHost.click(match.getWindow().getDecorView(), "Choose the brand");
        AppHost.click(AppHost.shownDialog().getWindow().getDecorView(), match.getString(R.string.confirm));
        Activity brands = AppHost.follow(match);
        AppHost.clickItem(brands.getWindow().getDecorView(), "Acme");
        Activity sender = AppHost.follow(brands);

        sendCode(sender);
        AppHost.click(sender.getWindow().getDecorView(), "It answered");
        AppHost.settle(2000);

        assertEquals("3001", cloud.getDevice(DID).status.get("5").getAsString());
        assertEquals(Arrays.asList(DID), cloud.ir.clearedTimers);
    }

    @Test
    public void whenNoCodeAnswersTheApplianceIsReportedToTheCloud() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12", AppHost::grantPermissions);
        Activity sender = openCodeSender(DeviceControlTest.openFromHomeList(main, "Bedroom IR"));

        sendCode(sender);
        AppHost.click(sender.getWindow().getDecorView(), "It did not");
        sendCode(sender);
        AppHost.click(sender.getWindow().getDecorView(), "It did not");
        assertTrue(AppHost.visibleTexts(sender.getWindow().getDecorView()).contains("No more codes to try"));

        AppHost.click(sender.getWindow().getDecorView(), "Report my appliance");
        Activity commit = AppHost.follow(sender);
        assertTrue(commit instanceof CommitDeviceTypeActivity);
        ((EditText) commit.findViewById(R.id.edit_brand_name)).setText("Acme");
        ((EditText) commit.findViewById(R.id.edit_device_model)).setText("KF-35");
        AppHost.click(commit.getWindow().getDecorView(), "Commit");
        AppHost.settle(1000);

        assertEquals(Arrays.asList("Acme KF-35"), cloud.ir.reports);
        assertTrue(commit.isFinishing());
    }
}
