package com.rennoza.steward;

import android.content.Context;

/**
 * The host's part of the application's start, for Robolectric (which runs Test + the manifest's application
 * class in its place): bind services as Android does (Robolectric creates the bound service and hands its
 * binder to the connection), and let a test store what a phone keeps from an earlier run before
 * MyApplication starts (with @LazyApplication the test runs first, then asks for the application).
 * A phone never calls Application.onTerminate (only emulated processes do); Robolectric calls it after each
 * test, where the SDK's destroy would end the service's process, here the JVM: the host leaves it out.
 */
public class TestMyApplication extends MyApplication {

    /** Run with the application's context before MyApplication.onCreate, then cleared. */
    public interface BeforeStart {
        void run(Context context) throws Exception;
    }

    static BeforeStart beforeStart;

    @Override
    public void onCreate() {
        System.setProperty("robolectric.bindRealServices", "true");
        if (beforeStart != null) {
            try {
                beforeStart.run(this);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                beforeStart = null;
            }
        }
        super.onCreate();
    }

    @Override
    public void onTerminate() {
    }
}
