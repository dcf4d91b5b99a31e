/*
 * Holds one left message's id, time string, read flag, other flag, user array and image URL as
 * plain fields; instances are equal when their message ids match, and sort by parsed time with the
 * largest value first.
 */
package com.garrevan.view.domain;

public class LeaveMsgInfo implements Comparable<LeaveMsgInfo> {

	private String msgId;

	private String time;

	private String readFlag;

	private String flag;

	private String[] users;
	
	private String imageUrl;

	public LeaveMsgInfo() {

	}

	public LeaveMsgInfo(String msgId, String time, String readFlag,
			String flag, String[] users,String imageUrl) {
		super();
		this.msgId = msgId;
		this.time = time;
		this.readFlag = readFlag;
		this.flag = flag;
		// The caller's array is stored as the same reference.
		this.users = users;
		this.imageUrl = imageUrl;
	}

	/**
	 * Only msgId decides equality; time, flags, users and image URL are ignored.
	 */
	public boolean equals(Object o) {

		LeaveMsgInfo lmi = (LeaveMsgInfo) o;
		if (msgId.equals(lmi.getMsgId())) {
			return true;
		} else {
			return false;
		}
	}

	public String getFlag() {
		return flag;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getReadFlag() {
		return readFlag;
	}

	public String getTime() {
		return time;
	}

	public String[] getUsers() {
		return users;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setReadFlag(String readFlag) {
		this.readFlag = readFlag;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setUsers(String[] users) {
		this.users = users;
	}

	@Override
	public int compareTo(LeaveMsgInfo another) {
		// Times "200" and "100" yield -1 for the "200" instance, so it sorts first; a non-numeric
		// time makes Long.parseLong throw NumberFormatException.
		long thisTime = Long.parseLong(this.time);
		long anotherTime = Long.parseLong(another.getTime());
		if (thisTime > anotherTime) {
			return -1;
		} else if (thisTime < anotherTime) {
			return 1;
		} else {
			return 0;
		}
	}
}
