/*
 * Holds the per-socket state for one named peer: its channel, a queue of outgoing messages, a byte
 * buffer for incoming data, login and authentication flags, and the send and receive times used
 * for heartbeat checks. Callers must update lastSend and lastReceive as traffic flows, because
 * both timeout checks measure against those values. The class also numbers commands with a
 * wrapping counter and checks incoming sequence numbers with acceptSequence.
 */
package com.ixritec.ralvitra.bean;

import com.ixritec.ralvitra.socket.message.SocketMessage;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class Connection {
	public static final String SERVER_NAME = "server";
	public static final String LOGIN_SERVER_NAME = "loginServer";
	
	public static final int KIND_NONE = 0;
	public static final int KIND_DEVICE = 1;
	public static final int KIND_SERVER = 2;
	public static final int KIND_LOGIN = 3;
	public static final int KIND_CLOUD = 4;
	public static final int KIND_LOCAL = 5;
	public static final int STATUS_ONLINE_TYPE = 6;
	
	/**
	 * STATE values start at 1000, so none of them equals any KIND value from 0 to 6.
	 */
	public static final int STATE_OFFLINE = 1000;
	public static final int STATE_CONNECTING = 1001;
	public static final int STATE_CONNECTED = 1002;
	public static final int STATE_LOGGED_IN = 1003;
	public static final int STATE_WAITING = 1004;
	public static final int STATE_TIMEOUT = 1005;
	
	
	private String name = "0";
	private SocketChannel channel = null;
	private List<SocketMessage> pendingMessages = null;
	private boolean loggedIn = false;
	private boolean authenticated = false;
	private long lastReceive = 0;
	private long lastSend = 0;
	private boolean active = true;
	private int lastSeq = 0;
	private int counter = 0;
	private boolean wan;
	private boolean firstSequence = true;
	/** 心跳超时：毫秒 */
	private int timeout = 15 * 1000;
	
	/**
	 * Collects incoming bytes one at a time through addByte, and callers read it through
	 * getBuffer; nothing in this class clears it.
	 */
	private ArrayList<Byte> buffer = null;

	public Connection(String name, SocketChannel channel, boolean wan) {
		pendingMessages = new ArrayList<>();
		buffer = new ArrayList<Byte>();
		this.channel = channel;
		this.name = name;
		this.wan = wan;
		// Both timestamps start at construction time, so the timeout checks measure from creation;
		// left at 0, every check would report a timeout at once.
		this.lastSend = System.currentTimeMillis();
		this.lastReceive = System.currentTimeMillis();
		// The start value is random, from 0 to 9999; the first nextCounter call returns that value
		// plus one.
		this.counter = (int) (Math.random() * 10000);
	}

	public ArrayList<Byte> getBuffer() {
		return buffer;
	}
	
	public SocketChannel getChannel() {
		return channel;
	}
	
	public String getName() {
		return name;
	}
	
	public List<SocketMessage> getMessages(){
		return this.pendingMessages;
	}
	
	/** 获取命令计数：从0到65535循环 */
	public int nextCounter() {
		// Wraps after 65535: 65535 increments to 65536, which resets to 0, so 0 is returned next.
		counter++;
		if (counter > 65535) {
			counter = 0;
		}
		return counter;
	}
	
	
	public boolean isAuthenticated() {
		return authenticated;
	}
	
	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isLoginServer() {
		return this.name.equals(LOGIN_SERVER_NAME);
	}
	
	public boolean isWan() {
		return wan;
	}
	
	public boolean isServer() {
		return this.name.equals(SERVER_NAME);
	}
	/**
	 * 发送心跳超时：
	 * 登录成功后，发送心跳超时时间为通道超时时间加20秒。否则10秒。
	 */
	public boolean isHeartbeatTimeout() {
		if(isLoggedIn()){
			// With the default 15000 ms timeout, a logged-in connection times out after more than
			// 35000 ms without sending. The test is strict, so exactly 35000 ms is not a timeout.
			if(System.currentTimeMillis() - lastSend > this.timeout + 20 * 1000){
				return true;
			}
		}else{
			if(System.currentTimeMillis() - lastSend > 10000){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 接收心跳超时：超过通道超时时间
	 */
	public boolean isReceiveTimeout(){
		// The default timeout is 15000 ms; setTimeout changes this check and the logged-in
		// heartbeat limit.
		return System.currentTimeMillis() - lastReceive > timeout;
	}
	
	public void addByte(Byte b) {
		buffer.add(b);
	}
	
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void addMessage(SocketMessage msg) {
		this.pendingMessages.add(msg);
	}
	public void setLastReceive(long lastReceive) {
		this.lastReceive = lastReceive;
	}
	public void setLastSend(long lastSend) {
		this.lastSend = lastSend;
	}
	
	public void setTimeout(int timeout){
		this.timeout = timeout;
	}
	
	/**
	 * 序列号验证
	 */
	public boolean acceptSequence(int seq) {
		// The first call accepts any value and uses it as the base for later checks.
		if (firstSequence) {
			firstSequence = false;
			lastSeq = seq;
			return true;
		} else {
			// Accepts the next number or one that skips a single value, wrapping at 65536, so
			// after 65535 both 0 and 1 pass. Duplicates and any other value return false and leave
			// lastSeq unchanged.
			if (seq == (lastSeq + 1) % 65536 || seq == (lastSeq + 2) % 65536) {
				lastSeq = seq;
				return true;
			} else {
				return false;
			}
		}
	}
	
	public void setAuthenticated(boolean authenticated) {
		this.authenticated=authenticated;
	}
	
}
