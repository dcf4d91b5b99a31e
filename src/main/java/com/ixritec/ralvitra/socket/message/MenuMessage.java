/*
 * Builds the JSON command text sent to one device for recipe (menu) actions and rewrites that
 * device's recipe status pushes into one flat form. Callers set the target in the constructor and
 * set actsType, menuId or step before calling getJson, which picks a message shape from actsType
 * or the inherited cmd. Old devices reached on the LAN get the older "acts" shape; other devices
 * get the newer per-command names. handle reshapes old-style responses first, so the cmd check
 * after it sees the same fields for both protocols.
 */
package com.ixritec.ralvitra.socket.message;

import com.ixritec.ralvitra.bean.DeviceGuide;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.manager.MenuManager;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>
 * Title: MenuMessage
 * </p>
 * <p>
 * Description:菜谱指令消息
 * </p>
 */
public class MenuMessage extends CommandMessage
{
    /**
     * 本类的TAG标志
     */
    private static final String TAG = MenuMessage.class.getSimpleName();
    
    /**
     * Matched against "start", "stop", "pause" and "send" in getJson, as an alternative to the
     * matching cmd value.
     */
    private String actsType;
    
    /**
     * Id of the recipe looked up in MenuManager when a menu is sent.
     */
    private String menuId;
    
    /**
     * Sent as realStep for an "actsStep" command.
     */
    private String step;
    
    /**
     * to serves both as the device id for the lookup in getJson and as the "to" field of every
     * message built there.
     */
    public MenuMessage(String to)
    {
        this.to = to;
    }
    
    @Override
    public String getJson()
    {
        // An unknown device gives an empty string, the same result as every branch below that
        // cannot build a message.
        Device device = DeviceManager2.getInstance().getDevice(to);
        if (device == null)
        {
            return "";
        }
        // Branches are tried in order start, stop, pause, step, send, and the first match wins.
        // For example, actsType "stop" with cmd "actsStart" builds a start message.
        if ("start".equals(actsType) || "actsStart".equals(cmd))
        {
            // An old device on the LAN gets cmd "acts" plus an actsType field; any other device
            // gets cmd "actsStart". The stop and pause branches follow the same pattern.
            if (device.isOld() && device.isLanOnline())
            {
                return RalvitraUtils.buildJsonObject(new String[] { "to", "cmd", "actsType", "mid" }, new Object[] {
                        to, "acts", "start", mid });
            }
            else
            {
                return RalvitraUtils.buildJsonObject(new String[] { "to", "cmd", "mid" }, new Object[] { to,
                        "actsStart", mid });
            }
        }
        else if ("stop".equals(actsType) || "actsStop".equals(cmd))
        {
            if (device.isOld() && device.isLanOnline())
            {
                return RalvitraUtils.buildJsonObject(new String[] { "to", "cmd", "actsType", "mid" }, new Object[] {
                        to, "acts", "stop", mid });
            }
            else
            {
                return RalvitraUtils.buildJsonObject(new String[] { "to", "cmd", "mid" }, new Object[] { to,
                        "actsStop", mid });
            }
        }
        else if ("pause".equals(actsType) || "actsPause".equals(cmd))
        {
            if (device.isOld() && device.isLanOnline())
            {
                return RalvitraUtils.buildJsonObject(new String[] { "to", "cmd", "actsType", "mid" }, new Object[] {
                        to, "acts", "pause", mid });
            }
            else
            {
                return RalvitraUtils.buildJsonObject(new String[] { "to", "cmd", "mid" }, new Object[] { to,
                        "actsPause", mid });
            }
        }
        else if ("actsStep".equals(cmd))
        {
            // A missing step is logged and replaced by an empty string, so the message is still
            // built with realStep "".
            if (step == null)
            {
                step = "";
                Logger.error(TAG, "\u83dc\u8c31\u4e0b\u4e00\u6b65\u6307\u4ee4\u51fa\u9519\uff0c\u65e0\u6b65\u9aa4\u3002");
            }
            return RalvitraUtils.buildJsonObject(new String[] { "to", "cmd", "realStep", "mid" }, new Object[] { to,
                    "actsStep", step, mid });
        }
        else if ("send".equals(actsType) || "actsOpt".equals(cmd))
        {
            // A null menu gives an empty string.
            DeviceGuide menu = MenuManager.getInstance().getMenu(menuId, true);
            if (menu != null)
            {
                String json = menu.getJson();
                if (json != null)
                {
                    try
                    {
                        JSONObject jsonMenu = new JSONObject(json);
                        jsonMenu.put("to", to);
                        jsonMenu.put("mid", mid);
                        if (jsonMenu.has("name"))
                        {
                            jsonMenu.remove("name");
                        }
                        JSONArray steps = jsonMenu.optJSONArray("steps");
                        JSONArray newSteps = new JSONArray();
                        JSONObject step;
                        // If the menu has no steps array, the loop is skipped and "steps" becomes
                        // an empty array.
                        for (int i = 0; steps != null && i < steps.length(); i++)
                        {
                            step = steps.getJSONObject(i);
                            // The default of -1 keeps steps that lack needDevice; only needDevice
                            // 0 is dropped. For example, a step with needDevice 1 is kept after
                            // notice, pic, intro and needDevice are removed.
                            if (step.optInt("needDevice", -1) != 0)
                            {
                                if (step.has("notice"))
                                {
                                    step.remove("notice");
                                }
                                if (step.has("pic"))
                                {
                                    step.remove("pic");
                                }
                                if (step.has("intro"))
                                {
                                    step.remove("intro");
                                }
                                if (step.has("needDevice"))
                                {
                                    step.remove("needDevice");
                                }
                                newSteps.put(step);
                            }
                        }
                        jsonMenu.put("steps", newSteps);
                        return jsonMenu.toString();
                    }
                    catch (JSONException e)
                    {
                        // After a parse failure, control falls through to the final empty-string
                        // return.
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Reached when the menu exists but its JSON text is null.
                    Logger.error(TAG, "menu[" + menuId + "] not found, send failed");
                    return "";
                }
            }
            else
            {
                return "";
            }
        }
        // Reached when no branch matched, for example when both cmd and actsType are null.
        return "";
    }
    
    @Override
    public boolean handle(JSONObject resp) throws JSONException
    {
        // An old push nests its fields under "acts". They are moved to the top level: actsid
        // becomes did, leftTime becomes left, and step is copied to both step and realStep.
        // optString puts "" for any missing key.
        if (resp.has("acts"))// 旧协议菜谱状态推送处理
        {
            JSONObject acts = resp.getJSONObject("acts");
            resp.remove("actsType");// 旧协议适配
            resp.remove("acts");// 旧协议适配
            resp.put("cmd", "actsPost");// 旧协议适配
            resp.put("did", acts.optString("actsid"));// 旧协议适配
            resp.put("status", acts.optString("status"));
            resp.put("step", acts.optString("step"));
            resp.put("realStep", acts.optString("step"));
            resp.put("left", acts.optString("leftTime"));
        }
        
        // This overwrites the inherited cmd, so a later getJson on the same object branches on the
        // response's command.
        cmd = resp.optString("cmd");
        if ("actsPost".equals(cmd))
        {
            from = resp.optString("from");
            DeviceManager2.getInstance().getDevice(from);
        }
        // Returns true in every case that does not throw.
        return true;
    }
    
    public void setActsType(String actsType)
    {
        this.actsType = actsType;
    }
    
    public void setMenuId(String menuId)
    {
        this.menuId = menuId;
    }
    
    public void setStep(String step)
    {
        this.step = step;
    }
}
