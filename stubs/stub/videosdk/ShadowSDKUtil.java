/*
 * Stand-in for the video SDK's native library (libVideoSDK, loaded by com.garrevan.videosdk.sdk.SDKUtil),
 * which can't be had: the native methods of SDKUtil (initSDK, sendData, stop) written in Java, for the
 * app's run under Robolectric. Not the maker's P2P/relay protocol: a plain one that the camera stand-in
 * (stub.device.CameraDevice) speaks on 127.0.0.1.
 *
 * Why a Robolectric shadow: a JVM finds a native method's body only in a loaded JNI library, and a library
 * built here would tie the run to one CPU (Arm or x86). Robolectric, the app's host, already replaces the
 * native methods of Android's own classes with Java shadows; src/test/resources/robolectric.properties
 * instruments com.garrevan.videosdk and registers this shadow, so SDKUtil stays as written (its
 * System.loadLibrary fails, is caught and logged, as on a phone without the library) and
 * SDKUtil.getInstance().initSDK(...) lands here.
 *
 * Protocol: initSDK connects to the session's P2P address, else to its relay address, and sends one line
 * {"session","target","openId"}; the camera answers one line {"code":0} (or another code: refused), then
 * both sides send frames: type(1: 0 video, 1 audio) length(4, big-endian) data. Camera frames go to
 * StatusCallback.onVideoData / onAudioData (size, type, index, time in ms since playing, flags 0);
 * sendData(data, type) sends the phone's frames (the callers pass 0 video, 1 audio).
 * Status: 0 playing, 1 the camera can't be reached, 3 the session is refused, 5 stopped (stop() or the
 * camera hung up).
 */
package stub.videosdk;

import com.garrevan.videosdk.sdk.SDKUtil;
import com.garrevan.videosdk.sdk.SdkConfig;
import com.garrevan.videosdk.sdk.StatusCallback;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SDKUtil.class)
public class ShadowSDKUtil {

    public static final int PLAYING = 0;
    public static final int UNREACHABLE = 1;
    public static final int REFUSED = 3;
    public static final int STOPPED = 5;

    private Socket socket;
    private DataOutputStream out;

    @Implementation
    protected void initSDK(SdkConfig config, StatusCallback callback) {
        stop();
        Thread session = new Thread(() -> play(config, callback), "VideoSDK");
        session.setDaemon(true);
        session.start();
    }

    @Implementation
    protected synchronized int sendData(byte[] data, int type) {
        if (out == null) {
            return -1;
        }
        try {
            out.writeByte(type);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            return data.length;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            out = null;
        }
    }

    private void play(SdkConfig config, StatusCallback callback) {
        Socket connected = connect(config.getP2pServerIp(), config.getP2pPort());
        if (connected == null) {
            connected = connect(config.getRelayServerIp(), config.getRelayPort());
        }
        if (connected == null) {
            callback.onStatus(UNREACHABLE);
            return;
        }
        try {
            DataOutputStream output = new DataOutputStream(connected.getOutputStream());
            JsonObject hello = new JsonObject();
            hello.addProperty("session", config.getSession());
            hello.addProperty("target", config.getTarget());
            hello.addProperty("openId", config.getOpenId());
            output.write((hello + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            DataInputStream input = new DataInputStream(connected.getInputStream());
            String answer = readLine(input);
            if (JsonParser.parseString(answer).getAsJsonObject().get("code").getAsInt() != 0) {
                connected.close();
                callback.onStatus(REFUSED);
                return;
            }
            synchronized (this) {
                socket = connected;
                out = output;
            }
            callback.onStatus(PLAYING);
            long start = System.currentTimeMillis();
            int index = 0;
            while (true) {
                int type = input.readUnsignedByte();
                byte[] data = new byte[input.readInt()];
                input.readFully(data);
                int time = (int) (System.currentTimeMillis() - start);
                if (type == 1) {
                    callback.onAudioData(data, data.length, type, index++, time, 0);
                } else {
                    callback.onVideoData(data, data.length, type, index++, time, 0);
                }
            }
        } catch (IOException | RuntimeException e) {
            // stop() or the camera closed the session
        }
        synchronized (this) {
            if (socket == connected) {
                socket = null;
                out = null;
            }
        }
        callback.onStatus(STOPPED);
    }

    /** One line, byte by byte: the frames that follow it stay in the stream. */
    public static String readLine(DataInputStream input) throws IOException {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        for (int b = input.readUnsignedByte(); b != '\n'; b = input.readUnsignedByte()) {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }

    private static Socket connect(String host, int port) {
        if (host == null || host.isEmpty() || port <= 0) {
            return null;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 3000);
            return socket;
        } catch (IOException e) {
            return null;
        }
    }
}
