/*
 * Declares an empty openShare, so calling it on this class does nothing.
 */
package com.rennoza.steward.view;

public class DeviceActivity extends com.garrevan.garrevan.view.DeviceActivity {

    protected void openShare() {
    }
}
