/*
 * Keeps one TCP connection to a host and port and moves raw byte arrays over it, logging each one
 * as hex. connect2 opens the socket, retrying on failure, then wraps its streams in data streams.
 * send and receive use those streams and do nothing while they are null. close releases all three
 * and resets them, so connect2 must run again before later I/O.
 */
package com.garrevan.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Socket通信辅助类
 */
public class SocketClient {
    private Socket           socket       = null;
    private DataOutputStream outputStream = null;
    private DataInputStream  inputStream  = null;
    private static final String TAG = "j";
    private boolean          connected    = false;

    /**
     * Returns true once a socket is connected, even if building the streams then fails; in that
     * case send and receive stay no-ops.
     */
    public boolean connect2(String ip, int port) {
        int i = 0;

        // 最多尝试连接3次，仅在连接失败时计数
        for (; socket == null || !socket.isConnected(); ) {
            // i grows only when an attempt throws, so three failures end the loop with no
            // connection and the method returns false.
            if (i >= 3)
                break;
            FileLogger.info(TAG,
                    "第" + (i + 1) + "次连接socket，" + "ip:" + ip + " and port:" + port);
            try {
                if (socket != null) {
                    socket.close();
                }

                // Waits one second before each retry, never before the first attempt.
                if (i > 0) {
                    Thread.sleep(1000L);
                }

                InetAddress inetAddress = InetAddress.getByName(ip);
                InetSocketAddress remoteAddr = new InetSocketAddress(inetAddress,
                        port);
                socket = new Socket();
                socket.connect(remoteAddr, 30000);// 超时设定
                // The 15-second read timeout makes a stalled readFully in receive throw instead of
                // blocking forever.
                socket.setSoTimeout(15000);// 超时设定

            } catch (Exception e) {
                FileLogger.error(TAG, e.toString());
                i++;
            }
        }

        if (socket != null && socket.isConnected()) {
            connected = true;
            try {

                // Streams are built only when absent, so they last until close nulls them.
                if (outputStream == null) {
                    outputStream = new DataOutputStream(
                            socket.getOutputStream());
                }

                if (inputStream == null) {
                    inputStream = new DataInputStream(socket.getInputStream());
                }

            } catch (IOException e) {
                FileLogger.error(TAG, e.toString());
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 接收响应消息
     */
    public void receive(byte[] receiveData) throws IOException {

        // 空数据判断
        if (inputStream == null || receiveData == null) {
            // A null buffer or missing stream returns without reading or throwing.
            return;
        }

        // 读取响应消息
        inputStream.readFully(receiveData, 0, receiveData.length);
        // Reached only after readFully has filled the whole buffer; a stream ending early throws
        // EOFException first.
        FileLogger.info(TAG, "receive data:" + ProtocolUtil.toHexString(receiveData));

    }

    public void send(byte[] sendData) throws IOException {
        if (outputStream != null) {
            outputStream.write(sendData);
            // Flushing pushes the buffered bytes to the socket at once.
            outputStream.flush();
            FileLogger.info(TAG,
                    "Send data:" + ProtocolUtil.toHexString(sendData));
        }
    }

    public synchronized void close() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }

            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            FileLogger.error(TAG, e.getMessage());
        }

    }
}
