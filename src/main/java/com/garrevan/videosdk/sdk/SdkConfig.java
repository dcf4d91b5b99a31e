package com.garrevan.videosdk.sdk;

/**
 * @ClassName SdkConfig
 */
public class SdkConfig {
    private String host;
    private int port;
    private String deviceId;
    private String streamUrl;
    private int channel;
    private String userName;
    private String password;
    private boolean connected = false;
    private String token;

    public void setPort(int i) {
        this.port = i;
    }

    public void setChannel(int i) {
        this.channel = i;
    }

    public String getStreamUrl() {
        return this.streamUrl;
    }

    public void setHost(String str) {
        this.host = str;
    }

    public String getHost() {
        return this.host;
    }

    public int getChannel() {
        return this.channel;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getToken() {
        return this.token;
    }

    public void setStreamUrl(String str) {
        this.streamUrl = str;
    }

    public int getPort() {
        return this.port;
    }

    public void setUserName(String str) {
        this.userName = str;
    }

    public void setPassword(String str) {
        this.password = str;
    }

    public void setDeviceId(String str) {
        this.deviceId = str;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setConnected(boolean z) {
        this.connected = z;
    }
}
