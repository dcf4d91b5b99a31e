/*
 * Signals an unknown Dvid by putting the given id into the message.
 */
package com.garrevan.view.exception;

public class NoDvidException extends CloudWindowException {
	
	private static final long serialVersionUID = 1L;

	public NoDvidException(String devId) {
		super("Dvid " + devId + "is not exist.");
	}
}
