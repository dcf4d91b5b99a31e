package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.clickItem;
import static com.rennoza.steward.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.cloud.CloudServer;

/** The home tab of a signed-in user: devices by group with the state the cloud reports, groups chosen and renamed. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeListTest {

    private static final String ME = "13800000001";
    private static final String LAMP = "0000000000000001";
    private static final String HEATER = "0000000000000002";

    private CloudServer cloud;
    private CloudServer.Account me;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        me = cloud.addUser(ME, AppHost.md5("secret12"));
        cloud.addUser("13800000002", AppHost.md5("secret34"));
        cloud.addDevice(ME, LAMP, "Lamp", "plug1").online = true;
        cloud.addDevice(ME, HEATER, "Heater", "plug1");
        CloudServer.DeviceRecord fan = cloud.addDevice("13800000002", "0000000000000003", "Fan", "plug1");
        fan.online = true;
        fan.sharedUids.add(me.uid);
        CloudServer.GroupRecord bedroom = new CloudServer.GroupRecord(7, "Bedroom");
        bedroom.dids.add(LAMP);
        me.groups.add(bedroom);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        AppHost.forgetSession();
        cloud.stop();
    }

    private static List<String> texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The shown state of a device in the home list: its row's online state. */
    private static String stateOf(Activity main, String name) {
        return ((TextView) rowOf(main, name).findViewById(com.garrevan.baseapp.R.id.tv_online_status)).getText().toString();
    }

    /** The home screen's title. */
    private static String title(Activity main) {
        return ((TextView) main.findViewById(com.garrevan.baseapp.R.id.title)).getText().toString();
    }

    private static View rowOf(Activity main, String name) {
        View view = AppHost.find(main.findViewById(com.garrevan.baseapp.R.id.recycler_view), name);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void homeListShowsTheCloudsStateAndWhatTheCloudPushes() throws Exception {
        Activity main = AppHost.signedIn(cloud, ME, "secret12");
        List<String> texts = texts(main);
        assertTrue(texts.containsAll(Arrays.asList("Lamp", "Heater", "Fan")));
        assertEquals("Online", stateOf(main, "Lamp"));
        assertEquals("Offline", stateOf(main, "Heater"));
        assertEquals("Online", stateOf(main, "Fan"));

        cloud.pushOnline(LAMP, false);
        cloud.pushOnline(HEATER, true);
        JsonObject fault = new JsonObject();
        JsonArray fids = new JsonArray();
        fids.add(3);
        fault.add("fids", fids);
        cloud.push(HEATER, "fault", fault);
        AppHost.settle(1500);

        assertEquals("Offline", stateOf(main, "Lamp"));
        assertEquals("Online", stateOf(main, "Heater"));
        assertEquals(View.VISIBLE, rowOf(main, "Heater").findViewById(com.garrevan.baseapp.R.id.img_fault).getVisibility());
        assertEquals(View.INVISIBLE, rowOf(main, "Lamp").findViewById(com.garrevan.baseapp.R.id.img_fault).getVisibility());
    }

    @Test
    public void aGroupChosenInTheMainListShowsItsDevicesAndARenamedGroupShowsRenamed() throws Exception {
        Activity main = AppHost.signedIn(cloud, ME, "secret12");
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_group);
        AppHost.frames(main, 600);
        ListView groups = main.findViewById(com.garrevan.baseapp.R.id.group_list);
        clickItem(groups, "Bedroom");
        List<String> texts = texts(main);
        assertEquals("Bedroom", title(main));
        assertTrue(texts.contains("Lamp"));
        assertFalse(texts.contains("Heater"));

        View row = AppHost.find(groups, "Bedroom");
        ((ViewGroup) row.getParent()).findViewById(com.garrevan.baseapp.R.id.group_menu_icon).performClick();
        AppHost.settle(300);
        clickItem(AppHost.shownDialog().getWindow().getDecorView(), "Rename");
        Dialog rename = AppHost.shownDialog();
        ((EditText) rename.findViewById(com.garrevan.base.R.id.edit)).setText("Nursery");
        click(rename.getWindow().getDecorView(), com.garrevan.base.R.id.confirm);
        AppHost.settle(1500);

        assertEquals("Nursery", me.groups.get(0).name);
        assertEquals("Nursery", title(main));
        assertTrue(visibleTexts(groups).contains("Nursery"));
    }

    @Test
    public void aNewGroupHoldsTheDevicesChosenForIt() throws Exception {
        Activity main = AppHost.signedIn(cloud, ME, "secret12");
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_group);
        AppHost.frames(main, 600);
        click(main.getWindow().getDecorView(), main.getString(com.garrevan.baseapp.R.string.create_new_group));
        Activity name = AppHost.follow(main);
        ((EditText) name.findViewById(com.garrevan.baseapp.R.id.group_name)).setText("Hall");
        click(name.getWindow().getDecorView(), com.garrevan.baseapp.R.id.add_group_btn);
        AppHost.settle(1500);
        Activity select = AppHost.follow(name);
        assertTrue(name.isFinishing());
        clickItem(select.getWindow().getDecorView(), "Heater");
        click(select.getWindow().getDecorView(), "Finish");
        AppHost.settle(1500);

        assertTrue(select.isFinishing());
        assertEquals("Hall", me.groups.get(1).name);
        assertEquals(Arrays.asList(HEATER), me.groups.get(1).dids);
        ListView groups = main.findViewById(com.garrevan.baseapp.R.id.group_list);
        clickItem(groups, "Hall");
        List<String> texts = texts(main);
        assertTrue(texts.contains("Heater"));
        assertFalse(texts.contains("Lamp"));
    }
}
