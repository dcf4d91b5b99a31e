/*
 * Signals a Dvid with no value set, naming that id in the message.
 */
package com.garrevan.view.exception;

public class NoDvidValueException extends CloudWindowException {
	
	private static final long serialVersionUID = 1L;

	public NoDvidValueException(String devid) {
		super("Dvid " + devid + " value haven't set.");
	}
}
