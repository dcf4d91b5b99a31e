/*
 * Lazily builds one RequestManager on the first getRequestManager call and returns that same
 * stored instance on later calls.
 */
package com.ixritec.scene;

import com.ixritec.scene.manager.RequestManager;

public class SceneSDK {
    private static RequestManager mRequestManager = null;

    public static RequestManager getRequestManager() {
        if (null == mRequestManager) {
            mRequestManager = new RequestManager();
        }
        return mRequestManager;
    }
}
