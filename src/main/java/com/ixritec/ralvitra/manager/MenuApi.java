/*
 * Stateless facade: every method passes its arguments unchanged to the shared MenuManager
 * singleton and returns its result.
 */
package com.ixritec.ralvitra.manager;

import com.ixritec.ralvitra.bean.DeviceGuide;
import com.ixritec.ralvitra.http.core.ICallback;

import org.json.JSONObject;

public class MenuApi {


    /**
     * Always passes true as MenuManager.getMenu's second argument, so callers can't choose
     * otherwise.
     */
    public DeviceGuide getMenu(String menuId) {
        return MenuManager.getInstance().getMenu(menuId, true);
    }

    //用于校验，服务器返回的最新的版本的MD值的校验
    public void requestMenu(String url, String menuId, String md5, final ICallback callback) {
        MenuManager.getInstance().updateMenu(url, menuId, md5, callback);
    }

    //由应用下载菜谱的压缩包，下载后解压
    public void downloadMenu(String url, final ICallback callback) {
        MenuManager.getInstance().downloadMenu(url, callback);
    }

    public void submitMenu(String menuId, String did) {
        MenuManager.getInstance().sendMenu(menuId, did);
    }

    /**
     * submitMenu forwards to MenuManager.sendMenu, while this sendMenu forwards to executeMenu.
     */
    public void sendMenu(String did, String type, String menuId, String opt) {
        MenuManager.getInstance().executeMenu(did, type, menuId, opt);
    }

    public String getMenuJson(DeviceGuide menu, JSONObject json) {
        return MenuManager.getInstance().getStep(menu, json);
    }


    /**
     * Takes an int id, unlike the String ids elsewhere, and returns isOnlineMenu's result
     * directly.
     */
    public boolean isMenuEnabled(int menuId) {
        return MenuManager.getInstance().isOnlineMenu(menuId);
    }
}
