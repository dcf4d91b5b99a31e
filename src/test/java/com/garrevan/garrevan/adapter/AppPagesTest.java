package com.garrevan.garrevan.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pages open by name: the manifest maps each name to its activity, the steward subclass where there is one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppPagesTest {

    private static String activityOf(String page) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ResolveInfo info = pm.resolveActivity(AppPages.createIntent(page), 0);
        return info == null ? null : info.activityInfo.name;
    }

    @Test
    public void pageOpensTheStewardSubclassWhereThereIsOne() {
        assertEquals("com.rennoza.steward.view.RegisterActivity", activityOf("app_register"));
        assertEquals("com.rennoza.steward.view.WebViewActivity", activityOf("app_web"));
        assertEquals("com.rennoza.steward.view.DeviceActivity", activityOf("app_xml_device"));
    }

    @Test
    public void pageWithoutStewardSubclassOpensTheAppModulesActivity() {
        assertEquals("com.garrevan.garrevan.view.MainActivity", activityOf("app_main"));
        assertEquals("com.garrevan.garrevan.view.LoginActivity", activityOf("app_login"));
        assertEquals("com.garrevan.garrevan.view.scene.SmartSceneListActivity", activityOf("app_smart_scene_list_new"));
    }

    @Test
    public void unknownPageOpensNothing() {
        assertNull(activityOf("app_no_such_page"));
    }
}
