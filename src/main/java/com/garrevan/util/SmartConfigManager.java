/*
 * Provisions a device onto a Wi-Fi router in two ways. In smart config, the router credentials are
 * encoded into the lengths of UDP broadcast packets and into multicast destination addresses,
 * while the phone waits for a JSON reply on a random local port. In AP config, the phone joins the
 * device's own hotspot, sends a framed credentials packet over TCP and then reconnects to the
 * router. SearchDeviceThread runs alongside both paths: it broadcasts a search request and
 * validates the replies. All worker threads share the `stopped` flag, `listener`, `wifiUtil` and
 * the router fields, and AP tasks are cancelled through the name-keyed `taskStates` map.
 */
package com.garrevan.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.garrevan.base.util.WifiUtil;

/**
 * Each start method overwrites fields such as stopped, localPort, listener and the router
 * credentials, and every worker thread it spawns reads those same fields.
 */
public class SmartConfigManager {
	/**
	 * Static and set by every constructor, so the last-constructed instance's application context
	 * is used by all instances and by broadcastAddress().
	 */
	public static Context appContext;
	/**
	 * Cleared by each start method and set by stopTask, the 60-second timeout, a received add
	 * reply or a matched search reply; every worker loop polls it to decide whether to continue.
	 */
	private boolean stopped = false; // 标记结束
	private String deviceSsid; // 设备热点Ssid
	private ServerSocket serverSocket = null; // Server socket
	private String scanCode; // 设备扫描码
	/**
	 * Chosen at random by SmartConfigThread: TCP listens on it, the reply UDP socket uses
	 * localPort + 1, and the value is packed into the payload so the device can answer.
	 */
	private int localPort = 0; // 本地监听端口
	WifiUtil wifiUtil = null; // wifi工具
	static final String TAG = "b";
	/**
	 * A value of 1 sets bit 5 of the payload flag byte in buildPayload; any other value leaves
	 * that bit clear.
	 */
	private int configMode = 1;
	/**
	 * Compared with the response code returned by sendAndReceive in BindDeviceThread.
	 */
	private final int MODEL_NOT_MATCH_CODE = 2301;//设备配网页面与本次配网选择的配网页面类型不一致错误码
	private ConfigListener listener; // 配网回调
	/**
	 * Maps a BindDeviceThread name to whether that AP task may go on. startApConfig and stopTask
	 * set every existing entry to false, and the waiting helpers poll it through isTaskRunning;
	 * entries are never removed.
	 */
	private Map<String, Boolean> taskStates = new HashMap<String, Boolean>(6); // 运行中的任务列表
	/**
	 * Incremented by each startApConfig call, so every BindDeviceThread gets a fresh name and its
	 * own map entry.
	 */
	private int taskCounter = 0;

	/**
	 * Set true only by startApConfig and false by startSmartConfigThread; stopTask performs its AP
	 * cancel steps only while it is true.
	 */
	private boolean running = false; // 配网是否开启

	String routeSsid = null, routePassword = null;

	public SmartConfigManager(Context context) {
		appContext = context.getApplicationContext();
	}

	public SmartConfigManager(Context context, int mode, ConfigListener listener) {
		appContext = context.getApplicationContext();
		this.configMode = mode;
		this.listener = listener;
	}

	/**
	 * 判断指定的任务是否正在运行中
	 * 
	 * @param taskName
	 *            任务名
	 * @return true运行中，false运行终止
	 */
	public boolean isTaskRunning(String taskName) {
		// Returns false when the map is empty; otherwise the result is the stored flag for this
		// name.
		if (!taskStates.isEmpty() && taskStates.get(taskName)) {
			return true;
		}
		return false;
	}

	/**
	 * 以模式0开始配网，ssid为空时只搜索设备
	 *
	 * @param scanCode device scanCode
	 * @param ssid     Wi-Fi ssid
	 * @param password Wi-Fi password
	 */
	public void startBroadcastConfigMode0(String scanCode, String ssid,
										  String password) {
		// The static flag is later packed into the payload flag byte by buildPayload, so it must
		// be set before the smart-config thread builds the payload; this is the only difference
		// from startBroadcastConfigMode1.
		ConfigConstants.configFlags = 0;
		// Only null triggers search-only mode, so an empty ssid still starts smart config; the
		// search thread receives the scanCode as its argument.
		if (ssid == null) {
			stopped = false;
			Thread searchDevice = new SearchDeviceThread(scanCode);
			searchDevice.start();
		} else {
			startSmartConfigThread(scanCode, ssid, password);
		}
	}

