package com.ixritec.ralvitra.connection;

import android.os.Bundle;
import android.os.Message;

import com.ixritec.ralvitra.bean.BaseMessage;
import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.bean.Endpoint;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.service.MessageDispatcher;
import com.ixritec.ralvitra.service.PeriodicThread;
import com.ixritec.ralvitra.socket.message.JsonMessage;
import com.ixritec.ralvitra.socket.message.SocketMessage;
import com.ixritec.ralvitra.socket.message.session.HeartbeatMessage;
import com.ixritec.ralvitra.socket.message.session.LocalLoginMessage;
import com.ixritec.ralvitra.socket.message.session.LoginMessage;
import com.ixritec.ralvitra.socket.message.session.LongConnectMessage;
import com.ixritec.ralvitra.socket.result.LocalLoginResult;
import com.ixritec.ralvitra.socket.result.LoginResult;
import com.ixritec.ralvitra.util.AppConfig;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;
import com.ixritec.ralvitra.util.NetworkUtil;
import com.ixritec.ralvitra.util.Server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 类描述：与后台通信的管理核心
 * 作为一个独立的线程运行
 * 1.管理多个并发的SocketChannel,每个SocketChannel用来和指定的设备对话.
 * 2.接收来自MessageRouter的出站消息，管理它们的存活时间和收发校验。
 * 3.将一个长度足够的数据包送交给消息解析模块进行解析
 * 4.管理SocketChannel的定时心跳检测
 * 5.定时重连后台服务器登录服务
 * 6.按照报文通信协议，对SocketChannel的数据进行编码和解码。Socket数据的接收和发送
 */
public class ConnectionManager extends PeriodicThread {

    private static final String TAG = ConnectionManager.class.getSimpleName();

    /**
     * When set, every encoded outgoing message and every received packet (header, use bytes and
     * decrypted payload) is hex-dumped through RalvitraUtils.appendHex.
     */
    private static final boolean DEBUG = Logger.debugEnabled;

    /**
     * 超时时长，10s
     */
    private static final int MESSAGE_TIMEOUT = 10 * 1000;
    /**
     * 前台运行时每隔50毫秒执行一次{@link #onTick()}检测
     */
    private static final int FOREGROUND_DELAY = 50;
    /**
     * 后台运行时每隔3000毫秒执行一次{@link #onTick()}检测
     */
    private static final int BACKGROUND_DELAY = 3 * 1000;
    /**
     * 重连间隔
     */
    private static final int RECONNECT_INTERVAL = 20 * 1000;
    /**
     * Volatile so that the double-checked lock in getInstance never hands out a partly constructed
     * object; resetInstance only clears this reference and does not stop the running thread or
     * close its channels.
     */
    private static volatile ConnectionManager instance = null;
    /**
     * 最后一次重连时间
     */
    private long lastReconnectTime = 0;
    /**
     * 消息发送控制器最后活动时间
     */
    private long lastWatchdogTime = 0;
    /**
     * 上次线程启动的时间(ms)
     */
    private long lastThreadStartTime = 0;

    /**
     * 已建立的连接
     * {@link #addConnection} <br/>
     * {@link #connectPending} <br/>
     */
    private List<Connection> connections = null;
    /**
     * Endpoints waiting to be opened by connectPending, which empties the list every tick. The
     * list's monitor also guards lookups in getConnection and removals in closeDeviceConnection.
     */
    private final List<Endpoint> pendingConnections = new ArrayList<>();
    /**
     * 待发送的SocketMessage信息列表
     * {@link #sendMessage}中添加
     * {@link #sendPendingMessages}中发送
     */
    private final List<SocketMessage> pendingMessages = new ArrayList<>();
    /**
     * 未写完的消息及其剩余数据
     */
    private final Map<SocketMessage, ByteBuffer> partialWrites = new HashMap<>();
    /**
     * Opened lazily by the first connectPending attempt; until then selectChannels returns at
     * once, so nothing is polled before any endpoint has been queued.
     */
    private Selector selector = null;
    /**
     * 用户调用的退出操作
     */
    private boolean logoutRequested = false;
    /**
     * Set by requestServerLogout from any thread and consumed once by closeServerConnection on the
     * next tick, which closes only the "server" connection.
     */
    private boolean serverLogoutRequested = false;
    /**
     * 当网络不可用时为true
     */
    private boolean networkUnavailable = false;
    /**
     * Token from the login server's reply, stored by connectServerWithToken and sent in the
     * LongConnectMessage handshake once the long-connection socket connects.
     */
    private String sessionToken = null;
    /**
     * Login progress as the code moves it: 0 idle, 1 after login, 2 once the login-server socket
     * connects, 3 after its reply is accepted, 4 in connectServerWithToken, 5 once the server
     * socket connects, 6 after the server's reply is accepted. Any failure along the chain resets
     * it to 0.
     */
    private int connectionState = 0;
    /**
     * Time the app went to the background, or -1 when no unsubscribe timer is running;
     * checkSubscriptionTimeout acts 2 minutes after it and then puts it back to -1.
     */
    private long backgroundSince = -1;
    /**
     * True after the background timeout has fired; enterForeground and a successful server
     * handshake in the foreground send a subscribe message and reset it.
     */
    private boolean unsubscribeSent = false;
    /**
     * Tells handlePacket whether a completed server handshake should restore the background
     * interval or resubscribe.
     */
    private boolean foreground = true;
    private int retryCount = 1;

    /**
     * <br/>
     * 登录结果resultCode，登录结果resultCode会在多个方法中传达。<br/>
     * 默认为10000，自动重连时为10002，在{@link #login(User, int)}方法中进行重新赋值<br/>
     * <p/>
     * 登录结果resultCode在以下方法中使用：<br/>
     * {@link #connectPending()} <br/>
     * {@link #closeConnection(Connection, int, boolean)} <br/>
     */
    public static int loginResultCode = 10000;

    /**
     * 初始化循环时间
     */
    private ConnectionManager() {
        connections = new ArrayList<>();
        // onTick starts at the foreground pace; enterBackground later stretches it to 3 s.
        intervalMs = FOREGROUND_DELAY;
        // Back-dates the last reconnect so the first automatic retry is allowed about one second
        // after construction: with a start time T it holds T - 19000, and at T + 1001 the
        // difference is 20001, above the 20000 ms interval.
        lastReconnectTime = System.currentTimeMillis() - RECONNECT_INTERVAL + 1000;
        lastThreadStartTime = 0;
        setName("ConnectionManager");
    }

