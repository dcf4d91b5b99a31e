/*
 * Mutable settings bag that SDKUtil.initSDK takes, holding host and stream details, login
 * credentials, a token, and the session, server and identity values for a camera connection.
 * Fields are stored and returned exactly as given, since no setter validates or normalizes its
 * value.
 */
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
    /**
     * Starts false and changes only through setConnected; nothing in this class updates it on its
     * own.
     */
    private boolean connected = false;
    private String token;
    // 摄像头会话: 云端下发的P2P/中继服务器, 会话和目标设备; 用户的apiKey/openId
    private String p2pServerIp;
    /**
     * Ports are plain ints with no range check, so zero or negative values pass through unchanged.
     */
    private int p2pPort;
    private String relayServerIp;
    private int relayPort;
    private String apiKey;
    private String openId;
    private String session;
    private String target;
    /**
     * The debug flag has a setter but no getter, so within this class only toString reads it.
     */
    private boolean debug;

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

    public String getP2pServerIp() {
        return p2pServerIp;
    }

    public void setP2pServerIp(String p2pServerIp) {
        this.p2pServerIp = p2pServerIp;
    }

    public int getP2pPort() {
        return p2pPort;
    }

    public void setP2pPort(int p2pPort) {
        this.p2pPort = p2pPort;
    }

    public String getRelayServerIp() {
        return relayServerIp;
    }

    public void setRelayServerIp(String relayServerIp) {
        this.relayServerIp = relayServerIp;
    }

    public int getRelayPort() {
        return relayPort;
    }

    public void setRelayPort(int relayPort) {
        this.relayPort = relayPort;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public String toString() {
        // Prints only the P2P and relay endpoints, target, openId and debug flag, leaving host,
        // port, credentials, token, apiKey and session out of the text; an unset P2P server with
        // port 0 shows as p2p=null:0.
        return "SdkConfig{p2p=" + p2pServerIp + ":" + p2pPort + ", relay=" + relayServerIp + ":" + relayPort
                + ", target=" + target + ", openId=" + openId + ", debug=" + debug + "}";
    }
}