	/**
	 * 以模式1开始配网，ssid为空时只搜索设备
	 *
	 * @param scanCode device scanCode
	 * @param ssid     Wi-Fi ssid
	 * @param password Wi-Fi password
	 */
	public void startBroadcastConfigMode1(String scanCode, String ssid,
										  String password) {
		ConfigConstants.configFlags = 1;
		if (ssid == null) {
			stopped = false;
			Thread searchDevice = new SearchDeviceThread(scanCode);
			searchDevice.start();
		} else {
			startSmartConfigThread(scanCode, ssid, password);
		}
	}

	public WifiUtil getWifiUtil() {
		// Creates the helper lazily, then takes a Wi-Fi lock and refreshes scan results once;
		// later calls reuse the same instance.
		if (wifiUtil == null) {
			wifiUtil = new WifiUtil(appContext);
			wifiUtil.createWifiLock();
			wifiUtil.refreshScanResults();
		}
		return wifiUtil;
	}

	public void startSmartConfigThread(String scanCode,
									   String ssid, String password) {
		// Clearing stopped lets the worker loops run, and running = false makes a later stopTask
		// return right after setting stopped.
		stopped = false;
		this.routeSsid = ssid;
		this.routePassword = password;
		running = false;
		Thread smartConfigThread = new SmartConfigThread(scanCode,
				ssid, password);
		smartConfigThread.start();
	}

	/**
	 * 设置日志参数
	 */
	public void reportStatus(boolean status, boolean wifiStatus, int count) {
		FileLogger.configure(status, wifiStatus, count);
	}

	/**
	 * 打印日志
	 * @param context 上下文
	 * @param msg 日志
	 */
	public void logMessage(Context context, String msg) {
		// The context parameter is ignored; the static appContext is passed instead.
		FileLogger.init(appContext, msg);
	}

	public void setConfigMode(int mode) {
		this.configMode = mode;
	}

	/**
	 *取消配网
	 *
	 */
	public void stopTask(String taskName) {
		// stopped is set first, so the smart-config, receive and search loops end even when
		// running is false.
		FileLogger.info(TAG, "取消添加");
		stopped = true;
		if (!running) {
			return;
		}
		// Flags every AP task as cancelled; each BindDeviceThread checks its entry between steps.
		for(Map.Entry<String, Boolean> entry : taskStates.entrySet()) {
			entry.setValue(false);
		}

		// Starts ConnectCancelTask only when the phone is not already on the router SSID; this
		// relies on wifiUtil and routeSsid having been set by startApConfig.
		if (!routeSsid.equals(wifiUtil.getCurrentSsid())){
			Thread taskThread = new Thread(new ConnectCancelTask(this));
			taskThread.start();
		}
	}

	/**
	 * Carries data only in the lengths of three zero-filled packets sent to port 7683. Example
	 * with prefix 200 and index 3: the lengths are 67, 200 and 128 | ((200 ^ 67) & 0x7f) = 128 |
	 * 11 = 139. With prefix 50 they are 3, 178 and 177. The second length is always at least 128
	 * for non-negative prefixes, and the third always falls in 128..255.
	 */
	private DatagramPacket[] buildProbePackets(int prefix, int index) throws UnknownHostException {
		DatagramPacket[] probe = new DatagramPacket[3];

		byte[] ba1 = new byte[prefix > 128 ? 64 + index : index];
		probe[0] = new DatagramPacket(ba1, ba1.length,
				InetAddress.getByName(broadcastAddress()), 7683);
		byte[] ba2 = new byte[prefix < 128 ? 128 + prefix : prefix];
		probe[1] = new DatagramPacket(ba2, ba2.length,
				InetAddress.getByName(broadcastAddress()), 7683);
		byte[] ba3 = new byte[128 | ((ba2.length ^ ba1.length) & 0x7f)];
		probe[2] = new DatagramPacket(ba3, ba3.length,
				InetAddress.getByName(broadcastAddress()), 7683);

		return probe;
	}

	private void sendBroadcastPackets(int[] tones) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// Three zero-length packets are sent first, followed by a 5 ms gap, before the
			// length-coded groups.
			byte[] ba = new byte[0];
			DatagramPacket packet = new DatagramPacket(ba, ba.length,
					InetAddress.getByName(broadcastAddress()), 7683);
			socket.send(packet);
			socket.send(packet);
			socket.send(packet);
			Thread.sleep(5);

