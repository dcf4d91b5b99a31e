package com.rennoza.steward;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrevan.util.ConfigListener;
import com.garrevan.util.ConfigResult;
import com.garrevan.util.DeviceSearchRequest;
import com.garrevan.util.ProtocolUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device packets: header, length and checksum; the search answer that a device in config mode sends. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolUtilTest {

    @Test
    public void aPacketCarriesItsCommandLengthAndTheLowByteOfItsSum() {
        byte[] packet = ProtocolUtil.buildPacket((byte) 6, new byte[] {(byte) 0xF0, 0x20, 0x01});
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB, 6, 3, 0x11, 0, 0, (byte) 0xF0, 0x20, 0x01}, packet);
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB, 1, 0, 0, 0, 0}, ProtocolUtil.buildPacket((byte) 1, null));
        assertEquals(0x1234, ProtocolUtil.readUnsignedShort(new byte[] {0x12, 0x34}, 0));
        assertEquals("1.0.0.127", ProtocolUtil.ipToString(0x7F000001));
    }

    @Test
    public void aSearchAnswerAddsOnlyADeviceInConfigMode() {
        List<ConfigResult> added = new ArrayList<>();
        DeviceSearchRequest request = new DeviceSearchRequest(new ConfigListener() {
            @Override
            public void onStatusChanged(ApConfigCodeMessage codeMessage) {
            }

            @Override
            public void onDeviceAdded(ConfigResult result) {
                added.add(result);
            }

            @Override
            public void onFinish() {
            }
        }, "dev1");
        byte[] search = request.encodeBroadcast();
        assertEquals(6, search[2]);
        assertEquals(4, search[7]);
        // id "dev1", model "m1", json, lan, config state, key of 2 bytes
        byte[] working = {4, 'd', 'e', 'v', '1', 2, 'm', '1', 0, 1, 0, 2, 1, 2};
        assertFalse(request.parseBroadcast(working, null));
        byte[] configuring = working.clone();
        configuring[10] = 1;
        assertTrue(request.parseBroadcast(configuring, null));
        assertEquals("dev1", added.get(0).getDid());
        assertEquals("m1", added.get(0).getModel());
        assertFalse(request.parseBroadcast(new byte[] {4, 'd', 'e', 'v', '1', 9, 'm', '1', 0, 1}, null));
        assertEquals(1, added.size());
    }
}
