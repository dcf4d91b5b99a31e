/*
 * Stand-in for a camera device, on 127.0.0.1: it takes the video session that the cloud stand-in handed out
 * (CameraRoutes) and speaks the plain protocol of stub.videosdk.ShadowSDKUtil, the stand-in of the video
 * SDK's native library: a line {"session","target","openId"} answered {"code":0} (or CODE_REFUSED for
 * a session the cloud didn't hand out for this camera), then frames type(1: 0 video, 1 audio) length(4)
 * data both ways. Not a camera: the frames it sends are the ones a test gives it (send), and the frames the
 * phone sends back (talk-back) are kept in received.
 */
package stub.device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import stub.videosdk.ShadowSDKUtil;

public class CameraDevice {

    public static final int CODE_REFUSED = 4;

    /** A frame: 0 video, 1 audio. */
    public static class Frame {
        public final int type;
        public final byte[] data;

        Frame(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    public final String did;
    private ServerSocket server;
    private final Set<String> sessions = new CopyOnWriteArraySet<>();
    private final List<DataOutputStream> viewers = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /** The frames the phone sent (talk-back). */
    public final List<Frame> received = new CopyOnWriteArrayList<>();

    public CameraDevice(String did) {
        this.did = did;
    }

    public void start() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "CameraDevice");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** A session the cloud handed out for this camera. */
    public void allow(String session) {
        sessions.add(session);
    }

    /** Number of phones watching now. */
    public int viewers() {
        return viewers.size();
    }

    /** Sends a frame (0 video, 1 audio) to the phones watching. */
    public void send(int type, byte[] data) throws IOException {
        for (DataOutputStream out : viewers) {
            synchronized (out) {
                out.writeByte(type);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        }
    }

    /** Ends every session, as a camera going offline does. */
    public void hangUp() {
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void stop() throws IOException {
        hangUp();
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread viewer = new Thread(() -> serve(socket), "CameraDevice-viewer");
                viewer.setDaemon(true);
                viewer.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        sockets.add(socket);
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            JsonObject hello = JsonParser.parseString(ShadowSDKUtil.readLine(in)).getAsJsonObject();
            boolean allowed = sessions.contains(hello.get("session").getAsString())
                    && did.equals(hello.get("target").getAsString());
            out.write(("{\"code\":" + (allowed ? 0 : CODE_REFUSED) + "}\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (!allowed) {
                return;
            }
            viewers.add(out);
            while (true) {
                int type = in.readUnsignedByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                received.add(new Frame(type, data));
            }
        } catch (IOException | RuntimeException e) {
            // the phone stopped, or hangUp
        } finally {
            viewers.remove(out);
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
