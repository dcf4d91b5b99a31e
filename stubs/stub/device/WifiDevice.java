/*
 * Stand-in for a Wi-Fi device waiting to be configured, on 127.0.0.1: what com.garrevan.util.SmartConfigManager
 * and SocketClient talk to. Not a real device.
 *
 *   smart config  UDP 7683: the phone's broadcast packets carry its payload in their lengths, three packets a
 *                 byte (index and byte in the first two, a check in the third) after empty packets; index 1
 *                 holds the payload's length. Payload = phone ip(4, low byte first) + port(2) + password + 0 +
 *                 ssid + 0 + mode + xor of all before. Once whole and checked, the device answers
 *                 {"did","pin","type"} by UDP to the phone's ip, port + 1.
 *   access point  TCP 7681: AA BB 17 len check 0 0 + ssidLen ssid pwdLen pwd secType codeLen scanCode, answered
 *                 by 9 bytes whose last two are the result, low byte first (0 accepted).
 *   search        UDP 7680: AA BB 06 ... (DeviceSearchRequest) answered, once the access point got a Wi-Fi,
 *                 by AA BB 0B len sum 0 0 + idLen id modelLen model json(0) lan(1) configState(1) keyLen key.
 */
package stub.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class WifiDevice {

    public static final int SMART_CONFIG_PORT = 7683;
    public static final int SEARCH_PORT = 7680;
    public static final int AP_PORT = 7681;

    private final String did;
    private final String pin;
    private final String model;
    private volatile boolean answers = true;
    private volatile String ssid;
    private volatile String password;
    private volatile String scanCode;
    private volatile boolean apConfigured;
    private DatagramSocket smartSocket;
    private DatagramSocket searchSocket;
    private ServerSocket apSocket;

    /** pin: the device's 32-character secret, of which the app encrypts the bind key. */
    public WifiDevice(String did, String pin, String model) {
        this.did = did;
        this.pin = pin;
        this.model = model;
    }

    public synchronized void start() throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        smartSocket = new DatagramSocket(null);
        smartSocket.setReuseAddress(true);
        smartSocket.bind(new InetSocketAddress(local, SMART_CONFIG_PORT));
        searchSocket = new DatagramSocket(null);
        searchSocket.setReuseAddress(true);
        searchSocket.bind(new InetSocketAddress(local, SEARCH_PORT));
        apSocket = new ServerSocket();
        apSocket.setReuseAddress(true);
        apSocket.bind(new InetSocketAddress(local, AP_PORT));
        daemon(this::smartConfig, "WifiDevice-smart");
        daemon(this::search, "WifiDevice-search");
        daemon(this::accessPoint, "WifiDevice-ap");
    }

    public synchronized void stop() {
        smartSocket.close();
        searchSocket.close();
        try {
            apSocket.close();
        } catch (IOException ignored) {
        }
    }

    /** A device that takes the Wi-Fi but never answers (out of range of the router, say). */
    public void setAnswers(boolean answers) {
        this.answers = answers;
    }

    /** The Wi-Fi name the device received, or null. */
    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    /** The scan code the access point received, or null. */
    public String getScanCode() {
        return scanCode;
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    // ---- smart config ----

    private void smartConfig() {
        byte[] buffer = new byte[1500];
        int[] triplet = new int[3];
        int phase = 0;
        int[] payload = null;
        boolean[] got = null;
        while (!smartSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                smartSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            int length = packet.getLength();
            if (length == 0) {
                phase = 0;
                continue;
            }
            triplet[phase++] = length;
            if (phase < 3) {
                continue;
            }
            phase = 0;
            if (triplet[2] != (128 | ((triplet[1] ^ triplet[0]) & 0x7f)) || triplet[1] < 128) {
                continue;
            }
            boolean high = triplet[0] >= 64;
            int index = high ? triplet[0] - 64 : triplet[0];
            int value = high ? triplet[1] : triplet[1] - 128;
            if (index == 1) {
                if (payload == null || payload.length != value) {
                    payload = new int[value];
                    got = new boolean[value];
                }
            } else if (payload != null && index - 2 < payload.length) {
                payload[index - 2] = value;
                got[index - 2] = true;
                if (complete(got) && received(payload, packet.getAddress())) {
                    payload = null;
                }
            }
        }
    }

    private static boolean complete(boolean[] got) {
        for (boolean b : got) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    private boolean received(int[] payload, InetAddress from) {
        int check = 0;
        for (int i = 0; i < payload.length - 1; i++) {
            check ^= payload[i];
        }
        if (payload.length < 10 || check != payload[payload.length - 1]) {
            return false;
        }
        byte[] text = new byte[payload.length - 9];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) payload[6 + i];
        }
        String credentials = new String(text, StandardCharsets.UTF_8);
        int zero = credentials.indexOf('\0');
        password = credentials.substring(0, zero);
        ssid = credentials.substring(zero + 1);
        if (answers) {
            String phone = payload[0] + "." + payload[1] + "." + payload[2] + "." + payload[3];
            int port = (payload[4] << 8 | payload[5]) + 1;
            byte[] answer = ("{\"did\":\"" + did + "\",\"pin\":\"" + pin + "\",\"type\":\"" + model + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket socket = new DatagramSocket()) {
                for (int i = 0; i < 3; i++) {
                    socket.send(new DatagramPacket(answer, answer.length, InetAddress.getByName(phone), port));
                }
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    // ---- access point ----

    private void accessPoint() {
        while (!apSocket.isClosed()) {
            try (Socket socket = apSocket.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[7];
                in.readFully(head);
                byte[] body = new byte[head[3] & 0xff];
                in.readFully(body);
                int result = apRequest(head, body);
                byte[] answer = new byte[9];
                answer[0] = (byte) 0xAA;
                answer[1] = (byte) 0xBB;
                answer[2] = 0x17;
                answer[7] = (byte) result;
                answer[8] = (byte) (result >> 8);
                OutputStream out = socket.getOutputStream();
                out.write(answer);
                out.flush();
            } catch (IOException e) {
                if (apSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    /** 0 when the packet is whole and carries a Wi-Fi name, else 1. */
    private int apRequest(byte[] head, byte[] body) {
        int sum = (head[5] & 0xff) + (head[6] & 0xff);
        for (byte b : body) {
            sum += b & 0xff;
        }
        if (head[0] != (byte) 0xAA || head[1] != (byte) 0xBB || head[2] != 0x17 || (sum & 0xff) != (head[4] & 0xff)) {
            return 1;
        }
        int index = 0;
        int ssidLength = body[index++] & 0xff;
        String name = new String(body, index, ssidLength, StandardCharsets.UTF_8);
        index += ssidLength;
        int passwordLength = body[index++] & 0xff;
        String pwd = new String(body, index, passwordLength, StandardCharsets.UTF_8);
        index += passwordLength + 1;
        int codeLength = body[index++] & 0xff;
        if (name.isEmpty()) {
            return 1;
        }
        ssid = name;
        password = pwd;
        scanCode = new String(body, index, codeLength, StandardCharsets.UTF_8);
        apConfigured = true;
        return 0;
    }

    // ---- search ----

    private void search() {
        byte[] buffer = new byte[512];
        while (!searchSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                searchSocket.receive(packet);
                if (packet.getLength() < 7 || buffer[0] != (byte) 0xAA || buffer[1] != (byte) 0xBB || buffer[2] != 6
                        || !apConfigured || !answers) {
                    continue;
                }
                byte[] data = searchAnswer();
                byte[] answer = new byte[7 + data.length];
                answer[0] = (byte) 0xAA;
                answer[1] = (byte) 0xBB;
                answer[2] = 11;
                answer[3] = (byte) data.length;
                int sum = 0;
                for (byte b : data) {
                    sum += b & 0xff;
                }
                answer[4] = (byte) sum;
                System.arraycopy(data, 0, answer, 7, data.length);
                searchSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private byte[] searchAnswer() {
        byte[] id = did.getBytes(StandardCharsets.UTF_8);
        byte[] type = model.getBytes(StandardCharsets.UTF_8);
        byte[] key = pin.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[1 + id.length + 1 + type.length + 3 + 1 + key.length];
        int index = 0;
        data[index++] = (byte) id.length;
        System.arraycopy(id, 0, data, index, id.length);
        index += id.length;
        data[index++] = (byte) type.length;
        System.arraycopy(type, 0, data, index, type.length);
        index += type.length;
        data[index++] = 0;
        data[index++] = 1;
        data[index++] = 1;
        data[index++] = (byte) key.length;
        System.arraycopy(key, 0, data, index, key.length);
        return data;
    }
}
