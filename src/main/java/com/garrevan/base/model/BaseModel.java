/*
 * Plain holder for a key, a value, a timestamp and the enabled, checked and visible flags. They
 * start as null, null, 0, false, false and true. verify accepts every input and reset does
 * nothing; subclasses override them.
 */
package com.garrevan.base.model;

public class BaseModel {
	protected String key = null;
	protected String value = null;
	protected long timestamp = 0;

	protected boolean enabled = false;
	protected boolean checked = false;
	protected boolean visible = true;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Returns true whatever the data and encoding are, including null.
	 */
	public boolean verify(byte[] data, byte[] encoding) {
		return true;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void reset() {

	}
}
