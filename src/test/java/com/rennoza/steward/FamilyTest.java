package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static com.rennoza.steward.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.view.AddFamilyActivity;
import com.garrevan.garrevan.view.FamilyActivity;
import com.garrevan.garrevan.view.FamilyDetailActivity;
import com.garrevan.garrevan.view.FamilyShareDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;
import stub.cloud.FamilyRoutes;

/** A user asks another into the family from the Me tab, the other confirms, a device is shared with them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FamilyTest {

    private static final String ME = "13800000001";
    private static final String MEMBER = "13800000002";

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(ME, AppHost.md5("secret12"));
        cloud.addUser(MEMBER, AppHost.md5("secret34"));
        cloud.addDevice(ME, "0000000000000001", "Living room plug", "plug1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        AppHost.forgetSession();
        cloud.stop();
    }

    private static Activity myFamily(Activity main) {
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.indicator_me);
        click(main.getWindow().getDecorView(), main.getString(com.garrevan.baseapp.R.string.my_family));
        return follow(main);
    }

    /** Adds the account from the add screen that My family's add button opens. */
    private static Activity addMember(Activity family, String account) {
        click(family.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_fun1);
        Activity add = follow(family);
        assertTrue(add instanceof AddFamilyActivity);
        ((EditText) add.findViewById(com.garrevan.baseapp.R.id.account_edit)).setText(account);
        click(add.getWindow().getDecorView(), com.garrevan.baseapp.R.id.add_btn);
        AppHost.settle(1500);
        return add;
    }

    /** Taps the list row that shows this text. */
    private static void tapRow(View root, String text) {
        View row = find(root, text);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        AppHost.settle(500);
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Long press on the member's row: the member's menu, Delete, then OK. */
    private static void removeMember(Activity family, String account) {
        View row = find(family.getWindow().getDecorView(), account);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        AppHost.settle(500);
        ListView menu = list(AppHost.shownDialog().getWindow().getDecorView());
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        AppHost.settle(500);
        click(AppHost.shownDialog().getWindow().getDecorView(), family.getString(com.garrevan.baseapp.R.string.confirm));
        AppHost.settle(1500);
    }

    @Test
    public void addedMemberConfirmsAndSharedDeviceShowsUnderTheirDetail() throws Exception {
        Activity main = AppHost.signedIn(cloud, ME, "secret12");
        Activity family = myFamily(main);
        assertTrue(family instanceof FamilyActivity);

        Activity add = addMember(family, MEMBER);
        assertTrue(add.isFinishing());
        assertEquals(add.getString(com.garrevan.baseapp.R.string.tip_family_requested), ShadowToast.getTextOfLatestToast());
        // the request waits for the member
        assertTrue(visibleTexts(family.getWindow().getDecorView()).contains(MEMBER));
        assertTrue(visibleTexts(family.getWindow().getDecorView())
                .contains(family.getString(com.garrevan.baseapp.R.string.family_msg_send)));

        // the member confirms on their phone; My family opened again shows them as family
        FamilyRoutes.confirm(cloud, MEMBER, ME);
        family.finish();
        family = myFamily(main);
        tapRow(family.getWindow().getDecorView(), MEMBER);
        Activity detail = follow(family);
        assertTrue(detail instanceof FamilyDetailActivity);
        assertTrue(visibleTexts(detail.getWindow().getDecorView()).contains(MEMBER));

        click(detail.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_share);
        Activity share = follow(detail);
        assertTrue(share instanceof FamilyShareDeviceActivity);
        ListView devices = share.findViewById(com.garrevan.baseapp.R.id.category_list);
        assertEquals(1, devices.getCount());
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        AppHost.settle(1500);

        assertTrue(share.isFinishing());
        assertTrue(visibleTexts(detail.getWindow().getDecorView()).contains("Living room plug"));
        assertEquals(1, cloud.devicesOf(cloud.findAccount(MEMBER)).size());
    }

    @Test
    public void requestOfAnotherUserIsConfirmed() throws Exception {
        FamilyRoutes.ask(cloud, MEMBER, ME, "Son");
        Activity main = AppHost.signedIn(cloud, ME, "secret12");
        Activity family = myFamily(main);
        click(family.getWindow().getDecorView(), family.getString(com.garrevan.baseapp.R.string.btn_family_confirm));
        AppHost.settle(1500);

        assertFalse(visibleTexts(family.getWindow().getDecorView())
                .contains(family.getString(com.garrevan.baseapp.R.string.btn_family_confirm)));
        // a confirmed member opens their detail
        tapRow(family.getWindow().getDecorView(), MEMBER);
        assertTrue(follow(family) instanceof FamilyDetailActivity);
    }

    @Test
    public void removedMemberLosesTheSharedDevice() throws Exception {
        FamilyRoutes.ask(cloud, MEMBER, ME, "Son");
        FamilyRoutes.confirm(cloud, ME, MEMBER);
        Activity main = AppHost.signedIn(cloud, ME, "secret12");
        Activity family = myFamily(main);
        tapRow(family.getWindow().getDecorView(), MEMBER);
        Activity detail = follow(family);
        click(detail.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_share);
        Activity share = follow(detail);
        ListView devices = share.findViewById(com.garrevan.baseapp.R.id.category_list);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        AppHost.settle(1500);
        detail.finish();

        removeMember(family, MEMBER);

        assertFalse(visibleTexts(family.getWindow().getDecorView()).contains(MEMBER));
        assertEquals(0, cloud.devicesOf(cloud.findAccount(MEMBER)).size());
    }

    @Test
    public void membersRemovedOneAfterTheOtherEachLeave() throws Exception {
        String other = "13800000003";
        cloud.addUser(other, AppHost.md5("secret56"));
        for (String member : new String[] {MEMBER, other}) {
            FamilyRoutes.ask(cloud, member, ME, "Son");
            FamilyRoutes.confirm(cloud, ME, member);
        }
        Activity family = myFamily(AppHost.signedIn(cloud, ME, "secret12"));
        // the first row goes, then the row that was below it
        removeMember(family, MEMBER);
        removeMember(family, other);

        assertFalse(visibleTexts(family.getWindow().getDecorView()).contains(MEMBER));
        assertFalse(visibleTexts(family.getWindow().getDecorView()).contains(other));
    }

    @Test
    public void memberAskedWhileSharingADeviceGetsTheDevice() throws Exception {
        Activity main = AppHost.signedIn(cloud, ME, "secret12");
        // what the account share of a device hands on for the user it found
        Intent intent = AppPages.createIntent("app_me_add_family2");
        intent.putExtra("fuid", cloud.findAccount(MEMBER).uid);
        intent.putExtra("nickName", MEMBER);
        intent.putExtra("avatar", "");
        intent.putExtra("type", 2);
        intent.putExtra("deviceName", "Living room plug");
        intent.putExtra("did", "0000000000000001");
        Activity add = AppHost.launch(main.getApplication(), intent);
        assertTrue(visibleTexts(add.getWindow().getDecorView()).contains(MEMBER));
        click(add.getWindow().getDecorView(), com.garrevan.baseapp.R.id.add_btn);
        AppHost.settle(1500);

        assertTrue(add.isFinishing());
        assertEquals(1, cloud.devicesOf(cloud.findAccount(MEMBER)).size());
    }

    @Test
    public void unknownAccountIsNotAdded() throws Exception {
        Activity main = AppHost.signedIn(cloud, ME, "secret12");
        Activity add = addMember(myFamily(main), "13800000009");

        assertFalse(add.isFinishing());
        assertEquals(add.getString(com.garrevan.baseapp.R.string.can_not_find_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterARefusedAccountTheAccountTypedNextIsAsked() throws Exception {
        String other = "13800000003";
        cloud.addUser(other, AppHost.md5("secret56"));
        FamilyRoutes.ask(cloud, ME, MEMBER, "Son");
        // already asked: the cloud refuses, the screen stays
        Activity add = addMember(myFamily(AppHost.signedIn(cloud, ME, "secret12")), MEMBER);
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(com.garrevan.baseapp.R.id.account_edit)).setText(other);
        click(add.getWindow().getDecorView(), com.garrevan.baseapp.R.id.add_btn);
        AppHost.settle(1500);
        assertTrue(add.isFinishing());
        assertEquals(add.getString(com.garrevan.baseapp.R.string.tip_family_requested), ShadowToast.getTextOfLatestToast());
    }
}
