/*
 * Describes a named endpoint either by host string and port or by a ready SocketAddress, plus a
 * secure flag; only the name can change after construction.
 */
package com.ixritec.ralvitra.bean;

import java.net.SocketAddress;

public class Endpoint {
	private String name;
	private String address;
	private int port;
	private boolean secure;
	private SocketAddress socketAddress;
	
	
	public Endpoint(String name, String address, int port, boolean secure) {
		this.name = name;
		this.address =address;
		this.port = port;
		this.secure = secure;
	}
	/**
	 * Leaves address null and port 0, so endpoints built this way must be reached through
	 * getSocketAddress.
	 */
	public Endpoint(String name, SocketAddress address, boolean secure) {
		this.name = name;
		this.socketAddress = address;
		this.secure = secure;
	}
	public String getName() {
		return name;
	}
	public String getAddress() {
		return address;
	}
	public int getPort() {
		return port;
	}
	public SocketAddress getSocketAddress() {
		return this.socketAddress;
	}	
	public boolean isSecure() {
		return this.secure;
	}
	public void setName(String name) {
		this.name = name;
	}	
}
