/*
 * Base for messages, holding to and from names, a time value and send, WAN and response flags that
 * callers and subclasses set before or after sending.
 */
package com.ixritec.ralvitra.bean;

public class BaseMessage {
	protected String to = null;
	protected String from = null;
	protected long time = 0;
	protected boolean isSend = false;
	protected boolean isWan = false;
	protected boolean needResponse = true;

	public BaseMessage(){
	}
	public String getFrom() {
		return from;
	}

	public long getTime() {
		return time;
	}

	public String getTo() {
		return to;
	}
	public boolean isNeedResponse() {
		return needResponse;
	}
	public boolean isSend() {
		return isSend;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public void setSend(boolean isSend) {
		this.isSend = isSend;
	}

	public void setTime(long time) {
		this.time = time;
	}	
	
	public void setTo(String to) {
		this.to = to;
	}
	public void setWan(boolean isWan){
		this.isWan = isWan;
	}
	
	/**
	 * By default the data and extra arrays are ignored and true is returned, so a subclass must
	 * override this to process anything.
	 */
	public boolean handle(byte[] data, byte[] extra) {
		return true;
	}
	
	public void timeout() {
		
	}
}
