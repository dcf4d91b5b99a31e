package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.garrevan.view.RegConfirmActivity;
import com.google.gson.JsonObject;
import com.rennoza.steward.view.RegFinishActivity;
import com.rennoza.steward.view.RegUserInfoDetailActivity;
import com.rennoza.steward.view.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

/** A new user registers from the sign-in screen: phone, the code the cloud sent, the details, name and password. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RegisterTest {

    private static final String PHONE = "13900000002";
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        AppHost.forgetSession();
        cloud = new CloudServer();
        cloud.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        cloud.stop();
    }

    /** From the app's start to the register screen, through the home tab's sign-in screen. */
    private Activity openRegister() throws Exception {
        Activity main = AppHost.startToMain(cloud);
        click(main.getWindow().getDecorView(), main.getString(R.string.me_login));
        Activity login = follow(main);
        click(login.getWindow().getDecorView(), com.garrevan.baseapp.R.id.register_btn);
        Activity register = follow(login);
        assertTrue(register instanceof RegisterActivity);
        return register;
    }

    /** The phone typed, the terms agreed, the number confirmed: the code screen opens. */
    private Activity sendCode(Activity register) {
        ((EditText) register.findViewById(R.id.reg_phone_edit)).setText(PHONE);
        click(register.getWindow().getDecorView(), R.id.img_protocol_sel);
        assertTrue(register.findViewById(R.id.done_btn).isEnabled());
        click(register.getWindow().getDecorView(), R.id.done_btn);
        click(AppHost.shownDialog().getWindow().getDecorView(), register.getString(R.string.confirm));
        AppHost.settle(2000);
        Activity confirm = follow(register);
        assertTrue(confirm instanceof RegConfirmActivity);
        return confirm;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void newUserRegistersAndIsSignedInWithTheNewPassword() throws Exception {
        Activity confirm = sendCode(openRegister());
        type(confirm, R.id.reg_confirm_edit, cloud.sentCodes.get(PHONE));
        click(confirm.getWindow().getDecorView(), R.id.done);
        Activity details = follow(confirm);
        assertTrue(details instanceof RegUserInfoDetailActivity);

        // the area from the region pickers, as loaded from the cloud: + to the second province, then its second city
        click(details.getWindow().getDecorView(), R.id.tv_area);
        AppHost.settle(2000);
        Dialog picker = AppHost.shownDialog();
        int increment = Resources.getSystem().getIdentifier("increment", "id", "android");
        click(picker.findViewById(R.id.numberPicker), increment);
        AppHost.settle(1000);
        click(picker.findViewById(R.id.numberPicker2), increment);
        AppHost.settle(1000);
        click(picker.getWindow().getDecorView(), R.id.confirm);
        AppHost.settle(1000);
        assertEquals("Zhejiang-Ningbo-Haishu", ((TextView) details.findViewById(R.id.tv_area)).getText().toString());
        type(details, R.id.edit_community, "Garden Court");
        type(details, R.id.edit_user_name, "Alice Chen");
        type(details, R.id.edit_user_contact, "13900000003");
        type(details, R.id.edit_order_form, "JD-1001");
        assertTrue(details.findViewById(R.id.submit).isEnabled());
        click(details.getWindow().getDecorView(), R.id.submit);
        Activity finish = follow(details);
        assertTrue(finish instanceof RegFinishActivity);

        type(finish, R.id.set_name_edit, "Alice");
        type(finish, R.id.set_pwd_edit, "newpass1");
        click(finish.getWindow().getDecorView(), R.id.reg_finish_btn);
        AppHost.settle(3000);

        assertTrue(finish.isFinishing());
        assertEquals(AppHost.md5("newpass1"), cloud.getAccount(PHONE).password);
        assertEquals("Alice", cloud.getAccount(PHONE).nickname);
        assertEquals("signed in with the new password", 1, cloud.connectionsOf(PHONE));
        JsonObject held = cloud.getAccount(PHONE).regDetails;
        assertEquals("2/202/20201 Alice Chen 13900000003 JD-1001", held.get("provinceId").getAsInt() + "/"
                + held.get("cityId").getAsInt() + "/" + held.get("districtId").getAsInt() + " "
                + held.get("realName").getAsString() + " " + held.get("telephone").getAsString() + " "
                + held.get("orderNo").getAsString());
    }

    @Test
    public void emptyPhoneAndWrongCodeAreRefused() throws Exception {
        Activity register = openRegister();
        click(register.getWindow().getDecorView(), R.id.done_btn);
        assertEquals(register.getString(R.string.tip_input_phone), ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppHost.shownDialog());

        Activity confirm = sendCode(register);
        String sent = cloud.sentCodes.get(PHONE);
        type(confirm, R.id.reg_confirm_edit, sent.equals("000000") ? "111111" : "000000");
        click(confirm.getWindow().getDecorView(), R.id.done);
        AppHost.settle(1000);

        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isFinishing());
        assertEquals(null, follow(confirm));
    }
}
