/*
 * Tracks one NLS socket connection: its channel, a session id that also tags it as a login-server
 * or long-server connection, a byte buffer for incoming data, models waiting for replies,
 * connection and login flags, and timing and sequence counters. Outgoing numbers come from
 * nextSequence and incoming ones are checked by checkSequence, both on a 0–65535 cycle. Timeouts
 * are measured from connectTime and lastReceiveTime, which callers refresh through the setters.
 */
package com.garrevan.base.domain;

import com.garrevan.base.model.AbstractModel;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * NLS连接
 *
 */
public class Connection {

	// Login server
	public static final String	LOGIN_SERVER_TYPE	= "loginServer";

	// Long server
	public static final String	SERVER_TYPE			= "server";

	public static final int		STATE_0				= 0;

	public static final int		STATE_1				= 1;

	public static final int		STATE_2				= 2;

	public static final int		STATE_3				= 3;

	public static final int		STATE_4				= 4;

	public static final int		STATE_5				= 5;

	public static final int		MSG_1000			= 1000;

	public static final int		MSG_1001			= 1001;

	public static final int		MSG_1002			= 1002;

	public static final int		MSG_1003			= 1003;

	public static final int		MSG_1004			= 1004;

	public static final int		MSG_1005			= 1005;

	public static final int		CODE_6				= 6;

	private String				sessionId			= "0";

	private SocketChannel		channel				= null;

	// 等待返回的Model
	private List<AbstractModel>	pendingRequests		= null;

	private boolean				connected			= false;

	private boolean				loggedIn			= false;

	private long				lastReceiveTime		= 0;

	private long				connectTime			= 0;

	private boolean				readable			= true;

	private int					lastSequence		= 0;

	private int					sequence			= 0;

	/**
	 * Makes checkSequence accept whatever number arrives first as the baseline.
	 */
	private boolean				firstPacket			= true;

	// 超时时间
	private int					timeoutMillis		= 15000;

	// Data buffer
	private ArrayList<Byte>		buffer				= null;

	// 是否加密
	private boolean				encrypted;

	public Connection(String sessionId, SocketChannel channel, boolean encrypted) {
		this.pendingRequests = new ArrayList<AbstractModel>();
		this.buffer = new ArrayList<Byte>();
		this.channel = channel;
		this.sessionId = sessionId;
		this.encrypted = encrypted;
		this.connectTime = System.currentTimeMillis();
		this.lastReceiveTime = System.currentTimeMillis();
		// The starting value lies in 0..9999, so the first nextSequence returns 1..10000.
		this.sequence = (int) (Math.random() * 10000);
	}

	/**
	 * Returns the live list, so bytes added by appendByte and any changes by callers are shared;
	 * getPendingRequests works the same way.
	 */
	public ArrayList<Byte> getBuffer() {
		return buffer;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public String getSessionId() {
		return sessionId;
	}

	public List<AbstractModel> getPendingRequests() {
		return pendingRequests;
	}

	/**
	 * @return 下一个序列号
	 */
	public int nextSequence() {
		this.sequence++;
		// 发送的顺序号从0递增到65535，然后从0重复编号
		if (this.sequence > 65535) {
			sequence = 0;
		}
		return sequence;
	}

	/**
	 * @return 是否已经登录
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * @return 是否处于可读状态
	 */
	public boolean isReadable() {
		return readable;
	}

	/**
	 * @return 是否是登录服务器
	 */
	public boolean isLoginServer() {
		// A connection is tagged by passing LOGIN_SERVER_TYPE or SERVER_TYPE as the sessionId to
		// the constructor.
		return sessionId.equals(LOGIN_SERVER_TYPE);
	}

	/**
	 * @return 是否加密
	 */
	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * @return 是否是长连接服务器
	 */
	public boolean isServer() {
		return sessionId.equals(SERVER_TYPE);
	}

	/**
	 * @return 连接是否超时
	 */
	public boolean isTimedOut() {
		// A connected connection gets timeoutMillis plus 20000 ms from connectTime, which is 35000
		// ms with the default; an unconnected one gets 10000 ms.
		if (isConnected()) {
			return System.currentTimeMillis() - this.connectTime > (this.timeoutMillis + 20000);
		} else {
			return System.currentTimeMillis() - this.connectTime > 10000;
		}
	}

	/**
	 * @return 连接是否空闲
	 */
	public boolean isIdle() {
		// With the default 15000 ms, the connection is idle when no time has been recorded through
		// setLastReceiveTime for over 15 seconds.
		return System.currentTimeMillis() - this.lastReceiveTime > this.timeoutMillis;
	}

	public void appendByte(Byte b) {
		buffer.add(b);
	}

	public void setConnected(boolean status) {
		this.connected = status;
	}

	public void setReadable(boolean readable) {
		this.readable = readable;
	}

	public void addPendingRequest(AbstractModel request) {
		pendingRequests.add(request);
	}

	public void setLastReceiveTime(long lastReceiveTime) {
		this.lastReceiveTime = lastReceiveTime;
	}

	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * 检查数据包的顺序号,允许比上一个大1或2
	 */
	public boolean checkSequence(int sequence) {
		if (firstPacket) {
			firstPacket = false;
			lastSequence = sequence;
			return true;
		} else if (sequence == (lastSequence + 1) % 65536 || sequence == (lastSequence + 2) % 65536) {
			lastSequence = sequence;
			return true;
		}

		return false;
	}

	public void setLoggedIn(boolean status) {
		this.loggedIn = status;
	}
}
