/*
 * Alarm action that, when run with a DvidInfo, turns its localized text and the item's level into
 * a message broadcast under code 9002.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.domain.Msg;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.DvidInfo;

public class AlarmAction extends BaseAction {

    public String getAdvise() {
        return advise;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public boolean isRead() {
        return isRead;
    }

    private String text;
    private String advise;
    private String level;


    private boolean isRead;
    private String deviceId;

    @Override
    public boolean perform(XmlContainer container, Context context, Object... args) {
        return true;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean perform(DvidInfo dvidInfo) {
        // Keeps the level as its decimal string for getLevel, so level 2 becomes "2".
        level = String.valueOf(dvidInfo.getLevel());
        Msg msg = new Msg();

        // The message's device id comes from the container's page info, not from this action's
        // deviceId field.
        msg.setDeviceId(dvidInfo.getXmlContainer().getPageInfo().getDeviceId());

        msg.setContent(I18nResources.getLocalizedString(dvidInfo.getXmlContainer().getPageInfo(),text));

        msg.setLevel(dvidInfo.getLevel());

        BroadcastHandler.sendMsg(9002, msg);

        return true;
    }
}
