package com.ixritec.ralvitra.util;

/**
 * 云端地址：http接口地址与长连接登录服务器地址
 */
public final class Server {

    // 长连接登录服务器
    public static String loginAddr = "nls.alpha.example";

    public static int loginPort = 6779;

    // http接口
    public static String baseUrl;

    public static String baseUser;

    public static String baseDevice;

    public static String baseData;

    public static String baseApp;

    public static String baseScene;

    static {
        resetServer("http://newapi.alpha.example", null, 0);
    }

    private Server() {
    }

    /**
     * 切换服务器
     *
     * @param httpServer http服务器，如 http://host:port
     * @param tcpServer  长连接登录服务器，为null时不变
     * @param tcpPort    长连接登录服务器端口
     */
    public static void resetServer(String httpServer, String tcpServer, int tcpPort) {
        if (httpServer != null) {
            baseUrl = httpServer + "/v1";
            baseUser = baseUrl + "/user";
            baseDevice = baseUrl + "/device";
            baseData = baseUrl + "/data";
            baseApp = baseUrl + "/app";
            baseScene = baseUrl + "/scene";
        }
        if (tcpServer != null) {
            loginAddr = tcpServer;
            loginPort = tcpPort;
        }
    }
}
