package com.ixritec.ralvitra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.connection.ConnectionManager;
import com.ixritec.ralvitra.util.AppConfig2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** On a phone RalvitraServiceClient reaches CloudService in another process: its calls go through parcels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudServiceBinderTest {

    private final ServiceController<CloudService> service = Robolectric.buildService(CloudService.class).create();

    @After
    public void tearDown() throws InterruptedException {
        service.destroy();
        ConnectionManager.getInstance().join(5000);
        AppConfig2.currentUser = new User();
        AppConfig2.context = null;
    }

    /** The service's binder as another process sees it: no local interface, only transactions. */
    private static class RemoteBinder extends Binder {
        private final IBinder binder;

        RemoteBinder(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return binder.transact(code, data, reply, flags);
        }
    }

    @Test
    public void callsAndAnswersCrossTheBinder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // what RalvitraSDK.init does in the service's process, called there by the application's onCreate
        AppConfig2.context = app;
        IBinder binder = service.get().onBind(new Intent(app, CloudService.class));
        ICloudService remote = ICloudService.Stub.asInterface(new RemoteBinder(binder));
        assertNotSame(binder, remote);

        remote.saveLoginAddress("127.0.0.1:6800");
        assertEquals("127.0.0.1:6800", app.getSharedPreferences("ralvitra_sp_service_file", Context.MODE_PRIVATE)
                .getString("loginAddr", null));

        AppConfig2.currentUser.setLoginName("13800000000");
        AppConfig2.currentUser.setOpenId("uid-1");
        remote.savePassword("0123456789abcdef0123456789abcdef");
        User user = remote.getUser();
        assertEquals("13800000000", user.getLoginName());
        assertEquals("uid-1", user.getOpenId());
        assertEquals("0123456789abcdef0123456789abcdef", user.getPassword());

        assertEquals(0, remote.queryStatus("did-1"));
        assertFalse(remote.isLoggedIn());
    }
}