    /**
     * {@link Endpoint}在{@link #addConnection(String, String, int, boolean)}中生成<br/>
     * <p/>
     * 连接pendingConnections队列中的{@link Endpoint}<br/>
     * 管理{@link #connections}中维护的{@link Connection}连接
     */
    private void connectPending() {
        // The lock is held across the whole batch, so addConnection and the DNS thread wait until
        // the list has been iterated and cleared, and no endpoint can be added between the loop
        // and the clear.
        synchronized (pendingConnections) {
            for (Endpoint endpoint : pendingConnections) {
                // A name that already has a Connection is skipped and then dropped by the clear
                // below, so asking twice for the same device never opens two sockets.
                Connection connection = getConnection(endpoint.getName());
                if (connection != null) {
                    Logger.warn(TAG, "连接已经存在" + endpoint.getName());
                    continue;
                }

                SocketChannel socketChannel = null;
                try {
                    SocketAddress socketAddress = null;
                    // The login-server endpoint already carries an address resolved on the DNS
                    // thread; other endpoints build one here, which for a host name resolves on
                    // this worker thread.
                    if ("loginServer".equals(endpoint.getName())) {
                        socketAddress = endpoint.getSocketAddress();
                    } else {
                        socketAddress = new InetSocketAddress(endpoint.getAddress(), endpoint.getPort());
                    }

                    socketChannel = SocketChannel.open();
                    if (selector == null)
                        selector = Selector.open();
                    socketChannel.configureBlocking(false);
                    // The channel is registered for OP_CONNECT before connect is called so that
                    // selectChannels sees the connect finish; the attached endpoint name is the
                    // only link from a selection key back to its Connection.
                    socketChannel.register(selector, SelectionKey.OP_CONNECT).attach(endpoint.getName());
                    socketChannel.connect(socketAddress);

                    // The Connection is listed at once, before the connect completes; its
                    // logged-in flag is only set once selectChannels sees the socket connected,
                    // and until then writeMessages refuses it.
                    connections.add(new Connection(endpoint.getName(), socketChannel, endpoint.isSecure()));
                } catch (Exception e) {
                    // A channel that failed after opening is closed here so it leaves no socket
                    // behind or stays registered with the selector.
                    if (socketChannel != null) {
                        try {
                            socketChannel.socket().close();
                            socketChannel.close();
                        } catch (IOException e1) {
                            Logger.warn(TAG, e.getMessage());
                        }
                    }
                    // A failed open of either server ends the whole login attempt: state goes back
                    // to 0, so checkNetworkAndReconnect may retry after the reconnect interval.
                    if ("loginServer".equals(endpoint.getName()) || "server".equals(endpoint.getName())) {
                        connectionState = 0;
                        MessageDispatcher.dispatchWhat(9012);
                        // The stored password survives only when loginResultCode is the
                        // automatic-reconnect value 10002; after a failed login started with any
                        // other code it is blanked.
                        if (loginResultCode != 10002) {
                            AppConfig2.currentUser.setPassword("");
                        }
                        /**
                         * 第三返回参数
                         * 会通知错误信息
                         */
                        RalvitraUtils.sendResult(new LoginResult(loginResultCode, 1012, "{\"code\":\"-2000\",\"msg\":\"登录连接失败\"}"));
                    }
                    Logger.warn(TAG, e.getMessage());
                }
            }
            // Cleared whether each open succeeded or failed, so a failed endpoint is not retried
            // unless someone queues it again.
            pendingConnections.clear();
        }
    }

    /**
     * Lazily creates the single manager with double-checked locking; the caller must still start
     * the thread, since the constructor does not.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null)
                    instance = new ConnectionManager();
            }
        }
        return instance;
    }

    /**
     * Drops connections whose heartbeat has lapsed. Each one is closed with shouldRemove false and
     * collected, so the list being iterated is not changed; their messages are timed out and they
     * are removed after the loop.
     */
    private void checkConnectionTimeouts() {
        ArrayList<Connection> cached = new ArrayList<Connection>();
        for (Iterator<Connection> it = connections.iterator(); it.hasNext(); ) {
            Connection connection = it.next();

            if (connection.isLoginServer()) {
                // The login-server socket is watched only while login is in state 1; in later
                // states its heartbeat timeout is ignored here.
                if (connectionState == 1 && connection.isHeartbeatTimeout()) {
                    Logger.warn(TAG, "与登陆服务器的连接超时！");
                    closeConnection(connection, 1003, false);
                    cached.add(connection);
                    RalvitraUtils.sendResult(new LoginResult(loginResultCode, 1010, ""));
                }
            } else if (connection.isServer()) {
                // During state 4 a server timeout is reported as a failed login; at other times
                // the else branch treats it as a dropped connection and dispatches code 1011
                // instead.
                if (connectionState == 4 && connection.isHeartbeatTimeout()) {
                    Logger.warn(TAG, "与长连接服务器的连接超时！");
                    closeConnection(connection, 1003, false);
                    cached.add(connection);
                    RalvitraUtils.sendResult(new LoginResult(loginResultCode, 1010, ""));
                } else if (connection.isHeartbeatTimeout()) {
                    Logger.warn(TAG, "与服务器的心跳超时，连接断开！");
                    closeConnection(connection, 1003, false);
                    cached.add(connection);
                    MessageDispatcher.dispatchWhat(1011);
                }
            } else if (connection.isHeartbeatTimeout()) {
                Logger.warn(TAG, "与设备" + connection.getName() + "的心跳超时，连接断开！");
                closeConnection(connection, 1003, false);
                cached.add(connection);
            }
        }

        // Because closeConnection was called without removal, the queued messages of these
        // connections are still present and each gets its timeout callback here.
        for (Connection connection : cached) {
            List<SocketMessage> messages = connection.getMessages();
            if (messages != null) {
                for (SocketMessage message : messages) {
                    message.timeout();
                }
            }
        }
        connections.removeAll(cached);
    }

    /**
     * Expires messages that have waited more than 10 s since their timestamp, which
     * sendPendingMessages sets on queueing and writeMessages resets after a full write.
     */
    private void checkMessageTimeouts() {
        if (connections == null || connections.size() == 0)
            return;
        long now = System.currentTimeMillis();
        for (Connection connection : connections) {
            List<SocketMessage> messages = connection.getMessages();
            if (messages == null || messages.size() == 0)
                continue;
            List<SocketMessage> cached = null;
            for (SocketMessage message : messages) {
                // A message stamped at 1000 expires at now = 11001 (difference 10001); at exactly
                // 11000 the difference is 10000 and it survives another tick.
                if (now - message.getTime() > MESSAGE_TIMEOUT) {
                    if (message instanceof JsonMessage) {
                        Logger.warn(TAG, "Message timeout, remove it(" + ((JsonMessage) message).getJson() + ").", true);
                    }
                    message.timeout();
                    if (cached == null)
                        cached = new ArrayList<>();
                    cached.add(message);

                    /**
                     * 登录消息执行超时
                     */
                    if (message instanceof LoginMessage || message instanceof LongConnectMessage || message instanceof LocalLoginMessage) {
                        Logger.warn(TAG, "登陆超时，连接断开" + message);
                        closeConnection(connection, 1003, true);
                        return;
                    }
                }
            }

            // Removal happens after the loop so the message list is not changed while it is being
            // iterated.
            if (cached != null && cached.size() > 0)
                messages.removeAll(cached);
        }
    }

