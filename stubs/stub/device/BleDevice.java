/*
 * Stand-in for a Bluetooth LE device module, the one that com.ralvitra.bleconfig talks to. Not a real device: a
 * plain peripheral that the phone's Bluetooth stack (Robolectric's shadows, in the tests) reaches through the
 * callback that attach() wraps around the phone's own.
 *
 *   advertising  flags, the complete local name "MTLINK_<model>", manufacturer data: Bluetooth MAC(6) 0(6)
 *                Wi-Fi MAC(6) and 1 when it can be controlled over Bluetooth.
 *   GATT         service A00A: B002 written by the phone, B003 notifying the phone, B006 the module log.
 *   packets      head(80) cmd len payload. Notifications switched on: connect confirm (01, config type 0:
 *                no third-party model). Connect data (02: mtu, timestamp(4), 16 bytes): ack (00); a timestamp
 *                (the control connection's) must come encrypted with its key (AES/CBC, the key as its IV) in
 *                the 16 bytes, else no ack. Wi-Fi name (03), password (04): ack (00). Search
 *                (07): connection states (09: Wi-Fi 6, network 1, server 2), then the search reply (08):
 *                idLen id modelLen model 0 0 0 keyLen key; or, when the home Wi-Fi refuses the password,
 *                the connection state 3 alone. Query (0B): its attributes (0C); control (0D: attributes, each
 *                flags|lenHigh lenLow aid(2) value): kept, and the ones set notified (0C) in the same form.
 */
