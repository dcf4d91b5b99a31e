/*
 * Wraps a single string value with a getter and setter.
 */
package com.ixritec.ralvitra.bean;

public class Identity {
	private String value;
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