    /**
     * Reports network loss and recovery once per transition, and when the network is up and
     * nothing is in progress, starts an automatic login at most once every 20 s.
     */
    private void checkNetworkAndReconnect() throws InterruptedException {
        if (!NetworkUtil.isNetworkAvailable(AppConfig2.context)) {
            /**
             * 网络不可用时只发送一次网络不可用消息
             */
            if (!networkUnavailable) {
                MessageDispatcher.dispatchWhat(9010);
                networkUnavailable = true;
            }
            // Pauses the whole worker for 1.5 s while offline, so no sockets are polled and no
            // messages are sent during that time.
            Thread.sleep(1500);
        } else {
            /**
             * 如果前面网络不可用置为true
             */
            if (networkUnavailable) {
                // The flag is cleared before dispatching 9011, so the recovery is reported once,
                // and a later loss is reported again with 9010.
                networkUnavailable = false;
                MessageDispatcher.dispatchWhat(9011);
            }
            /**
             * 网络可用时
             */
            if (connectionState == 0 &&
                    System.currentTimeMillis() - lastReconnectTime > RECONNECT_INTERVAL &&
                    AppConfig2.currentUser.canLogin()) {
                // Reached only in state 0, more than 20 s after the last attempt and when the
                // current user canLogin; code 10002 marks the attempt as automatic, which keeps
                // the password if it fails.
                Logger.info(TAG, "正在重连中..");
                // The timestamp is taken before login so that an attempt rejected or failing
                // inside login still waits the full interval before the next one.
                lastReconnectTime = System.currentTimeMillis();
                login(AppConfig2.currentUser, 10002);
            }
        }
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Waits for socket events and acts on them: completed connects start the handshake that fits
     * the connection type, readable channels are parsed and writable channels get their next
     * queued message.
     */
    private void selectChannels() {
        try {
            if (selector == null || connections == null || connections.size() == 0) {
                return;
            }
            // Blocks for at most 2 s; a connected channel registered for OP_WRITE is normally
            // writable, so while one exists this usually returns at once.
            selector.select(2000);
            for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext(); ) {
                SelectionKey selectionKey = it.next();
                // The key is taken out of the selected set by hand, since the selector never
                // clears it and it would otherwise be handled again after the next select.
                it.remove();
                if (selectionKey.isConnectable()) {// 是否可连接，即连接操作是否已经过完成，或者失败
                    SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
                    if (socketChannel.isConnectionPending()) {// 检测此channel是否通过一个非阻塞connect调用已经启动连接操作，但是connect方法还没有完成
                        // If the connect failed, finishConnect throws; the IOException is caught
                        // at the bottom, logged, and the rest of this pass over the keys is
                        // skipped.
                        socketChannel.finishConnect();// 此方法用于是否结束连接，只有连接上返回true
                    }
                    if (socketChannel.isConnected()) {// 连接是否已经建立
                        String attachedId = (String) selectionKey.attachment();
                        Connection connection = getConnection(attachedId);
                        // Here logged-in only means the TCP connect finished; being allowed to
                        // carry ordinary messages is the separate authenticated flag, set after
                        // the handshake reply.
                        connection.setLoggedIn(true);// 设置连接状态为已经连接
                        connection.setLastSend(System.currentTimeMillis());// 设置最后发送时间
                        if (connection.isLoginServer()) {// 如果是登录服务器
                            Logger.info(TAG, "连接到登录服务器，发送登录握手消息！");
                            connectionState = 2;// 2 等待握手命令返回
                            // 添加登录握手消息
                            connection.addMessage(new LoginMessage(AppConfig2.currentUser));
                            // The handshake is written immediately instead of waiting for a
                            // writable event, because the key is still registered for OP_CONNECT
                            // only.
                            writeMessages(selectionKey);
                        } else if (connection.isServer()) {// 如果是长连接服务器
                            Logger.info(TAG, "连接到长连接服务器，发送连接握手消息！");
                            connectionState = 5;// 5 等待连接命令返回
                            connection.addMessage(new LongConnectMessage(sessionToken));
                            connection.setLastSend(System.currentTimeMillis());// 设置连接最后发送时间
                            // 写入连接数据
                            writeMessages(selectionKey);
                        } else if (connection.isWan()) {// 无需鉴权的设备连接
                            // WAN device connections skip the handshake: they are authenticated at
                            // once and announced with code 10001 carrying a LocalLoginResult for
                            // this id.
                            connection.setAuthenticated(true);// 设置连接已认证
                            // 刚接入设备，登录成功
                            Message msg = Message.obtain();
                            msg.what = 10001;
                            Bundle b = new Bundle();
                            b.putParcelable("message", new LocalLoginResult(attachedId, (byte) 1));
                            msg.setData(b);// 设置数据
                            MessageDispatcher.dispatchMessage2(msg);// 发送消息
                            Logger.info(TAG, "连接" + attachedId + "成功,设备成功上线！");
                        } else {
                            Logger.info(TAG, "连接" + attachedId + "成功，发送连接鉴权消息！");
                            // 添加本地登录消息
                            connection.addMessage(new LocalLoginMessage(attachedId));
                            // 写入连接数据
                            writeMessages(selectionKey);
                        }
                        // Registering again with the same selector changes the existing key's
                        // interest from connect to read and write, and the id is attached again
                        // for later lookups.
                        socketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE).attach(attachedId);
                    }
                } else {
                    if (selectionKey.isReadable()) {// 是否可读
                        // Reading comes before the validity check because readMessages can close
                        // the connection and cancel this key; writing to it after that would fail.
                        readMessages(selectionKey);
                    }

                    if (!selectionKey.isValid()) {// 此key通道是否可用
                        Logger.warn(TAG, "Socket通道无效");
                        continue;
                    }
                    if (selectionKey.isWritable()) {// 是否可写
                        writeMessages(selectionKey);
                    }
                }
            }
        } catch (IOException e1) {
            Logger.warn(TAG, e1.getMessage());
        }
    }

    /**
     * 关闭连接并从集合删除
     */
    private void closeAllConnections() {
        // Acts only after requestLogout; the flag is consumed so one request closes everything
        // exactly once.
        if (!logoutRequested)
            return;

        logoutRequested = false;
        for (Connection connection : connections) {
            List<SocketMessage> messages = connection.getMessages();
            if (messages != null) {
                for (SocketMessage message : messages) {
                    // Handshake messages get no timeout callback here, in line with
                    // closeConnection; every other queued message is timed out so its sender
                    // learns it failed.
                    if (!(message instanceof LoginMessage) && !(message instanceof LongConnectMessage) && !(message instanceof LocalLoginMessage)) {
                        message.timeout();
                    }
                }
            }
            SocketChannel channel = connection.getChannel();
            if (channel == null)
                continue;

            // The key is cancelled explicitly before the close; it leaves the selector's key set
            // at the next select.
            SelectionKey selectionKey = channel.keyFor(selector);
            if (selectionKey != null) {
                selectionKey.cancel();
            }

            try {
                channel.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Both the open connections and any queued endpoints are discarded and the state returns
        // to 0, which leaves checkNetworkAndReconnect free to log in again if the user canLogin.
        connections.clear();
        pendingConnections.clear();
        connectionState = 0;
    }

    private void closeServerConnection() {
        if (!serverLogoutRequested)
            return;
        serverLogoutRequested = false;
        // Closes with code 1002 and removal, which walks the server branch of closeConnection:
        // state goes to 0 and, if login had not finished, a failure is reported.
        Connection connection = getConnection("server");
        if (connection != null)
            closeConnection(connection, 1002, true);
    }

    /**
     * 向待发送消息集合{@link #pendingMessages}发送消息，并清空该集合。<br/>
     * 判断连接{@link Connection}如果有效则向消息缓存中添加。<br/>
     */
    private void sendPendingMessages() {
        // Hands each queued message to its Connection's own list, from which writeMessages sends
        // it on a later writable event; the queue is locked against sendMessage on other threads.
        synchronized (pendingMessages) {
            for (SocketMessage message : pendingMessages) {
                Connection connection = getConnection(message.getTo());// 取出连接

                // Messages go through the "server" connection when the addressed device has no
                // authenticated direct connection or when the command is one of those listed in
                // isSpecialCommand.
                if (connection == null || !connection.isAuthenticated() || isSpecialCommand((BaseMessage) message)) {
                    connection = getConnection("server");
                }

                if (connection != null && connection.isAuthenticated()) {
                    message.setTime(System.currentTimeMillis());// 设置发送时间
                    message.setSend(false);// 设置消息发送状态为未发送，在写入消息时判断此状态是否设为true时删除
                    // Even an authenticated connection must still have its socket marked
                    // connected; one already being closed has the flag cleared, so its messages
                    // are timed out instead of queued.
                    if (connection.isLoggedIn()) {// 连接是否已经登录
                        connection.addMessage(message);// 添加消息
                    } else {
                        message.timeout();
                        Logger.warn(TAG, "没有连接，消息丢弃。");
                    }
                } else {
                    message.timeout();
                    Logger.warn(TAG, "没有有效连接，消息丢弃" + message);
                }
            }
            // Every queued message has either been placed on a connection or timed out, so the
            // queue can be emptied under the same lock.
            pendingMessages.clear();
        }
    }

    private void startWorkerThread() {
        if (!AppConfig.isActive()) {
            return;
        }
        // Starts a BroadcastThread at most once every 10 s: a delta of 10001 ms starts one, 9000
        // ms does not. A negative delta, after the clock moved backwards, also starts one instead
        // of blocking until the clock catches up.
        long delta = System.currentTimeMillis() - lastThreadStartTime;
        if (delta > 10 * 1000 || delta < 0) { // 设置最小启动间隔为10s
            lastThreadStartTime = System.currentTimeMillis();
            new BroadcastThread().start();
        }
    }

    private void checkSubscriptionTimeout() {
        // Stamped on every tick, before the active check, so isManagerAlive can tell whether
        // onTick is still running.
        lastWatchdogTime = System.currentTimeMillis();

        if (!AppConfig.isActive()) {
            return;
        }
        /**
         * 环境切换到后台2min发送退订信息
         */
        if (backgroundSince != -1 && lastWatchdogTime - backgroundSince > 2 * 60 * 1000) {
            // Fires once, 120000 ms after backgroundSince was set, and only while
            // AppConfig.isActive(); the timer is then disarmed by putting backgroundSince back to
            // -1.
            Logger.info(TAG, "发送取消订阅消息");
            // The unsubscribe step is done by calling MessageRouter's sendHeartbeat;
            // unsubscribeSent records it so a later foreground switch or server handshake can
            // resubscribe.
            MessageRouter.getInstance().sendHeartbeat();
            intervalMs = BACKGROUND_DELAY;
            backgroundSince = -1;
            unsubscribeSent = true;
        }
    }

    /**
     * Get connection by name.
     */
    public Connection getConnection(String name) {
        // A null name matches nothing, so the lookup below never calls equals on a null argument.
        if (name == null)
            return null;
        synchronized (pendingConnections) {
            for (Connection connection : connections) {
                if (connection.getName().equals(name))
                    return connection;
            }
            return null;
        }

    }

    public boolean isDeviceOnline(String deviceId) {
        Connection connection = getConnection(deviceId);
        // A device counts as online only once its handshake has been accepted, not merely when its
        // socket is connected.
        return connection != null && connection.isAuthenticated();
    }

    public void requestLogout() {
        // The password is blanked at once on the caller's thread; the sockets themselves are
        // closed by closeAllConnections on the next tick.
        AppConfig2.currentUser.setPassword("");// 清除密码
        logoutRequested = true;
    }

    public void requestServerLogout() {
        serverLogoutRequested = true;
    }

    public boolean isLoggedIn() {
        // State 6 is reached only after the long-connection server accepted the LongConnectMessage
        // handshake.
        return connectionState == 6;
    }

    public boolean isConnecting() {
        // Any state from 1 to 5 counts as a login in progress.
        return connectionState != 0 && connectionState != 6;
    }

    public boolean isUnsubscribed() {
        Logger.info(TAG, "设备消息退订状态：" + unsubscribeSent);
        return unsubscribeSent;
    }

    public boolean isManagerAlive() {
        // With a 3 s background interval and a select wait of at most 2 s, a normal tick refreshes
        // lastWatchdogTime well within 10 s, so a longer gap points to a stalled or finished
        // thread.
        if (System.currentTimeMillis() - lastWatchdogTime <= 10 * 1000 && isAlive()) {// 判断线程状态及时间判断
            return true;
        }
        Logger.warn(TAG, "Message manager die, restart it.");
        return false;
    }

    public void enterBackground() {
        Logger.info(TAG, "后台运行中...");
        // Slows the loop to 3 s and starts the 2-minute unsubscribe timer checked in
        // checkSubscriptionTimeout.
        intervalMs = BACKGROUND_DELAY;
        backgroundSince = System.currentTimeMillis();// 程序切到后台时间
        foreground = false;
    }

    public void enterForeground() {
        Logger.info(TAG, "程序在前台运行.");
        // Disarms any pending unsubscribe timer; a subscription is resent only if one was
        // withdrawn and the session is still logged in.
        backgroundSince = -1;
        intervalMs = FOREGROUND_DELAY;
        if (unsubscribeSent && isLoggedIn()) {
            MessageRouter.getInstance().sendSubscribe();
            unsubscribeSent = false;
        }
        foreground = true;
    }

    public void setBackground(boolean b) {
        // Only true arms the unsubscribe timer; false leaves the current state alone rather than
        // clearing it.
        if (b) {
            backgroundSince = System.currentTimeMillis();
            Logger.info(TAG, "程序在后台运行");
        }
    }

    public void setHeartbeatInterval(int heartbeat) {
        // Converts the server's interval from seconds to milliseconds, replacing zero or negative
        // values with 5: an input of 0 becomes 5 and then a 5000 ms timeout. It applies only to
        // the "server" connection, if one exists.
        if (heartbeat <= 0) {
            heartbeat = 5;
        }
        Logger.info(TAG, "服务器要求的心跳时间间隔是" + heartbeat + "秒");
        Connection connection = getConnection("server");
        if (connection != null) {
            connection.setTimeout(heartbeat * 1000);
        }
    }

    /**
     * 发送消息
     */
    private boolean writeMessages(SelectionKey selectionKey) {
        // Writes at most one pending message per call, resuming a partial write if one is saved;
        // it returns false when the connection is missing or not connected, the socket is full, or
        // a write fails.
        SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
        String attachedId = (String) selectionKey.attachment();
        Connection connection = getConnection(attachedId);
        if (connection == null || !connection.isLoggedIn()) {
            Logger.warn(TAG, "发送消息时，连接为空或正在连接中");
            return false;
        }

        try {
            HeartbeatMessage heartbeat = null;
            // When nothing has arrived within the receive timeout, a HeartbeatMessage is queued to
            // provoke traffic; the login-server connection never gets one.
            if (!connection.isLoginServer() && connection.isReceiveTimeout()) {
                if (connection.isServer())
                    Logger.info(TAG, "向长连接服务器发送心跳包.");
                else
                    Logger.info(TAG, "向设备 " + attachedId + " 发送心跳包.");
                heartbeat = new HeartbeatMessage();
            }

            List<SocketMessage> messages = connection.getMessages();// 取出消息集合
            if (heartbeat != null)
                connection.addMessage(heartbeat);// 存入心跳包

            // Checked after the heartbeat is added, so a connection with no other traffic still
            // sends its heartbeat.
            if (messages.size() == 0)
                return true;

            for (Iterator<SocketMessage> it = messages.iterator(); it.hasNext(); ) {
                SocketMessage message = it.next();
                // Messages already written but still awaiting a reply stay in the list and are
                // skipped; handlePacket or checkMessageTimeouts removes them.
                if (message.isSend()) {// 是否已发送该消息
                    continue;
                }

                if (message instanceof JsonMessage) {
                    Logger.info(TAG, "SEND(" + connection.getName() + "):" + ((JsonMessage) message).getJson());
                }

                // A message cut short by a full socket buffer resumes from its saved ByteBuffer
                // instead of being encoded again.
                ByteBuffer buffer = partialWrites.remove(message);
                byte[] data = buffer != null ? null : message.encode(connection);
                // A message that cannot be encoded is dropped from the queue without a timeout
                // callback.
                if (buffer == null && data == null) {
                    Logger.warn(TAG, "数据异常." + message.getClass());
                    it.remove();
                    continue;
                }

                if (DEBUG && data != null) {
                    RalvitraUtils.appendHex(data, new StringBuilder("SEND(").append(connection.getName()).append("):"));
                }

                if (buffer == null)
                    buffer = ByteBuffer.wrap(data);
                // A non-blocking write may take only part of the buffer, so writing repeats until
                // it is empty or the socket stops taking bytes.
                while (buffer.hasRemaining()) {
                    int count = socketChannel.write(buffer);
                    if (count < 0) {
                        closeConnection(connection, 1000, true);
                        Logger.warn(TAG, "写入时Socket错误，删除连接");
                        return false;
                    }

                    if (count == 0) {// 没有数据可写直接退出
                        // The remaining bytes are saved under the message, so the next writable
                        // event continues where this one stopped and no bytes are resent.
                        partialWrites.put(message, buffer);
                        Logger.warn(TAG, "写缓冲区不可用,结束本次写操作");
                        return false;
                    }
                }

                // The timestamp is reset to the moment the write finished, so a reply's 10 s
                // timeout starts when the message actually left.
                message.setTime(System.currentTimeMillis());
                message.setSend(true);// 设置发送状态
                if (message instanceof HeartbeatMessage) {// 只发送心跳
                    // Sending a heartbeat resets the receive timer, so the next one waits a full
                    // timeout interval.
                    connection.setLastReceive(System.currentTimeMillis());
                    it.remove();
                }

                // Messages that need a reply stay queued, marked sent, so handlePacket can find
                // the handshake message that matches a response.
                if (!message.isNeedResponse())
                    it.remove();
                // Only one message is written per call; the rest wait for following writable
                // events.
                return true;
            }
        } catch (IOException ex) {
            Logger.warn(TAG, "写入时Socket连接异常，删除连接" + ex.getMessage());
            closeConnection(connection, 1000, true);
            return false;
        }

        return true;
    }

    public void sendMessage(SocketMessage message) {
        // Callable from any thread; the message only reaches a socket after the next tick's
        // sendPendingMessages routes it.
        synchronized (pendingMessages) {
            pendingMessages.add(message);
        }
    }

    private void connectServerWithToken(String address, int port, String token) {
        // Only valid straight after handlePacket accepted the login server's reply; a call in any
        // other state is logged and ignored.
        if (connectionState != 3) {
            Logger.warn(TAG, "当前连接状态有误." + connectionState);
            return;
        }

        sessionToken = token;
        // Moving to state 4 before queueing means checkConnectionTimeouts treats a heartbeat
        // timeout on the new socket as a failed login.
        connectionState = 4;
        addConnection("server", address, port, false);
    }

    public void login(User user, int code) {
        // A non-automatic code is recorded even if the call is rejected below, so a later failure
        // report of the running attempt carries the newer code.
        if (code != 10002) {
            loginResultCode = code;
        }

        // Only one login runs at a time; any call while a login is in progress or already done is
        // ignored.
        if (connectionState != 0) {
            Logger.warn(TAG, "当前连接状态有误." + connectionState);
            return;
        }

        AppConfig2.currentUser = user;
        loginResultCode = code;
        // State 1 makes checkConnectionTimeouts watch the login-server socket, and the endpoint
        // queued below is opened by connectPending.
        connectionState = 1;
        MessageDispatcher.dispatchWhat(9004);

        Logger.debug(TAG, "loginAddr,loginPort,loginType:" + Server.loginAddr + "," + Server.loginPort + "," + user.getType());
        addConnection("loginServer", Server.loginAddr, Server.loginPort, false);
    }

    public void addConnection(final String deviceId, String address, int port, boolean secure) {
        if (deviceId == null) {
            Logger.warn(TAG, "无效的设备，建立局域网连接失败");
            return;
        }

        /**
         * 非服务器的设备连接需要满足条件才建立
         */
        if (!"loginServer".equals(deviceId) && !"server".equals(deviceId) && !AppConfig.isActive()) {
            // Device connections are silently refused while AppConfig.isActive() is false; the two
            // server names are exempt.
            return;
        }

        synchronized (pendingConnections) {
            // An endpoint already waiting in the queue is not queued twice; existing connections
            // are filtered later by connectPending.
            for (Endpoint endpoint : pendingConnections) {
                if (endpoint.getName() != null && endpoint.getName().equals(deviceId)) {
                    Logger.warn(TAG, "连接正在队列中，不能重复发送." + deviceId);
                    return;
                }
            }

            if ("loginServer".equals(deviceId)) {// 如果连接名是登录服务器标志
                // Building an InetSocketAddress from a host name resolves it, which can block, so
                // that is done on a separate thread; the endpoint joins the queue under the same
                // lock once resolved and is opened on a later tick.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InetSocketAddress dest = new InetSocketAddress(Server.loginAddr, Server.loginPort);
                        synchronized (pendingConnections) {
                            pendingConnections.add(new Endpoint("loginServer", dest, false));
                        }
                    }
                }, "DNSThread").start();
            } else {
                // Other endpoints keep the raw address and port; connectPending builds their
                // socket address.
                pendingConnections.add(new Endpoint(deviceId, address, port, secure));
            }
        }
    }

    /**
     * These command names are always sent through the long-connection server, even when a direct
     * authenticated device connection exists.
     */
    private boolean isSpecialCommand(BaseMessage message) {
        if (message instanceof JsonMessage) {
            String cmd = ((JsonMessage) message).getCmd();
            if ("upgrade".equals(cmd) || "report".equals(cmd) || "actsOpt".equals(cmd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each tick runs the steps in this order: requested closes come before routing, so messages
     * queued after a logout find no connection and are timed out; connections open before select,
     * so their connect events can arrive in the same pass. The network check runs last because it
     * may sleep.
     */
    @Override
    protected void onTick() throws InterruptedException {
        startWorkerThread();// 启动工作线程，最小间隔10s
        checkSubscriptionTimeout();// 后台运行超过2min发送退订消息
        closeServerConnection();// 是否关闭服务器连接
        closeAllConnections();// 是否关闭连接
        sendPendingMessages();// 发送待发送消息
        connectPending();// 建立待连接
        checkConnectionTimeouts();// 检测连接超时
        selectChannels();// 选择通道
        checkMessageTimeouts();// 消息超时检测
        checkNetworkAndReconnect();// 网络变化时是否重连
    }

    private void closeConnection(Connection connection, int errorCode, boolean shouldRemove) {
        SocketChannel channel = connection.getChannel();
        if (channel == null) {
            return;
        }

        // The logged-in flag is cleared first, so writeMessages and sendPendingMessages stop using
        // this connection even when it stays in the list.
        connection.setLoggedIn(false);
        SelectionKey selectionKey = channel.keyFor(selector);// 取得通道是否注册选择
        if (selectionKey != null) {
            selectionKey.cancel();// 将键取消（而不是将它的通道注销）。此方法并不立即删除键；而是会将此键添加到组的已取消键集合中，以便在下一次选择操作期间将其删除
        }

        try {
            channel.close();// 关闭
        } catch (IOException e1) {
            Logger.warn(TAG, e1.getMessage());
        }

        // Closing the server connection always ends the session; a close before state 6 also
        // reports a failed login with code 1008, and a close after a read or write error (1000)
        // also dispatches 1011.
        if (connection.isServer()) {
            if (connectionState != 6) {// 登录还未成功
                if (loginResultCode != 10002) {
                    /**
                     * 登录失败清除密码
                     */
                    AppConfig2.currentUser.setPassword("");
                }
                RalvitraUtils.sendResult(new LoginResult(loginResultCode, 1008, "{\"code\":\"-2000\",\"msg\":\"登录连接失败\"}"));
            }
            connectionState = 0;
            MessageDispatcher.dispatchWhat(9012);
            MessageDispatcher.dispatchWhat(10002);
            if (errorCode == 1000)
                MessageDispatcher.dispatchWhat(1011);
        } else if (connection.isLoginServer()) {
            // State 3 is set by handlePacket just before it closes the login server after a
            // successful reply; only in that case is the close part of the normal handoff and not
            // reported.
            if (connectionState != 3) {
                MessageDispatcher.dispatchWhat(9012);
                connectionState = 0;
                // Closes with 1004 come from rejected or unmatched handshake replies in
                // handlePacket; they reset the state but send no failure result from here.
                if (errorCode != 1004) {
                    if (loginResultCode != 10002) {
                        AppConfig2.currentUser.setPassword("");
                    }
                    RalvitraUtils.sendResult(new LoginResult(loginResultCode, 1008, "{\"code\":\"-2000\",\"msg\":\"登录连接失败\"}"));
                }
            }
        } else {
            // 1005 is the code readMessages passes for a device missing from devicePasswords;
            // other device closes dispatch 10003 with the device name.
            if (errorCode != 1005) {
                MessageDispatcher.dispatchWithObject(10003, connection.getName());
            }

        }
        // checkConnectionTimeouts passes false and removes connections itself after its loop;
        // handshake messages get no timeout callback in either path.
        if (shouldRemove) {
            List<SocketMessage> messages = connection.getMessages();
            if (messages != null) {
                for (SocketMessage message : messages) {
                    if (!(message instanceof LoginMessage) && !(message instanceof LongConnectMessage) && !(message instanceof LocalLoginMessage)) {
                        message.timeout();
                    }
                }
            }
            connections.remove(connection);
        }
    }

    /**
     * 接收消息
     * 1.socket通道可读
     */
    private boolean readMessages(SelectionKey selectionKey) {
        // Reads one packet per readable event: WAN connections take the line-based path, all
        // others scan for the two-byte header, read the fixed header, optional use bytes and
        // encrypted content, then check and dispatch it.
        SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
        String attachedId = (String) selectionKey.attachment();

        Connection connection = getConnection(attachedId);
        if (connection == null)
            return false;

        /**
         * 不包含登录服务器、长连接服务器的连接标识，并且设备密码中没有，则判断为设备不存在
         */
        if (!"loginServer".equals(attachedId) && !"server".equals(attachedId) && !devicePasswords.containsKey(attachedId)) {
            // A device connection with no password on record has no key to decrypt with, so it is
            // closed with code 1005 and removed.
            Logger.warn(TAG, "设备不存在" + attachedId);
            closeConnection(connection, 1005, true);
            return false;
        }

        connection.setLastSend(System.currentTimeMillis());

        if (connection.isWan()) {
            readLocalMessage(connection, socketChannel);
            return true;
        }

        try {

            // 0 means searching for the first header byte, 1 means that byte was seen and the next
            // one must match the second.
            int stateCursor = 0;

            ByteBuffer pack1 = ByteBuffer.allocate(1);
            pack1.clear();
            int readCount = 0;
            // One byte at a time; readFully returns 0 after about a second of silence, which ends
            // the loop without a packet.
            while (0 < readFully(socketChannel, pack1, 1, connection)) {
                // 状态机
                // 查找包分隔符
                if (stateCursor == 0) {
                    // Bytes before the header are discarded; this branch skips the readCount
                    // increment, so plain leading junk never counts toward the limit.
                    if (pack1.get(0) == (byte) 0xaa) {
                        stateCursor++;
                    }
                    pack1.clear();
                    continue;
                } else if (stateCursor == 1) {
                    if (pack1.get(0) == (byte) 0xbb) {// 发现数据头
                        stateCursor++;
                        pack1.clear();
                        // 获取数据包
                        byte[] dumpBuffer = new byte[7];
                        if (DEBUG) {
                            dumpBuffer[0] = (byte) 0xaa;
                            dumpBuffer[1] = (byte) 0xbb;
                        }
                        if (stateCursor == 2) {
                            int retVal = 0;
                            ByteBuffer pack5 = ByteBuffer.allocate(5);
                            retVal = readFully(socketChannel, pack5, 5, connection);
                            if (retVal <= 0)
                                return false;
                            // The buffer is exactly full, so clear resets the position to 0 just
                            // as flip would, and the gets below read from the first byte.
                            pack5.clear();

                            if (DEBUG) {
                                pack5.get(dumpBuffer, 2, 5);
                            }

                            pack5.clear();
                            // 获取数据包中的信息
                            byte packetType = pack5.get();
                            // After the header come five bytes: packet type, use-data length,
                            // checksum, and a big-endian unsigned content length, so bytes 0x01
                            // 0x2C give 300.
                            int useLen = pack5.get() & 0xff;
                            int checkNum = pack5.get() & 0xff;
                            int contentLen = pack5.getShort() & 0xffff;
                            // The checksum starts with both length bytes: for a content length of
                            // 300 (0x012C) it starts at 1 + 44 = 45, and every use byte and
                            // decrypted content byte is added below.
                            int lenCheck = (contentLen >> 8 & 0xff) + (contentLen & 0xff);

                            byte[] useBuffer = null;
                            // Use bytes are not encrypted and go straight into the checksum and to
                            // handlePacket.
                            if (useLen > 0) {
                                ByteBuffer bbUseData = ByteBuffer.allocate(useLen);
                                retVal = readFully(socketChannel, bbUseData, useLen, connection);
                                if (retVal <= 0)
                                    return false;
                                bbUseData.clear();
                                useBuffer = new byte[useLen];
                                bbUseData.get(useBuffer);

                                for (int i = 0; i < useLen; i++)
                                    lenCheck += useBuffer[i] & 0xff;
                            }

                            byte[] dataBuffer = null;
                            byte[] resultBuffer = null;
                            if (contentLen > 0) {
                                ByteBuffer bbReadData = ByteBuffer.allocate(contentLen);
                                retVal = readFully(socketChannel, bbReadData, contentLen, connection);
                                if (retVal <= 0)
                                    return false;
                                bbReadData.clear();
                                dataBuffer = new byte[contentLen];
                                bbReadData.get(dataBuffer);

                                // Both servers' content is decrypted with the current user's
                                // password, device content with that device's entry in
                                // devicePasswords.
                                if ("loginServer".equals(attachedId)) {
                                    resultBuffer = RalvitraUtils.decrypt(dataBuffer, AppConfig2.currentUser.getPassword());
                                } else if ("server".equals(attachedId)) {
                                    resultBuffer = RalvitraUtils.decrypt(dataBuffer, AppConfig2.currentUser.getPassword());
                                } else {
                                    String devicePassword = devicePasswords.get(attachedId);
                                    if (devicePassword != null) {
                                        resultBuffer = RalvitraUtils.decrypt(dataBuffer, devicePassword);
                                    } else
                                        resultBuffer = null;
                                }

                                // A failed decryption drops the packet but keeps the connection
                                // open.
                                if (resultBuffer == null) {
                                    Logger.info(TAG, "数据解密错误");
                                    return false;
                                }

                                // The checksum covers the decrypted bytes, including the two
                                // sequence bytes stripped below.
                                for (byte b : resultBuffer) {
                                    lenCheck += b & 0xff;
                                }

                                // The first two decrypted bytes are an unsigned sequence number
                                // that Connection must accept; for decrypted bytes 00 07 41 42 43
                                // the counter is 7 and the payload passed on is the three bytes 41
                                // 42 43.
                                int packetCounter = RalvitraUtils.readUnsignedShort(resultBuffer, 0);
                                if (!connection.acceptSequence(packetCounter)) {
                                    Logger.warn(TAG, "数据包序号错误");
                                    return false;
                                }

                                if (resultBuffer.length > 2) {
                                    dataBuffer = new byte[resultBuffer.length - 2];
                                    System.arraycopy(resultBuffer, 2, dataBuffer, 0, resultBuffer.length - 2);
                                } else {
                                    // Content that holds only the sequence number reaches
                                    // handlePacket as a null data buffer.
                                    dataBuffer = null;
                                }
                            }

                            if (DEBUG) {
                                int dbLen = resultBuffer != null ? resultBuffer.length : 0;
                                byte[] mydump = new byte[7 + useLen + dbLen];
                                System.arraycopy(dumpBuffer, 0, mydump, 0, 7);
                                if (useBuffer != null)
                                    System.arraycopy(useBuffer, 0, mydump, 7, useLen);
                                if (resultBuffer != null)
                                    System.arraycopy(resultBuffer, 0, mydump, 7 + useLen, resultBuffer.length);
                                RalvitraUtils.appendHex(mydump, new StringBuilder("RECV(").append(connection.getName()).append("):"));
                            }

                            // Only the low byte of the sum is compared: a sum of 301 gives 301 &
                            // 0xff = 45, which must equal the header's checksum byte.
                            if ((lenCheck & 0xff) != checkNum) {
                                Logger.warn(TAG, "数据校验和错误" + (lenCheck & 0xff) + "  " + checkNum);
                                return false;
                            }

                            handlePacket(connection, packetType, useBuffer, dataBuffer);
                        }
                        // Returns after one packet; any further bytes stay in the socket and are
                        // read on the next readable event.
                        return true;
                    } else {
                        // A wrong second byte restarts the header search; only this case
                        // increments readCount.
                        pack1.clear();
                        stateCursor = 0;
                    }
                }

                // 记录循环次数
                readCount++;
                // 控制读取次数
                if (readCount > 100) {
                    // The 101st failed header match closes the connection, so a stream that never
                    // shows a valid header does not keep the worker busy forever.
                    Logger.warn(TAG, "无法读取到有效数据.");
                    closeConnection(connection, 1000, true);
                    return false;
                }
            }

            // The socket ran dry before a full header was found; bytes already consumed are lost.
            return false;
        } catch (IOException ex) {
            Logger.warn(TAG, "读取时Socket连接异常，删除连接" + ex.getMessage());
            closeConnection(connection, 1000, true);
            return false;
        }
    }

    /**
     * Fills the buffer until at least size bytes have arrived, returning the byte count, 0 on
     * timeout, or a negative value after closing the connection when the peer ended the stream.
     */
    private int readFully(SocketChannel channel, ByteBuffer buffer, int size, Connection connection) throws IOException {
        int reads = 0;
        int nullReads = 0;
        do {
            int count = channel.read(buffer);
            if (count < 0) {
                Logger.error(TAG, "读取时Socket错误，删除连接");
                closeConnection(connection, 1000, true);
                return count;
            } else if (count == 0) {
                nullReads++;
                // Gives up after 1001 empty reads in a row, with a 1 ms sleep after each of the
                // first 1000, so at least about one second of silence; any received byte resets
                // the counter.
                if (nullReads > 1000) {
                    return 0;// 未读满: 不当作完整数据
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                nullReads = 0;
                reads += count;
            }
        } while (reads < size);
        return reads;
    }

    private void readLocalMessage(Connection connection, SocketChannel socketChannel) {
        try {
            ByteBuffer pack = ByteBuffer.allocate(1);
            pack.clear();

            // The partial line lives in the Connection, so bytes read before the socket ran dry
            // are kept for the next readable event.
            ArrayList<Byte> data = connection.getBuffer();
            while (true) {
                int count = socketChannel.read(pack);

                if (count < 0) {
                    Logger.warn(TAG, "读取时Socket错误，删除连接");
                    closeConnection(connection, 1000, true);
                    return;
                }

                // No more bytes now; the unfinished line stays in the connection's buffer.
                if (count == 0) {
                    return;
                }

                if (count > 0) {
                    // A line feed ends the message: the collected bytes are decoded as UTF-8 and
                    // the buffer is emptied for the next line.
                    if (pack.get(0) == (byte) 0x0a) {
                        byte[] bytes = new byte[data.size()];
                        for (int i = 0; i < data.size(); i++) {
                            bytes[i] = data.get(i);
                        }

                        String message = new String(bytes, "utf-8");
                        data.clear();

                        Logger.info(TAG, "RECV Old Local:" + message);

                        // A line consisting of exactly {1} is consumed without being routed.
                        if ("{1}".equals(message)) {
                            return;
                        }

                        JSONObject jObject = new JSONObject(message);
                        // The sender's connection name is written into the JSON as "from" before
                        // routing, replacing any value the device sent.
                        jObject.put("from", connection.getName());

                        MessageRouter.getInstance().receive(connection, jObject.toString());
                        return;
                    } else if (pack.get(0) != (byte) 0x0d) {// 忽略回车符
                        data.add(pack.get(0));
                    }
                    pack.clear();
                }
            }
        } catch (Exception e) {
            // Any failure here, including text that is not valid JSON, closes and removes the
            // connection.
            Logger.warn(TAG, "读取时Socket连接异常，删除连接" + e.getMessage());
            closeConnection(connection, 1000, true);
            return;
        }
    }

    /**
     * 处理接收到的数据包
     */
    private void handlePacket(Connection connection, int packetType, byte[] useBuffer, byte[] dataBuffer) {
        // Dispatches a checked packet by its type byte; types 2 and 16 are accepted and ignored,
        // and unknown types are only logged.
        switch (packetType) {
            case 2:
                break;
            case 17:
                try {
                    // Type 17 carries UTF-8 text that goes straight to MessageRouter; a decoding
                    // or routing error is logged and the connection stays open.
                    String message = new String(dataBuffer, "utf-8");
                    Logger.info(TAG, "RECV[" + connection.getName() + "]:" + message);

                    MessageRouter.getInstance().receive(connection, message);
                } catch (Exception ex) {
                    Logger.warn(TAG, "接收数据格式错误：");
                    ex.printStackTrace();
                }
                break;
            case 16:
                break;
            case 11:// 登录、连接及鉴权的响应
                SocketMessage message = null;
                if (connection.isServer() || connection.isLoginServer()) {
                    // In state 2 only the login-server connection may answer; the reply is matched
                    // to the LoginMessage still queued there.
                    if (connectionState == 2) {
                        if (!connection.getName().equals("loginServer")) {
                            closeConnection(connection, 1004, true);
                            Logger.warn(TAG, "收到登陆包，但当前连接不是登陆连接，系统异常.");
                            break;
                        }

                        List<SocketMessage> messages = connection.getMessages();
                        if (messages.size() == 0) {
                            Logger.warn(TAG, "无法在消息发送缓冲区中发现登陆消息.");
                            closeConnection(connection, 1004, true);
                            break;
                        }

                        for (SocketMessage mesg : messages) {
                            if (mesg instanceof LoginMessage) {
                                message = mesg;
                                break;
                            }
                        }

                        if (message == null) {
                            Logger.warn(TAG, "无法在消息发送缓冲区中发现登陆消息.");
                            closeConnection(connection, 1004, true);
                            break;
                        }

                        if (((LoginMessage) message).handle(useBuffer, dataBuffer)) {
                            // The state must be 3 before the close, so closeConnection treats it
                            // as the handoff and reports nothing, and before
                            // connectServerWithToken, which accepts only state 3.
                            connectionState = 3;

                            closeConnection(connection, 1001, true);

                            // Takes the long-connection server's address, port and token from the
                            // accepted reply, moving to state 4 and queueing the "server"
                            // endpoint.
                            connectServerWithToken(((LoginMessage) message).getServerIp(), ((LoginMessage) message).getServerPort(), ((LoginMessage) message).getToken());
                        } else {
                            closeConnection(connection, 1004, true);
                        }
                    } else if (connectionState == 5) {
                        // In state 5 the reply must come from the "server" connection, matched to
                        // its queued LongConnectMessage.
                        if (!connection.getName().equals("server")) {
                            closeConnection(connection, 1004, true);
                            Logger.warn(TAG, "收到连接包，但当前连接不是到长连接服务器的连接，系统异常.");
                            break;
                        }

                        List<SocketMessage> messages = connection.getMessages();
                        if (messages.size() == 0) {
                            Logger.warn(TAG, "无法在消息发送缓冲区中发现连接消息.");
                            closeConnection(connection, 1004, true);
                            break;
                        }

                        for (SocketMessage mesg : messages) {
                            if (mesg instanceof LongConnectMessage) {
                                message = mesg;
                                break;
                            }
                        }

                        if (message == null) {
                            Logger.warn(TAG, "无法在消息发送缓冲区中发现连接消息.");
                            closeConnection(connection, 1004, true);
                            break;
                        }

                        boolean handled = message.handle(useBuffer, dataBuffer);
                        // The handshake message is removed whether or not the reply was accepted,
                        // so it never reaches checkMessageTimeouts.
                        messages.remove(message);
                        if (handled) {
                            // State 6 means fully logged in; marking the connection authenticated
                            // lets sendPendingMessages route messages through it.
                            connectionState = 6;
                            connection.setAuthenticated(true);
                            MessageDispatcher.dispatchWhat(9012);

                            // 后台运行时恢复后台检测间隔，前台运行时如已退订则重新发送订阅消息
                            if (!foreground) {
                                // A session that finished while in the background restarts the
                                // slow interval and the 2-minute unsubscribe timer.
                                intervalMs = BACKGROUND_DELAY;
                                backgroundSince = System.currentTimeMillis();
                            } else {
                                if (unsubscribeSent) {
                                    MessageRouter.getInstance().sendSubscribe();
                                    unsubscribeSent = false;
                                }
                            }
                        } else {
                            closeConnection(connection, 1004, true);
                        }
                    }
                } else {
                    // Any other connection is a device answering its LocalLoginMessage; acceptance
                    // marks it authenticated so it can take direct messages.
                    List<SocketMessage> messages = connection.getMessages();
                    if (messages.size() == 0) {
                        Logger.warn(TAG, "无法在消息发送缓冲区中发现连接消息.");
                        closeConnection(connection, 1004, true);
                        break;
                    }

                    for (SocketMessage mesg : messages) {
                        if (mesg instanceof LocalLoginMessage) {
                            message = mesg;
                            break;
                        }
                    }

                    if (message == null) {
                        Logger.warn(TAG, "无法在消息发送缓冲区中发现局域网认证包.");
                        closeConnection(connection, 1004, true);
                        break;
                    }

                    boolean handled = message.handle(useBuffer, dataBuffer);
                    messages.remove(message);
                    if (!handled) {
                        closeConnection(connection, 1004, true);
                        break;
                    }
                    connection.setAuthenticated(true);
                }
                break;
            case 3:
                // Type 3 logs out: all connections close on the next tick and the password is
                // blanked.
                requestLogout();
                AppConfig2.currentUser.setPassword("");
                // The first content byte is sent on as an unsigned decimal string, so byte 0xC8
                // becomes "200".
                MessageDispatcher.dispatchWithObject(10004, String.valueOf(dataBuffer[0] & 0xff));
                break;
            default:
                Logger.warn(TAG, "未识别的包类型" + packetType);
                break;
        }
    }

    /**
     * Removes the named device's connection and its password under the connections lock, then
     * closes the socket; closing the channel also cancels its selection key.
     */
    public void closeDeviceConnection(String deviceId) {
        for (Connection connection : connections) {
            if (connection.getName().equals(deviceId)) {
                SocketChannel channel = connection.getChannel();
                if (channel != null) {
                    try {
                        synchronized (pendingConnections) {// 使用锁避免多线程操作
                            connections.remove(connection);
                            devicePasswords.remove(deviceId);
                        }
                        channel.socket().close();
                        channel.close();
                        // The loop stops right after removing from the list it is iterating, so
                        // the for-each never advances over the changed list.
                        break;
                    } catch (Exception e) {
                        Logger.warn(TAG, "closeDeviceConnect error: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 设备密码，以设备名为键
     */
    public static Map<String, String> devicePasswords = new HashMap<>();
}