package stub.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BleDevice {

    public static final UUID SERVICE = uuid("A00A");
    public static final UUID WRITE = uuid("B002");
    public static final UUID NOTIFY = uuid("B003");
    public static final UUID LOG = uuid("B006");
    private static final UUID CLIENT_CONFIG = uuid("2902");

    private final String mac;
    private final String wifiMac;
    private final String did;
    private final String model;
    private final byte[] key;
    private final BluetoothGattService service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean answers = true;
    private volatile String ssid;
    private volatile String password;
    private volatile String routerPassword;
    /** Its attributes: aid -> the attribute as it goes over the air (flags|lenHigh lenLow aid(2) value). */
    private final Map<Integer, byte[]> attrs = new ConcurrentHashMap<>();

    /** mac: its Bluetooth address (AA:BB:..), wifiMac: its Wi-Fi MAC in 12 hex digits, key: its control key. */
    public BleDevice(String mac, String wifiMac, String did, String model, byte[] key) {
        this.mac = mac;
        this.wifiMac = wifiMac;
        this.did = did;
        this.model = model;
        this.key = key;
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notifying(NOTIFY));
        service.addCharacteristic(notifying(LOG));
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    public String getName() {
        return "MTLINK_" + model;
    }

    public String getMac() {
        return mac;
    }

    public BluetoothGattService getService() {
        return service;
    }

    /** A device that takes the connection but never answers (its module hung, say). */
    public void setAnswers(boolean answers) {
        this.answers = answers;
    }

    /** The home Wi-Fi's password, which the device needs to join it (null: any password joins). */
    public void setRouterPassword(String routerPassword) {
        this.routerPassword = routerPassword;
    }

    /** The Wi-Fi name and password that the phone wrote to it. */
    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    /** Sets a number attribute (aid), as the device's own state. */
    public void setAttr(int aid, int value) {
        attrs.put(aid, ByteBuffer.allocate(8).put((byte) 0).put((byte) 4).putShort((short) aid).putInt(value).array());
    }

    /** A number attribute's value (aid), as the device holds it. */
    public int getAttr(int aid) {
        return ByteBuffer.wrap(attrs.get(aid), 4, 4).getInt();
    }

    /** What it advertises (the scan record's bytes). */
    public byte[] getScanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        byte[] name = getName().getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        out.write(20);
        out.write(0xFF);
        byte[] bt = hex(mac.replace(":", ""));
        out.write(bt, 0, 6);
        out.write(new byte[6], 0, 6);
        out.write(hex(wifiMac), 0, 6);
        out.write(1);
        return out.toByteArray();
    }

    /**
     * The phone connected to it (gatt, with the phone's callback): the connection comes up, and the returned
     * callback, put in the phone's place, passes everything on to the phone and lets the device read what the
     * phone writes.
     */
    public BluetoothGattCallback attach(final BluetoothGatt gatt, final BluetoothGattCallback phone) {
        handler.post(() -> phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED));
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                phone.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(g, descriptor, status);
                if (NOTIFY.equals(descriptor.getCharacteristic().getUuid())) {
                    answer(g, phone, packet(0x01, new byte[] {0, 0}));
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                phone.onCharacteristicWrite(g, c, status);
                if (WRITE.equals(c.getUuid())) {
                    received(g, phone, value);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                phone.onCharacteristicChanged(g, c);
            }
        };
    }

    private void received(BluetoothGatt gatt, BluetoothGattCallback phone, byte[] data) {
        if (data.length < 3) {
            return;
        }
        byte[] payload = new byte[Math.min(data[2] & 0xFF, data.length - 3)];
        System.arraycopy(data, 3, payload, 0, payload.length);
        switch (data[1]) {
            case 0x02:
                if (keyAccepted(payload)) {
                    answer(gatt, phone, packet(0x00, new byte[0]));
                }
                break;
            case 0x03:
                ssid = new String(payload, StandardCharsets.UTF_8);
                answer(gatt, phone, packet(0x00, new byte[0]));
                break;
            case 0x04:
                password = new String(payload, StandardCharsets.UTF_8);
                answer(gatt, phone, packet(0x00, new byte[0]));
                break;
            case 0x07:
                if (routerPassword != null && !routerPassword.equals(password)) {
                    answer(gatt, phone, packet(0x09, new byte[] {3}));
                    break;
                }
                for (int state : new int[] {6, 1, 2}) {
                    answer(gatt, phone, packet(0x09, new byte[] {(byte) state}));
                }
                answer(gatt, phone, packet(0x08, searchReply()));
                break;
            case 0x0B:
                answer(gatt, phone, packet(0x0C, attributes(attrs.keySet())));
                break;
            case 0x0D:
                answer(gatt, phone, packet(0x0C, attributes(set(payload))));
                break;
            default:
                break;
        }
    }

    /** The connect data: no timestamp (configuration), or the timestamp that its 16 bytes decrypt to. */
    private boolean keyAccepted(byte[] payload) {
        int timestamp = ByteBuffer.wrap(payload, 1, 4).getInt();
        if (timestamp == 0) {
            return true;
        }
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            byte[] plain = aes.doFinal(Arrays.copyOfRange(payload, 5, 21));
            return String.valueOf(timestamp).equals(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    /** Keeps the attributes a control sets; returns their aids. */
    private List<Integer> set(byte[] payload) {
        List<Integer> aids = new ArrayList<>();
        for (int i = 0; i + 4 <= payload.length; ) {
            int len = (payload[i] & 0x1F) * 256 + (payload[i + 1] & 0xFF);
            int aid = ((payload[i + 2] & 0xFF) << 8) | (payload[i + 3] & 0xFF);
            attrs.put(aid, Arrays.copyOfRange(payload, i, Math.min(i + 4 + len, payload.length)));
            aids.add(aid);
            i += 4 + len;
        }
        return aids;
    }

    private byte[] attributes(Iterable<Integer> aids) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int aid : aids) {
            out.write(attrs.get(aid), 0, attrs.get(aid).length);
        }
        return out.toByteArray();
    }

    private byte[] searchReply() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] id = did.getBytes(StandardCharsets.UTF_8);
        byte[] m = model.getBytes(StandardCharsets.UTF_8);
        out.write(id.length);
        out.write(id, 0, id.length);
        out.write(m.length);
        out.write(m, 0, m.length);
        out.write(new byte[3], 0, 3);
        out.write(key.length);
        out.write(key, 0, key.length);
        return out.toByteArray();
    }

    private static byte[] packet(int cmd, byte[] payload) {
        byte[] p = new byte[payload.length + 3];
        p[0] = (byte) 0x80;
        p[1] = (byte) cmd;
        p[2] = (byte) payload.length;
        System.arraycopy(payload, 0, p, 3, payload.length);
        return p;
    }

    /** Notifies the phone on B003, after the write that asked for it has ended, as a radio does. */
    private void answer(final BluetoothGatt gatt, final BluetoothGattCallback phone, final byte[] packet) {
        if (!answers) {
            return;
        }
        final BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
        handler.post(() -> {
            notify.setValue(packet);
            phone.onCharacteristicChanged(gatt, notify);
        });
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
