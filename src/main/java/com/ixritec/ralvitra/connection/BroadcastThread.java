/*
 * Searches the local network for devices by UDP broadcast while Wi-Fi is connected, first with a
 * binary probe and then with a JSON probe. Each search sends from a fresh socket to the limited
 * broadcast address, then reads replies on that socket until none arrives for two seconds, passing
 * each valid reply and its sender address to a LanBroadcastMessage.
 */
package com.ixritec.ralvitra.connection;

import com.ixritec.ralvitra.socket.message.session.LanBroadcastMessage;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.NetworkUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

public class BroadcastThread extends Thread{
	
	private static final String TAG = BroadcastThread.class.getSimpleName();
	public final static int BROADCAST_PORT = 7680;
	
	private final static int JSON_PORT = 7682;
	
	public BroadcastThread() {
		this.setName("Broadcast");
	}
	private void broadcastBinary() {
		DatagramSocket socket = null;
		try {
			Logger.info(TAG, "发送广播包");
			socket = new DatagramSocket();
			
			// A two-second wait with no packet throws SocketTimeoutException, which ends the
			// endless read loop below through the catch block.
			socket.setSoTimeout(2000);
			LanBroadcastMessage bm = new LanBroadcastMessage();
			byte[] buffer = bm.encode(null);
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length,
					InetAddress.getByName("255.255.255.255"), BROADCAST_PORT);
			for (int i = 0; i < 1; i++) {
				socket.send(packet);
				Thread.sleep(200);
			}
			byte[] inBuf = new byte[512];
			while (true) {
				packet = new DatagramPacket(inBuf, inBuf.length);
				socket.receive(packet);
				
				// Stores the sender's IP before parsing, so handle can tell which device replied.
				bm.setDeviceKey(packet.getAddress().getHostAddress());
				
				// Expected layout: two header bytes, a command byte that must be 11, a body
				// length, a checksum, then the body from offset 7; bytes 5 and 6 are not read.
				if (inBuf[0] == (byte) 0xAA && inBuf[1] == (byte) 0xBB) {
					int cmd = inBuf[2] & 0xFF;
					if (cmd != 11) {
						Logger.error(TAG, "广播命令码错误.");
						continue;
					}
					int dataLen = inBuf[3] & 0xFF;
					int checksum = inBuf[4] & 0xFF;
					byte[] body = new byte[dataLen];
					System.arraycopy(inBuf, 7, body, 0, dataLen);
					int sum = 0;
					for (int i = 0; i < dataLen; i++) {
						sum += body[i] & 0xFF;
					}
					// Checksum is the body's byte sum modulo 256, e.g. bytes 0x80 and 0x90 sum to
					// 0x110, kept as 0x10.
					sum = sum & 0xFF;
					if (sum == checksum) {
						bm.handle(body, null);
					} else {
						Logger.error(TAG, "广播包数据校验和错误" + sum + "  " + checksum);
					}

				} else {
					Logger.error(TAG, "广播包数据头错误.");
				}
			}
		} catch (Exception e) {
			// 接收超时或出错时结束
		}finally {
			if(socket != null)
				socket.close();
		}
	}
	
	private void broadcastJson() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			
			socket.setSoTimeout(2000);
			LanBroadcastMessage bm = new LanBroadcastMessage();
			
			DatagramPacket packet = new DatagramPacket(bm.buildLanSearch(), bm
					.buildLanSearch().length, InetAddress
					.getByName("255.255.255.255"), JSON_PORT);
			// The JSON probe is sent three times, 200 ms apart, before listening.
			for (int i = 0; i < 3; i++) {
				socket.send(packet);
				Thread.sleep(200);
			}
			byte[] buffer = new byte[512];
			while (true) {
				packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				bm.setDeviceKey(packet.getAddress().getHostAddress());
				
				String json = new String(packet.getData(), 0, packet.getLength());
				
				bm.handle(new JSONObject(json));
			}
		} catch (Exception e) {
			// 接收超时或出错时结束
		}finally {
			if(socket != null)
				socket.close();
		}
	}
	@Override
	public void run() {
		// Running both searches in this one thread keeps them in order, so the JSON probe starts
		// only after binary replies have stopped.
		if(NetworkUtil.isWifiConnected(AppConfig2.context)){
			this.broadcastBinary();
			this.broadcastJson();
		}
	}

}
