package com.ralvitra.bleconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The packet and AES helpers the BLE configuration rests on, and the app's own resources under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleConfigPacketTest {

	@Test
	public void encryptedPayloadDecryptsWithTheSameKeyAndVector() throws Exception {
		byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
		byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
		byte[] plain = "{\"ssid\":\"home\",\"pwd\":\"secret\"}".getBytes(StandardCharsets.UTF_8);

		byte[] sealed = AesEncryptor.encrypt(plain, key, iv);
		assertEquals(0, sealed.length % 16);
		assertArrayEquals(sealed, com.garrevan.util.AesCipher.encrypt(plain, key, iv));

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		assertArrayEquals(plain, cipher.doFinal(sealed));
	}

	@Test
	public void integersTravelBigEndian() {
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, BleUtils.intToBytes(0x12345678));
		assertArrayEquals(new byte[] {0x01, 0x02}, BleUtils.intToBytesOfLength(0x0102, 2));
		assertEquals(0x12345678, BleUtils.bytesToInt(BleUtils.intToBytes(0x12345678)));
		assertEquals(" 0A FF", BleUtils.bytesToHex(new byte[] {0x0a, (byte) 0xff}));
	}

	@Test
	public void deviceNameIsReadFromTheAdvertisement() {
		byte[] record = {0x02, 0x01, 0x06, 0x05, 0x09, 'S', 't', '-', '1', 0x00};
		assertEquals("St-1", BleUtils.parseDeviceName(record));
		assertNull(BleUtils.parseDeviceName(new byte[] {0x02, 0x01, 0x06, 0x00}));
	}

	@Test
	public void sdkStringIdsReadTheAppsOwnStrings() {
		assertEquals(RuntimeEnvironment.getApplication().getString(com.rennoza.steward.R.string.foreground_service),
				RuntimeEnvironment.getApplication().getString(com.ixritec.ralvitra.R.string.foreground_service));
		assertEquals("Steward", RuntimeEnvironment.getApplication().getString(com.ixritec.scene.R.string.app_name));
	}
}
