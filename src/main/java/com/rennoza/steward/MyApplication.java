/*
 * Sets the app's storage layout and server environment through CloudWindowApp's init hooks.
 * initCacheDirs roots everything in the external files dir and writes nested
 * garrevan/cloudWindow/log paths into the shared Constant and AppContext fields. initLanguage
 * picks the production server environment and sets no language.
 */
package com.rennoza.steward;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.ImageStorageUtils;

import java.io.File;

public class MyApplication extends CloudWindowApp {

    @Override
    protected void initCacheDirs() {

        String sdcardPathDir = ImageStorageUtils.getExternalDir(this, "").getAbsolutePath();
        baseDir = sdcardPathDir;
        // <baseDir>/garrevan/cloudWindow/log
        Constant.cloudBaseDir = baseDir + File.separator + "garrevan";
        Constant.cloudBaseDirAlt = Constant.cloudBaseDir + File.separator + "cloudWindow";
        Constant.logDir = Constant.cloudBaseDirAlt + File.separator + "log";
        // AppContext gets the cloudWindow directory, not its log subdirectory.
        AppContext.cloudWindowPath = Constant.cloudBaseDirAlt;
    }

    @Override
    protected void initLanguage() {
        ServerConfig.switchEnvironment(ServerConfig.prodEnv);
    }

}
