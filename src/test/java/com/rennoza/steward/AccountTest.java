package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.util.AppContext;
import com.garrevan.garrevan.view.FindPwdActivity;
import com.garrevan.garrevan.view.LoginActivity;
import com.garrevan.garrevan.view.ModifyPwdActivity;
import com.garrevan.garrevan.view.MyAccountActivity;
import com.garrevan.garrevan.view.NickActivity;
import com.garrevan.garrevan.view.RegConfirmActivity;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.ralvitra.bean.export.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.cloud.CloudServer;

/** The account of a user of the cloud: the password found or changed, the nickname, log out, the next start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountTest {

    private static final String PHONE = "13800000001";
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        AppHost.forgetSession();
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(PHONE, AppHost.md5("secret12"));
        cloud.addDevice(PHONE, "0000000000000001", "Living room plug", "plug1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        cloud.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** On a sign-in screen whose name and agreement are filled: the password typed, sign-in tapped. */
    private static boolean signInWith(Activity login, String password) {
        type(login, R.id.login_pwd_edit, password);
        click(login.getWindow().getDecorView(), R.id.login_btn);
        AppHost.settle(3000);
        return login.isFinishing();
    }

    /** A signed-in user's my account screen, from the me tab. */
    private Activity openMyAccount(Activity main) {
        click(main.getWindow().getDecorView(), R.id.indicator_me);
        click(main.getWindow().getDecorView(), R.id.me_login_txt);
        Activity account = follow(main);
        assertTrue(account instanceof MyAccountActivity);
        return account;
    }

    /** My account's log out, confirmed: the screen closes and the main screen has no user. */
    private void logOut(Activity account) {
        click(account.getWindow().getDecorView(), R.id.logout_btn);
        click(AppHost.shownDialog().getWindow().getDecorView(), R.id.confirm);
        AppHost.settle(2000);
        assertTrue(account.isFinishing());
    }

    @Test
    public void foundPasswordSignsInAndTheOldOneIsRefused() throws Exception {
        Activity main = AppHost.startToMain(cloud);
        click(main.getWindow().getDecorView(), main.getString(R.string.me_login));
        Activity login = follow(main);
        click(login.getWindow().getDecorView(), R.id.find_pwd_txt);
        Activity register = follow(login);
        type(register, R.id.reg_phone_edit, PHONE);
        click(register.getWindow().getDecorView(), R.id.done_btn);
        click(AppHost.shownDialog().getWindow().getDecorView(), register.getString(R.string.confirm));
        AppHost.settle(2000);
        Activity confirm = follow(register);
        assertTrue(confirm instanceof RegConfirmActivity);
        type(confirm, R.id.reg_confirm_edit, cloud.sentCodes.get(PHONE));
        click(confirm.getWindow().getDecorView(), R.id.done);
        Activity findPwd = follow(confirm);
        assertTrue(findPwd instanceof FindPwdActivity);

        type(findPwd, R.id.pwd_edit, "found123");
        type(findPwd, R.id.re_pwd_edit, "found123");
        click(findPwd.getWindow().getDecorView(), R.id.done);
        AppHost.settle(2000);
        Activity signIn = follow(findPwd);
        assertTrue(signIn instanceof LoginActivity);

        type(signIn, R.id.login_name_edit, PHONE);
        click(signIn.getWindow().getDecorView(), R.id.has_read_protocol_layout);
        assertFalse("old password refused", signInWith(signIn, "secret12"));
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue("found password signs in", signInWith(signIn, "found123"));
        assertEquals(1, cloud.connectionsOf(PHONE));
    }

    @Test
    public void changedPasswordSignsInAndTheOldOneIsRefused() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12");
        Activity account = openMyAccount(main);
        click(account.getWindow().getDecorView(), R.id.account_pwd_layout);
        Activity modify = follow(account);
        assertTrue(modify instanceof ModifyPwdActivity);
        type(modify, R.id.old_pwd_edit, "secret12");
        type(modify, R.id.pwd_edit, "changed9");
        type(modify, R.id.re_pwd_edit, "changed9");
        click(modify.getWindow().getDecorView(), R.id.done);
        AppHost.settle(2000);
        assertTrue(modify.isFinishing());
        assertEquals(AppHost.md5("changed9"), cloud.getAccount(PHONE).password);

        logOut(account);
        click(main.getWindow().getDecorView(), R.id.indicator_home);
        click(main.getWindow().getDecorView(), main.getString(R.string.me_login));
        Activity login = follow(main);
        type(login, R.id.login_name_edit, PHONE);
        click(login.getWindow().getDecorView(), R.id.has_read_protocol_layout);
        assertFalse("old password refused", signInWith(login, "secret12"));
        assertTrue("changed password signs in", signInWith(login, "changed9"));
    }

    @Test
    public void changedNicknameShowsOnMyAccount() throws Exception {
        Activity account = openMyAccount(AppHost.signedIn(cloud, PHONE, "secret12"));
        click(account.getWindow().getDecorView(), R.id.account_nick_layout);
        Activity nick = follow(account);
        assertTrue(nick instanceof NickActivity);
        type(nick, R.id.nick_edit, "Grandpa Li");
        click(nick.getWindow().getDecorView(), R.id.nick_finish_btn);
        AppHost.settle(2000);

        assertTrue(nick.isFinishing());
        assertEquals("Grandpa Li", cloud.getAccount(PHONE).nickname);
        AppHost.resume(account);
        assertEquals("Grandpa Li", ((TextView) account.findViewById(R.id.account_nick_txt)).getText().toString());
    }

    @Test
    public void avatarFromTheAlbumIsUploaded() throws Exception {
        Activity account = openMyAccount(AppHost.signedIn(cloud, PHONE, "secret12"));
        click(account.getWindow().getDecorView(), R.id.account_icon_layout);
        android.widget.ListView sources = AppHost.shownDialog().findViewById(R.id.dialog_listview);
        assertTrue(sources.getItemAtPosition(1).toString().contains(account.getResources().getStringArray(R.array.photo_from)[1]));
        sources.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // the album hands back a photo, the cropper its 150x150 crop
        File photo = new File(account.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        shadowOf(account).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppHost.settle(2000);

        assertTrue(cloud.getAccount(PHONE).avatar != null && cloud.getAccount(PHONE).avatar.length() > 0);
    }

    @Test
    public void logOutLeavesNoUser() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12");
        assertEquals("the sign-in kept for the next start", AppHost.md5("secret12"), keptPassword(main));
        logOut(openMyAccount(main));

        assertNull("session ended at the cloud", cloud.getAccount(PHONE).apiKey);
        assertEquals(0, cloud.connectionsOf(PHONE));
        click(main.getWindow().getDecorView(), R.id.indicator_home);
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains(main.getString(R.string.me_login)));
        assertFalse(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Living room plug"));
        assertEquals("nothing kept to sign in with at the next start", "", keptPassword(main));
    }

    @Test
    public void deletedAccountIsSignedOut() throws Exception {
        Activity account = openMyAccount(AppHost.signedIn(cloud, PHONE, "secret12"));
        click(account.getWindow().getDecorView(), R.id.logoff_btn);
        click(AppHost.shownDialog().getWindow().getDecorView(), R.id.confirm);
        AppHost.settle(2000);

        assertNull("deleted at the cloud", cloud.getAccount(PHONE));
        assertEquals(account.getString(R.string.me_logoff_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(account.isFinishing());
    }

    /** The password of the user that the next start reads: the app's settings name it, its store holds it. */
    private static String keptPassword(Context context) {
        String uid = context.getSharedPreferences("cloudwindow", Context.MODE_PRIVATE).getString("userId", null);
        com.garrevan.base.domain.User kept = new com.garrevan.base.domain.User();
        DBUtil.getInstance().loadUser(kept, DBUtil.KeyType.UID, uid);
        return kept.getPassword();
    }

    @Test
    public void keptUserIsSignedInAgainAtTheNextStart() throws Exception {
        // an earlier run agreed to the protocol and signed in: the app kept the user the login gave
        TestMyApplication.BeforeStart earlierRun = context -> {
            context.getSharedPreferences("cloudwindow", Context.MODE_PRIVATE).edit()
                    .putBoolean("read_and_agree_protocol", true).putBoolean("firstUse", false).commit();
            AppContext.context = context;
            CacheManager.init();
            User login = new User(PHONE, AppHost.md5("secret12"));
            login.setOpenId(cloud.getAccount(PHONE).uid);
            UserSession.login(login);
            // a new process keeps nothing of it in memory
            com.ixritec.ralvitra.util.AppConfig2.currentUser = new User();
            AppHost.forgetSession();
            // and the SDK's login kept its own (its service reads them; here it runs in the app's process)
            context.getSharedPreferences("ralvitra_sp_service_file", Context.MODE_PRIVATE).edit()
                    .putString("username", PHONE).putString("userId", login.getOpenId())
                    .putString("userPassword", login.getPassword()).putInt("userType", 1).commit();
        };
        Activity main = follow(AppHost.launchApp(AppHost.startApplication(cloud, earlierRun)));
        assertTrue(main instanceof com.garrevan.garrevan.view.MainActivity);
        AppHost.settle(3000);

        assertEquals(1, cloud.connectionsOf(PHONE));
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Living room plug"));
    }
}
