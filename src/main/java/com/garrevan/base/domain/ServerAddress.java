/*
 * Value holder for one server endpoint, built in one of two shapes. One shape takes a host, alias
 * and port; the other takes a host and a prepared SocketAddress. Both take a secure flag.
 */
package com.garrevan.base.domain;

import java.net.SocketAddress;

/**
 * Server地址类
 *
 */
public class ServerAddress {

	private String	host;
	private String  alias;

	private int		port;

	private boolean secure;
	private SocketAddress socketAddress;

	/**
	 * Leaves socketAddress null.
	 */
	public ServerAddress(String host, String alias, int port, boolean secure) {
		this.host = host;
		this.alias = alias;
		this.port = port;
		this.secure = secure;
	}

	/**
	 * Leaves alias null and port 0, so users of this form must read getSocketAddress().
	 */
	public ServerAddress(String host, SocketAddress address, boolean secure) {
		this.host = host;
		this.socketAddress = address;
		this.secure = secure;
	}

	public String getHost() {
		return host;
	}

	public String getAlias() {
		return alias;
	}

	public int getPort() {
		return port;
	}

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}

	public boolean isSecure() {
		return secure;
	}

	/**
	 * Host is the only field that can change after construction, and changing it does not update
	 * socketAddress.
	 */
	public void setHost(String host) {
		this.host = host;
	}
}
