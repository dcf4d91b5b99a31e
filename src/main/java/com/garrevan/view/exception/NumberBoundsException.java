/*
 * Signals inverted number bounds by appending the caller's detail text to a fixed prefix.
 */
package com.garrevan.view.exception;

public class NumberBoundsException extends CloudWindowException {

	private static final long serialVersionUID = 1L;
	
	public NumberBoundsException(String message) {
		super("最大值不能小于最小值：" + message);
	}

}