			// Iteration 0 encodes the array length with index 1, and iteration i encodes
			// tones[i-1] with index i+1. Iterations above 63 send nothing, so at most 64 groups go
			// out: the length plus the first 63 values.
			for (int i = 0; i <= tones.length; ++i) {
				if (i > 63)
					continue;

				DatagramPacket[] probePackets = (i == 0) ?
						buildProbePackets(tones.length, 1) : buildProbePackets(tones[i - 1], i + 1);
				socket.send(probePackets[0]);
				Thread.sleep(5);
				socket.send(probePackets[1]);
				Thread.sleep(5);
				socket.send(probePackets[2]);
				Thread.sleep(5);
			}
			// Every exception is swallowed, and the finally block closes the socket whether or not
			// sending finished.
			Thread.sleep(100);
		} catch (Exception e) {
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	private void sendMulticastPackets(int[] tones) {
		MulticastSocket socket = null;
		try {
			socket = new MulticastSocket();
			InetAddress initAddress = InetAddress
					.getByName("234.126." + tones.length + ".170");
			DatagramPacket packet = new DatagramPacket(" ".getBytes(), 1,
					initAddress, 1234);

			for (int i = 0; i < tones.length; i += 2) {
				if (i == 0) {
					// Send the header address twice
					packet.setAddress(initAddress);
					socket.send(packet);
					Thread.sleep(5);
					socket.send(packet);
					Thread.sleep(5);
				}

				// Create multicast address carrying the data to transmit
				InetAddress address;
				if (i + 1 >= tones.length)
					address = InetAddress.getByName("234." + i + "."
							+ tones[i] + ".0");
				else
					address = InetAddress.getByName("234." + i + "."
							+ tones[i] + "." + tones[i + 1]);

				packet.setAddress(address);

				// Send this UDP packet
				socket.send(packet);
				Thread.sleep(5);
			}
			Thread.sleep(100);
		} catch (UnknownHostException e) {
			FileLogger.error(TAG, "UnknownHostException." + e.getMessage());
		} catch (IOException e) {
			FileLogger.error(TAG, "sendMuiltcast===>Communication exception." + e.getMessage());
		} catch (Exception e) {
			FileLogger.error(TAG, e.getMessage());
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	/**
	 * Builds the layout: four IP bytes low byte first, two port bytes high byte first, the
	 * password, a NUL, the ssid, then a 0, a flag byte and an XOR checksum. Example: port 12345
	 * (0x3039) gives 48 and 57.
	 */
	private int[] buildPayload(int ipAddress, int localPort, String ssid,
							   String password) {
		int[] randomHeader = new int[6];
		randomHeader[0] = ipAddress & 0xff;
		randomHeader[1] = (ipAddress >> 8) & 0xff;
		randomHeader[2] = (ipAddress >> 16) & 0xff;
		randomHeader[3] = (ipAddress >> 24) & 0xff;
		randomHeader[4] = (localPort >> 8) & 0xff;
		randomHeader[5] = localPort & 0xff;

		// The NUL character separates the password from the ssid inside one string, which is
		// encoded with the default charset.
		password = password + (char) 0 + ssid;

		// The array length is 6 + n + 3, where n is the encoded byte count. Example: password
		// "abc" and ssid "net" give n = 7, so the array has 16 entries.
		int[] payload = new int[randomHeader.length + password.getBytes().length + 3];
		for (int i = 0; i < randomHeader.length + password.getBytes().length; i++) {
			if (i < randomHeader.length) {
				payload[i] = randomHeader[i];
			} else {
				payload[i] = password.getBytes()[i - randomHeader.length];
			}
			// Java bytes are signed, so adding 256 maps non-ASCII bytes to 128..255, which the
			// length and address encodings need.
			if (payload[i] < 0) payload[i] += 256;
		}

		payload[randomHeader.length + password.getBytes().length] = 0;
		// The & is applied before the |, so the byte is (255 & configFlags) | (bit 5 when
		// configMode is 1). Example: configFlags 1 with mode 1 gives 33.
		payload[randomHeader.length + password.getBytes().length + 1] = (byte)
				((255 & ConfigConstants.configFlags | ((this.configMode == 1 ? 1 : 0) << 5)));

		// 最后一位为前面所有数据的异或校验
		for (int i = 0; i < payload.length - 1; i++) {
			// The last slot starts at 0, so after the loop it holds the XOR of every earlier
			// entry.
			payload[(payload.length - 1)] ^= payload[i];
		}
		return payload;
	}

	/**
	 * Returns null when ssid or scanCode is empty. Otherwise the frame is a 7-byte header followed
	 * by a body of ssidLen, ssid, pwdLen, pwd, secType, scanLen and scanCode. Example: ssid
	 * "home", password "pass1234" and scanCode "AB12" give size 4 + 4 + 8 + 4 = 20, and the packet
	 * is 27 bytes.
	 */
	private byte[] buildDataPacket(String ssid, String password, int secType, String scanCode) {
		if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(scanCode)) {
			return null;
		}

		int ssidLength = ssid.getBytes().length;
		int passwordLength = TextUtils.isEmpty(password) ? 0 : password.getBytes().length;
		int scanCodeLength = scanCode.getBytes().length;
		int size = ssidLength + 4 + passwordLength + scanCodeLength;

		byte[] body_data = new byte[size];
		byte[] header = new byte[7];
		header[0] = (byte)0xAA;
		header[1] = (byte)0xBB;
		header[2] = 0x17;
		// Only the low 8 bits of size fit in this length byte.
		header[3] = (byte)size;
		header[5] = 0x00;
		header[6] = 0x00;

		body_data[0] = (byte)(ssidLength & 0xFF);
		System.arraycopy(ssid.getBytes(), 0, body_data, 1, ssidLength);

		body_data[ssidLength + 1] = (byte)(passwordLength & 0xFF);
		if (passwordLength > 0)
			System.arraycopy(password.getBytes(), 0, body_data, ssidLength + 2, passwordLength);

		body_data[ssidLength + passwordLength + 2] = (byte)secType;
		body_data[ssidLength + passwordLength + 3] = (byte)(scanCodeLength & 0xFF);

		System.arraycopy(scanCode.getBytes(), 0, body_data, ssidLength + passwordLength + 4, scanCodeLength);

		// The checksum is the low byte of the sum of all body bytes, since header bytes 5 and 6
		// are zero.
		int sumCheck = (header[5] & 0xFF) + (header[6] & 0xFF);
		for (int i = 0; i < size; ++i) {
			sumCheck += body_data[i] & 0xFF;
		}

		header[4] = (byte)(sumCheck & 0x00FF);

		byte[] packet = new byte[size + header.length];
		System.arraycopy(header, 0, packet, 0, header.length);
		System.arraycopy(body_data, 0, packet, header.length, body_data.length);

		return packet;
	}

	public void startConfigWithPort(String scanCode, String ssid, String password,
									int configType, int mode, ConfigListener listener) {
		// Stores the mode and listener, then delegates with configType as the static flag value.
		this.configMode = mode;
		this.listener = listener;
		this.startConfigWithMode(scanCode, ssid, password, configType);
	}

	/**
	 * 以指定模式开始配网，ssid为空时只搜索设备
	 *
	 * @param scanCode device scanCode
	 * @param ssid     Wi-Fi ssid
	 * @param password Wi-Fi password
	 * @param mode     配网模式
	 */
	public void startConfigWithMode(String scanCode, String ssid,
									String password, int mode) {
		ConfigConstants.configFlags = mode;
		if (ssid == null) {
			stopped = false;
			Thread searchDevice = new SearchDeviceThread(scanCode);
			searchDevice.start();
		} else {
			startSmartConfigThread(scanCode, ssid, password);
		}
	}

	public void startConfigWithListener(String scanCode, String ssid,
										String password, int mode, ConfigListener listener) {
		this.configMode = mode;
		this.listener = listener;
		// Always sends flag value 0, whatever mode was given; mode only affects configMode.
		startBroadcastConfigMode0(scanCode, ssid, password);
	}

	/**
	 * 开始连接设备和路由wifi
	 *
	 * @param scanCode     设备二维码地址
	 * @param routeSsid    路由器的WI-FI的ssid
	 * @param routePassword 路由器的WI-FI的密码
	 * @param deviceSsid    设备的wifi的ssid
	 * @param listener     回调接口
	 */
	public void startApConfig(String scanCode, String routeSsid, String routePassword, String deviceSsid,
							  ConfigListener listener) {
		FileLogger.debug(TAG, "startAP scanCode,ssid,password,deviceSSID : "
				+ scanCode + "," + routeSsid + ",***," + deviceSsid);
		// Empty input reports PARAM_ERROR and returns before any state changes.
		if (TextUtils.isEmpty(scanCode) || TextUtils.isEmpty(routeSsid)) {
			if(listener != null){
				listener.onStatusChanged(ConfigListener.ApConfigCodeMessage.PARAM_ERROR);
			}
			return;
		}
		stopped = false;
		this.routeSsid = routeSsid;
		this.routePassword = routePassword;
		this.scanCode = scanCode;
		this.deviceSsid = deviceSsid;
		// Setting running to true enables the cancel and Wi-Fi restore path in stopTask.
		running = true;
		this.listener = listener;

		// Unlike getWifiUtil, this path does not refresh scan results when it creates the helper.
		if (wifiUtil == null) {
			wifiUtil = new WifiUtil(appContext);
			wifiUtil.createWifiLock();
		}

		// 中断已经在运行的任务
		for(Map.Entry<String, Boolean> entry : taskStates.entrySet()) {
			entry.setValue(false);
		}
		Thread taskThread = new BindDeviceThread();
		// The name and map entry are set before start(), so the thread's first isTaskRunning check
		// finds its own entry.
		taskThread.setName(String.valueOf(++taskCounter));
		taskStates.put(String.valueOf(taskCounter), true);
		taskThread.start();
	}

	public void setListener(ConfigListener listener) {
		this.listener = listener;
	}

	class SmartConfigThread extends Thread {
		private String ssid;

		private String password;
		private String scanCode;

		public SmartConfigThread(String scanCode, String ssid,
								 String password) {
			this.ssid = ssid;
			this.password = password;
			this.scanCode = scanCode;
		}

		@Override
		public void run() {
			DatagramSocket server = null; // 接收添加设备广播信息
			// Makes up to five attempts, each picking a port in 10000..49999; the TCP socket uses
			// that port and the UDP reply socket uses the next one, with a 5-second receive
			// timeout.
			int retryTimes = 5;
			while (retryTimes > 0) {
				--retryTimes;
				try {
					localPort = 10000 + (int) (40000.0 * Math.random());
					// Open port, and listen
					serverSocket = new ServerSocket(localPort);

					server = new DatagramSocket(localPort + 1);

					server.setSoTimeout(5000);

					break;
				} catch (Exception e) {
					FileLogger.error(TAG, "Can not listen to:" + e);
				}
			}

			if (0 == localPort) {
				stopped = true;
				FileLogger.error(TAG, "启动配网错误，配网失败！");
				listener.onFinish();
				return;
			}

			// 启动接收智能配网线程
			Thread recvThread = new AddDeviceReceiveThread(server);
			recvThread.start();

			// 启动搜索设备
			Thread searchDevice = new SearchDeviceThread(scanCode);
			searchDevice.start();

			// The payload is built once from the phone's Wi-Fi IP and the chosen port, then resent
			// every round.
			int ipAddress = WifiAddressUtil.getWifiIp(appContext);
			// construct payload
			int[] payload = buildPayload(ipAddress, localPort, ssid,
					password);
			int broadcastTimes = 0;
			long begin = System.currentTimeMillis();
			// Rounds go broadcast, multicast, multicast, multicast and then repeat, because only
			// every fourth round uses sendBroadcastPackets. After 60 seconds from begin, the loop
			// reports onFinish and stops.
			while (!stopped) {
				if (System.currentTimeMillis() - begin > 60 * 1000) {
					stopped = true;
					FileLogger.error(TAG, "Smart配网方式超时！");
					listener.onFinish();
					break;
				}
				if ((broadcastTimes % 4) != 0) {
					FileLogger.error(TAG, "添加设备之多播包");
					sendMulticastPackets(payload);
				} else {
					FileLogger.error(TAG, "添加设备之广播包");
					sendBroadcastPackets(payload);
				}
				broadcastTimes++;
			}

			if (serverSocket != null) {
				try {
					serverSocket.close();
					serverSocket = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class AddDeviceReceiveThread extends Thread {
		private DatagramSocket server;

		public AddDeviceReceiveThread(DatagramSocket server) {
			this.server = server;
		}

		@Override
		public void run() {
			if (server == null) return;

			byte[] recvBuf = new byte[512];
			while (!stopped) {
				DatagramPacket recvPacket = new DatagramPacket(recvBuf,
						recvBuf.length);

				try {
					// Sleeps 1 second before each receive. A 5-second receive timeout or a reply
					// that is not JSON raises an exception that is logged, and the loop rechecks
					// stopped.
					Thread.sleep(1 * 1000L);
					FileLogger.info(TAG, "接收添加设备广播包");
					server.receive(recvPacket);
					// Replies longer than the 512-byte buffer are truncated before parsing.
					String strReceive = new String(recvPacket.getData(), 0,
							recvPacket.getLength());
					FileLogger.info(TAG, strReceive);
					JSONObject jsonObject = new JSONObject(strReceive);

					FileLogger.info(TAG, "Receive add success broadcast.");
					// Passes a ConfigResult built from the JSON to the listener, then sets
					// stopped, which also ends the send loop and the search thread.
					listener.onDeviceAdded(buildDeviceInfo(jsonObject));

					stopped = true;
					// Smart config complete, release serverSocket
					if (serverSocket != null) {
						try {
							serverSocket.close();
							serverSocket = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					FileLogger.info(TAG, "Broadcast recv exception " + e.getMessage());
				}
			}

			if (server != null) {
				server.close();
			}
		}

	}

	class SearchDeviceThread extends Thread {
		private String ssid;

		/**
		 * Callers pass a scanCode here, and it is forwarded to DeviceSearchRequest unchanged.
		 */
		public SearchDeviceThread(String ssid) {
			this.ssid = ssid;
		}

		/**
		 * 构造搜索广播包并发送
		 *
		 * @param client  广播client
		 * @param request 搜索请求
		 */
		private void sendSearchBroadcast(DatagramSocket client, DeviceSearchRequest request)
				throws IOException, InterruptedException {
			FileLogger.info(TAG, "发送搜索设备广播包");
			// The request supplies its own encoded bytes, which go to port 7680 on the configured
			// broadcast address.
			byte[] datas = request.encodeBroadcast();
			DatagramPacket sendDatagramPacket = new DatagramPacket(datas,
					datas.length, InetAddress.getByName(broadcastAddress()),
					7680);
			client.send(sendDatagramPacket);
		}

		/**
		 * 接收广播包并解析
		 *
		 * @param request 搜索请求
		 */
		private void receiveSearchResponse(DatagramSocket server, DeviceSearchRequest request)
				throws IOException {
			// Loops until a valid reply is parsed; a 2-second receive timeout throws out of this
			// method, and run() then sends a new search.
			byte[] recvBuf = new byte[512];
			boolean bSearchDevice = false;
			while (!bSearchDevice) {
				bSearchDevice = false;
				DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
				server.receive(recvPacket);
				// Records the sender's IP on the request before the frame is checked.
				request.setPendingSsid(recvPacket.getAddress().getHostAddress());
				// 校验包头和命令码
				if (recvBuf[0] != (byte) 0xAA || recvBuf[1] != (byte) 0xBB) {
					FileLogger.error(TAG, "广播包数据头错误.");
					continue;
				}
				if ((recvBuf[2] & 0xFF) != 11) {
					FileLogger.error(TAG, "广播命令码错误.");
					continue;
				}
				//读取数据长度的数据
				int dataLen = recvBuf[3] & 0xFF;
				int dataCrc8 = recvBuf[4] & 0xFF;
				byte[] data = new byte[dataLen];
				System.arraycopy(recvBuf, 7, data, 0, dataLen);
				int sumCheck = 0x00;
				for (int i = 0; i < dataLen; i++) {
					sumCheck += data[i] & 0xFF;
				}
				// The checksum is the low byte of the data sum. Example: data 0x10 and 0xF5 sum to
				// 0x105, which must match 0x05.
				sumCheck &= 0x00FF;
				if (sumCheck != dataCrc8) {
					FileLogger.error(TAG, "广播包数据校验和错误" + sumCheck + "  " + dataCrc8);
					continue;
				}
				if (request.parseBroadcast(data, null)) {
					bSearchDevice = true;
					// Setting stopped here also ends smart-config sending and the add-reply
					// receiver.
					stopped = true;
				}
			}
		}

		@Override
		public void run() {
			try {
				// Waits 1 second before the first search.
				Thread.sleep(1 * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			DatagramSocket client = null; // Client socket, 发送搜索广播信息
			DeviceSearchRequest request = new DeviceSearchRequest(listener, ssid);
			while (!stopped) {
				try {
					// One socket with a 2-second timeout is created once and then used to both
					// send and receive each round.
					if (client == null) {
						client = new DatagramSocket();
						client.setSoTimeout(2000);
					}

					sendSearchBroadcast(client, request);
					Thread.sleep(200L);
					receiveSearchResponse(client, request);
				} catch (IOException e) {
					FileLogger.info(TAG, "接收设备信息超时，本次搜索V2.0设备失败");
				} catch (InterruptedException e) {
					FileLogger.info(TAG, "程序异常，本次搜索V2.0设备失败");
				}
			}
			if (client != null) {
				client.close();
			}
		}
	}


	class BindDeviceThread extends Thread {
		/**
		 * 发送数据并接收回复数据
		 *
		 * @param client 设备socket
		 */
		private int sendAndReceive(SocketClient client) {
			// The security type comes from the router's scan entry, and the frame uses fields set
			// by startApConfig; an empty routeSsid or scanCode produces null and -1.
			int secType = wifiUtil.getSecurityTypeBySsid(routeSsid); // 加密方式
			byte[] request = buildDataPacket(routeSsid, routePassword, secType, scanCode);
			if (request == null) {
				client.close();
				return -1;
			}
			// 发送协议包 & 接收数据 (网络层重试3次)
			int rep = -1;
			// Makes up to three attempts, waiting 500 ms before each retry. The 9-byte response
			// places byte 8 before byte 7 for readUnsignedShort, and -1 remains when every attempt
			// fails.
			for (int retry = 0; retry < 3; retry++) {
				// allow retry for more than one time
				try {
					FileLogger.info(TAG, "第" + (retry + 1) + "次发送");
					if (retry > 0) {
						Thread.sleep(500);
					}
					client.send(request);
					Thread.sleep(100);
					// Receive response from ap
					byte[] recvBuf = new byte[9];
					client.receive(recvBuf);
					rep = ProtocolUtil.readUnsignedShort(new byte[]{recvBuf[8], recvBuf[7]}, 0);
					FileLogger.info(TAG, "Response from ap:" + rep);
					break;
				} catch (Exception e) {
					FileLogger.debug(TAG, e.getMessage());
				}
			}
			client.close();
			return rep;
		}

		@Override
		public void run() {
			FileLogger.debug(TAG, "BindDeviceThread start: ");
			// 检查路由wifi
			long t = System.currentTimeMillis();
			FileLogger.info(TAG, "Device wifi is online: " + deviceSsid);

			// The router must appear in scan results; ROUTE_WIFI_NOT_OPEN is reported only while
			// this task is still active.
			if (!wifiUtil.isSsidScanned(routeSsid)) {
				if (isTaskRunning(getName()) && listener != null) {
					listener.onStatusChanged(ConfigListener.ApConfigCodeMessage.ROUTE_WIFI_NOT_OPEN);
				}

				return;
			}
			long checkEnd = System.currentTimeMillis();
			FileLogger.info(TAG, "验证设备是否开启用时：" + (checkEnd - t), true);
			FileLogger.info(TAG, "Route wifi is online :" + routeSsid);
			t = System.currentTimeMillis();

			// 连接设备wifi
			boolean connectToAp = false;
			// Joining the hotspot takes two stages: connectWifi is retried until it succeeds, then
			// the current SSID and an assigned IP are confirmed.
			if (isTaskRunning(getName())) {
				connectToAp = waitForWifiConnect(deviceSsid, null, getName());//connect to Ap
			}

			if (connectToAp) {
				connectToAp = waitForSsidConnect(deviceSsid, getName());
			}

			if (!connectToAp) {
				if (isTaskRunning(getName())) {
					// On failure the phone is pointed back at the router with a null password, and
					// a cancelled task returns without reporting.
					wifiUtil.connectWifi(routeSsid, null);
					FileLogger.info(TAG, "Connect to ap failed: " + deviceSsid);
					if (listener != null) {
						listener.onStatusChanged(ConfigListener.ApConfigCodeMessage.CONNECT_DEVICE_WIFI_FAILED);
					}
				}
				return;
			}
			FileLogger.info(TAG, "Connect to ap success: " + deviceSsid);
			long switchEnd = System.currentTimeMillis();
			FileLogger.info(TAG, "切换到设备ap用时：" + (switchEnd - t));
			FileLogger.info(TAG, "ap 分配 ip=" + ProtocolUtil.ipToString(wifiUtil.getConnectionInfo2().getIpAddress()));
			SocketClient client = new SocketClient();
			// The device is reached at the hotspot's DHCP server address on DEVICE_TCP_PORT.
			String serverIp = ProtocolUtil.ipToString(wifiUtil.getDhcpInfo().serverAddress);

			FileLogger.info(TAG, "AP server address :" + serverIp);
			boolean connected = false;
			if (isTaskRunning(getName())) {
				connected = client.connect2(serverIp, DEVICE_TCP_PORT);
			}

			if (!connected) {
				if (isTaskRunning(getName())) {
					wifiUtil.connectWifi(routeSsid, null);
					if (listener != null) {
						listener.onStatusChanged(ConfigListener.ApConfigCodeMessage.CONNECT_DEVICE_WIFI_FAILED);
					}
				}
				return;
			}

			FileLogger.info(TAG, "Device socket connected success");
			if (isTaskRunning(getName())) {
				int errorCode = sendAndReceive(client);
				// Code 0 starts a search for the device, then switches the phone back to the
				// router and reports whether the restore worked.
				if (errorCode == 0) {
					new SearchDeviceThread(scanCode).start();

					FileLogger.info(TAG, "重新连接到路由wifi,ssid,password:" + routeSsid + ",***");
					if (isTaskRunning(getName())) {
						connectToAp = waitForWifiConnect(routeSsid, null, getName());
					}
					FileLogger.info(TAG, "重新连接到路由wifi:" + connectToAp);
					if (connectToAp) {
						connectToAp = waitForSsidConnect(routeSsid, getName());
					}

					if (isTaskRunning(getName())) {
						if (listener != null) {
							listener.onStatusChanged(connectToAp ? ConfigListener.ApConfigCodeMessage.RESTORE_WIFI_SUCCESS
									: ConfigListener.ApConfigCodeMessage.RESTORE_WIFI_FAIL);
						}
						FileLogger.info(TAG, "是否成功还原WiFi:" + connectToAp);

						// A failed restore gets one more connect attempt; a successful one removes
						// the deviceSsid entry from the list returned by getConfiguredNetworks.
						if (!connectToAp) {
							waitForWifiConnect(routeSsid, null, getName());
						} else {
							wifiUtil.getConfiguredNetworks().remove(wifiUtil.findConfiguredNetwork(deviceSsid));
						}
					}
				} else {
					// Here the router reconnect and the report happen without an isTaskRunning
					// check; code 2301 is reported as a page-type mismatch and any other code as a
					// connect failure.
					waitForWifiConnect(routeSsid, null, getName());
					if (listener != null) {
						if (MODEL_NOT_MATCH_CODE == errorCode) {
							listener.onStatusChanged(ConfigListener.ApConfigCodeMessage.DEVICE_WIFI_CONFIG_MODEL_NOT_MATCH);
						} else {
							listener.onStatusChanged(ConfigListener.ApConfigCodeMessage.CONNECT_DEVICE_WIFI_FAILED);
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * 等待连接指定wifi成功
	 *
	 * @param targetSsid     Wi-Fi ssid
	 * @param targetPassword Wi-Fi password
	 * @param taskName       the task thread name
	 * @return true成功连接路由Wi-Fi，false连接路由失败
	 */
	public boolean waitForWifiConnect(String targetSsid, String targetPassword,
									  String taskName) {
		int retry = 0;
		// Retries connectWifi with 1-second pauses and returns false on interrupt, on
		// cancellation, or once retry reaches 10.
		while (!wifiUtil.connectWifi(targetSsid, targetPassword) && retry < 10) {
			retry++;
			try {
				Thread.sleep(1 * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			if (!isTaskRunning(taskName)) {
				return false;
			}
		}
		if (retry < 10) {
			return true;
		}
		return false;
	}

	/**
	 * Wait for connect to ssid
	 * @param targetSsid target ssid
	 * @param taskName the task thread name
	 * @return connect is success or not
	 */
	public boolean waitForSsidConnect(String targetSsid, String taskName) {
		if (null == targetSsid) return false;
		int retry = 0;
		do {
			String curSsid = wifiUtil.getCurrentSsid();
			// Polls the current SSID each second for up to 10 retries; once it matches, the result
			// also depends on an IP being assigned, and cancellation ends the loop with false.
			if (targetSsid.equals(curSsid) || retry >= 10) {
				return retry < 10 && isIpAssigned(taskName);
			}
			FileLogger.info(TAG, "target ssid=" + targetSsid + " curSsid=" + curSsid);
			retry++;
			try {
				Thread.sleep(1 * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
		} while (isTaskRunning(taskName));

		return false;
	}

	/**
	 * Wait for assigned ip address
	 * @param taskName the task thread name
	 * @return whether an ip address was assigned
	 */
	public boolean isIpAssigned(String taskName) {
		int ip = wifiUtil.getConnectionInfo2().getIpAddress();
		FileLogger.info(TAG, "isGetIpSuccess Address 1 =" + ip);
		String s = ProtocolUtil.ipToString(wifiUtil.getDhcpInfo().serverAddress);
		FileLogger.info(TAG, "AP server address :" + s);
		int retry = 0;
		// An address of 0 means no IP yet; this polls once a second, up to 10 times, stopping
		// early on interrupt or cancellation.
		while (ip == 0 && retry < 10) {
			retry++;
			try {
				Thread.sleep(1 * 1000L);
				ip = wifiUtil.getConnectionInfo2().getIpAddress();
				FileLogger.info(TAG, "isGetIpSuccess Address 2 =" + ip);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			if (!isTaskRunning(taskName)) {
				return false;
			}
		}
		if (retry < 10) {
			return true;
		}
		return false;
	}

	/**
	 * 构建返回的设备信息
	 *
	 * @param jsonObject 设备返回的数据
	 * @return 设备信息
	 */
	private ConfigResult buildDeviceInfo(JSONObject jsonObject) {
		// optString returns an empty string for missing keys, so absent fields do not throw.
		String did = jsonObject.optString("did");
		String pin = jsonObject.optString("pin");
		String mid = jsonObject.optString("type");
		// The nonce is the current Unix time in seconds, e.g. 1234567890123 ms gives "1234567890",
		// and the uid is that nonce encrypted with the device's pin.
		String noncestr = String.valueOf(System.currentTimeMillis() / 1000);
		String uid = ProtocolUtil
				.encryptAes(noncestr.getBytes(), pin);
		return new ConfigResult(did, uid, noncestr, mid);
	}

	private static final int DEVICE_TCP_PORT = 7681; // Device connect port

	/**
	 * 设备广播地址：默认为局域网广播，可在配置"device_config"的"broadcastAddr"中指定
	 */
	private static String broadcastAddress() {
		// Read from preferences on every call, defaulting to the limited broadcast address; it
		// needs the static appContext, so a constructor must have run first.
		return appContext.getSharedPreferences("device_config", Context.MODE_PRIVATE)
				.getString("broadcastAddr", "255.255.255.255");
	}

}
