package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.scene.SmartSceneListActivity;
import com.garrevan.view.custom.NumberPicker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

/** Smart scenes from the home tab of a signed-in user, against the scenes the cloud stand-in keeps and runs. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SmartSceneTest {

    private static final String PHONE = "13800000002";
    private static final String PLUG = "0000000000000011";
    private static final String LAMP = "0000000000000012";

    private CloudServer cloud;
    private CloudServer.Account account;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        account = cloud.addUser(PHONE, AppHost.md5("secret12"));
        switchable(cloud.addDevice(PHONE, PLUG, "Living room plug", "plug1"), "Power");
        switchable(cloud.addDevice(PHONE, LAMP, "Hall lamp", "lamp1"), "Light");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        AppHost.forgetSession();
        cloud.stop();
    }

    /** An online device with one on/off attribute (aid 1) that scenes may test and set. */
    private static void switchable(CloudServer.DeviceRecord device, String name) {
        device.online = true;
        JsonObject attr = new JsonObject();
        attr.addProperty("aid", 1);
        attr.addProperty("name", name);
        attr.addProperty("type", 2);
        attr.addProperty("cond", 3);
        device.attrs.add(attr);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps the list row that shows this text, as a finger on the row does. */
    static void tapRow(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows \"" + text + "\"", view);
        View row = view;
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.settle(500);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity main;

    private Activity openSceneList() throws Exception {
        main = AppHost.signedIn(cloud, PHONE, "secret12");
        return reopen();
    }

    /** The home tab's scenes entry tapped (again, after the list was left). */
    private Activity reopen() {
        AppHost.settle(500);
        click(root(main), R.id.smart_scence_layout);
        Activity list = follow(main);
        assertTrue(list instanceof SmartSceneListActivity);
        return list;
    }

    /** On the add screen: a device's on/off attribute chosen as a condition (condition) or an action. */
    private void addDeviceItem(Activity add, boolean condition, String device, String attribute) {
        click(root(add), condition ? R.id.condition_add_iv : R.id.action_add_iv);
        Activity choose = follow(add);
        tapRow(root(choose), device);
        Activity attributes = follow(choose);
        tapRow(root(attributes), attribute);
        Dialog dialog = AppHost.shownDialog();
        tapRow(dialog.getWindow().getDecorView(), "On");
        click(root(attributes), R.id.btn_fun_text);
    }

    @Test
    public void addedSceneIsListedAndItsRunSetsTheDeviceAndIsRecorded() throws Exception {
        Activity list = openSceneList();
        click(root(list), R.id.btn_fun1);
        Activity add = follow(list);
        ((EditText) add.findViewById(R.id.name_edit)).setText("Evening");
        addDeviceItem(add, true, "Living room plug", "Power");
        addDeviceItem(add, false, "Hall lamp", "Light");
        click(root(add), R.id.btn_fun_text);
        AppHost.settle(1500);
        assertTrue(add.isFinishing());
        assertEquals(1, account.scenes.size());
        assertTrue(AppHost.visibleTexts(root(list)).contains("Evening"));

        // the device's status reaches the app as the cloud's status messages do
        List<String> posts = new ArrayList<>();
        BroadcastHandler app = new BroadcastHandler(msg -> posts.add(msg.what + " " + msg.obj));
        app.addSelf(app);
        click(root(list), list.getString(R.string.scene_run));
        AppHost.settle(1500);
        assertTrue(AppHost.visibleTexts(root(list)).contains(list.getString(R.string.scene_execute_success, "Evening")));
        assertEquals("1", cloud.getDevice(LAMP).status.get("1").getAsString());
        assertTrue(posts.toString(), posts.stream().anyMatch(post -> post.startsWith("10000 ") && post.contains(LAMP)));

        // the records tab of the list opened again shows the run and what it set
        list.onBackPressed();
        Activity again = reopen();
        click(root(again), again.getString(R.string.scene_records_title));
        // the pager slides to the tab as the screen draws its frames
        android.graphics.Canvas screen = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root(again).draw(screen);
        }
        List<String> texts = AppHost.visibleTexts(root(again));
        assertTrue(texts.contains("Evening"));
        assertTrue(texts.contains("Hall lamp"));
        assertTrue(texts.contains("Light " + again.getString(R.string.switch_on)));
    }

    @Test
    public void timingConditionKeepsTheChosenDaysAndTime() throws Exception {
        Activity list = openSceneList();
        click(root(list), R.id.btn_fun1);
        Activity add = follow(list);
        ((EditText) add.findViewById(R.id.name_edit)).setText("Wake up");
        click(root(add), R.id.condition_add_iv);
        Activity choose = follow(add);
        tapRow(root(choose), "At a set time");
        Activity timing = follow(choose);
        ((NumberPicker) timing.findViewById(R.id.hour_np)).setValue(7);
        ((NumberPicker) timing.findViewById(R.id.minute_np)).setValue(30);
        click(root(timing), R.id.time_tv4);
        View week = AppHost.shownDialog().getWindow().getDecorView();
        tapRow(week, "Monday");
        tapRow(week, "Wednesday");
        click(week, R.id.confirm);
        click(root(timing), R.id.btn_fun_text);
        assertTrue(AppHost.visibleTexts(root(add)).contains("07:30"));
        addDeviceItem(add, false, "Hall lamp", "Light");
        click(root(add), R.id.btn_fun_text);
        AppHost.settle(1500);

        JsonObject condition = account.scenes.get(0).getAsJsonObject().getAsJsonArray("sceneFroms").get(0).getAsJsonObject();
        assertEquals(1, condition.get("type").getAsInt());
        assertEquals((7 * 60 + 30) * 60, condition.get("time").getAsInt());
        // Sunday first: Monday and Wednesday
        assertEquals(0b0101000, condition.get("period").getAsInt());
        assertEquals(1, condition.get("timerType").getAsInt());
    }

    /** A scene of the user's as the cloud keeps it, on (1) or off: run by hand, the lamp switched on. */
    private void keep(String rid, String name, int status) {
        account.scenes.add(JsonParser.parseString("{\"rid\":\"" + rid + "\",\"name\":\"" + name
                + "\",\"type\":0,\"status\":" + status + ",\"conditionType\":0,\"sceneFroms\":[{\"type\":0,\"orderNo\":0}],"
                + "\"sceneTos\":[{\"type\":4,\"orderNo\":0,\"deviceId\":\"" + LAMP
                + "\",\"dvid\":1,\"value\":\"1\",\"deviceTypeId\":2}]}"));
    }

    private static View row(View root, String text) {
        View row = find(root, text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void switchedOffSceneDoesNotRunAndDeletedSceneLeavesTheList() throws Exception {
        keep("r1", "Morning", 1);
        keep("r2", "Night", 1);
        Activity list = openSceneList();

        row(root(list), "Morning").findViewById(R.id.item_scene_list_switch_iv).performClick();
        AppHost.settle(1000);
        assertEquals(0, account.scenes.get(0).getAsJsonObject().get("status").getAsInt());
        row(root(list), "Morning").findViewById(R.id.item_scene_list_execute_tv).performClick();
        AppHost.settle(1000);
        assertEquals(list.getString(R.string.smart_scene_execute_scene_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(0, account.sceneRecords.size());

        View night = row(root(list), "Night");
        AdapterView<?> scenes = (AdapterView<?>) night.getParent();
        int position = scenes.getPositionForView(night);
        scenes.getOnItemLongClickListener().onItemLongClick(scenes, night, position, position);
        AppHost.settle(500);
        tapRow(AppHost.shownDialog().getWindow().getDecorView(), "Delete");
        click(AppHost.shownDialog().getWindow().getDecorView(), R.id.confirm);
        AppHost.settle(1000);
        assertEquals(1, account.scenes.size());
        List<String> texts = AppHost.visibleTexts(root(list));
        assertTrue(texts.contains("Morning"));
        assertFalse(texts.contains("Night"));
    }

    @Test
    public void sceneWithoutActionOrNameIsRefused() throws Exception {
        Activity list = openSceneList();
        click(root(list), R.id.btn_fun1);
        Activity add = follow(list);
        ((EditText) add.findViewById(R.id.name_edit)).setText("Half done");
        click(root(add), R.id.condition_add_iv);
        tapRow(root(follow(add)), "Run by hand");
        View finish = add.findViewById(R.id.btn_fun_text);
        assertFalse(finish.isEnabled());

        addDeviceItem(add, false, "Hall lamp", "Light");
        assertTrue(finish.isEnabled());
        ((EditText) add.findViewById(R.id.name_edit)).setText("");
        // a disabled button takes no tap
        assertFalse(finish.isEnabled());
        assertEquals(0, account.scenes.size());
    }

    @Test
    public void sceneWhoseActionRunsAnotherSceneRunsBoth() throws Exception {
        keep("r1", "Morning", 1);
        Activity list = openSceneList();
        click(root(list), R.id.btn_fun1);
        Activity add = follow(list);
        ((EditText) add.findViewById(R.id.name_edit)).setText("Everything");
        click(root(add), R.id.condition_add_iv);
        tapRow(root(follow(add)), "Run by hand");
        click(root(add), R.id.action_add_iv);
        Activity choose = follow(add);
        tapRow(root(choose), "Run a scene");
        Activity scenes = follow(choose);
        tapRow(root(scenes), "Morning");
        assertTrue(AppHost.visibleTexts(root(add)).contains("Morning"));
        click(root(add), R.id.btn_fun_text);
        AppHost.settle(1500);

        row(root(list), "Everything").findViewById(R.id.item_scene_list_execute_tv).performClick();
        AppHost.settle(1500);
        assertEquals("1", cloud.getDevice(LAMP).status.get("1").getAsString());
        assertEquals(2, account.sceneRecords.size());
    }

    @Test
    public void editedSceneKeepsItsNewNameAndItsAction() throws Exception {
        keep("r1", "Morning", 0);
        Activity list = openSceneList();
        tapRow(root(list), "Morning");
        Activity look = follow(list);
        assertTrue(AppHost.visibleTexts(root(look)).contains("Hall lamp"));
        click(root(look), look.getString(R.string.edit));
        Activity edit = follow(look);
        ((EditText) edit.findViewById(R.id.name_edit)).setText("Morning light");
        click(root(edit), edit.getString(R.string.save));
        AppHost.settle(1500);

        assertTrue(edit.isFinishing());
        JsonObject scene = account.scenes.get(0).getAsJsonObject();
        assertEquals("Morning light", scene.get("name").getAsString());
        assertEquals(LAMP, scene.getAsJsonArray("sceneTos").get(0).getAsJsonObject().get("deviceId").getAsString());
        assertTrue(AppHost.visibleTexts(root(list)).contains("Morning light"));
    }

    @Test
    public void numberConditionTakesOnlyAValueInItsRange() throws Exception {
        JsonObject temperature = new JsonObject();
        temperature.addProperty("aid", 2);
        temperature.addProperty("name", "Temperature");
        temperature.addProperty("type", 1);
        temperature.addProperty("cond", 1);
        temperature.addProperty("min", 0);
        temperature.addProperty("max", 40);
        cloud.getDevice(PLUG).attrs.add(temperature);
        Activity list = openSceneList();
        click(root(list), R.id.btn_fun1);
        Activity add = follow(list);
        ((EditText) add.findViewById(R.id.name_edit)).setText("Too warm");
        click(root(add), R.id.condition_add_iv);
        Activity choose = follow(add);
        tapRow(root(choose), "Living room plug");
        Activity attributes = follow(choose);
        tapRow(root(attributes), "Temperature");
        Intent asked = shadowOf(attributes).getNextStartedActivity();
        Activity number = AppHost.launch(attributes.getApplication(), new Intent(asked));
        click(root(number), R.id.opt_tv1);
        ((EditText) number.findViewById(R.id.value_et)).setText("50");
        click(root(number), R.id.btn_fun_text);
        assertEquals(number.getString(R.string.smart_scene_number_hint, 0, 40), ShadowToast.getTextOfLatestToast());
        assertFalse(number.isFinishing());
        ((EditText) number.findViewById(R.id.value_et)).setText("30");
        click(root(number), R.id.btn_fun_text);
        assertTrue(number.isFinishing());
        // the system hands the number screen's result back to the screen that asked for it
        shadowOf(attributes).receiveResult(asked, shadowOf(number).getResultCode(), shadowOf(number).getResultIntent());
        click(root(attributes), R.id.btn_fun_text);
        assertTrue(AppHost.visibleTexts(root(add)).contains("Temperature > 30"));
        addDeviceItem(add, false, "Hall lamp", "Light");
        click(root(add), R.id.btn_fun_text);
        AppHost.settle(1500);

        JsonObject condition = account.scenes.get(0).getAsJsonObject().getAsJsonArray("sceneFroms").get(0).getAsJsonObject();
        assertEquals(2, condition.get("dvid").getAsInt());
        assertEquals("30", condition.get("value").getAsString());
        assertEquals(4, condition.get("optTypeId").getAsInt());
        assertEquals(1, condition.get("deviceTypeId").getAsInt());
    }
}
