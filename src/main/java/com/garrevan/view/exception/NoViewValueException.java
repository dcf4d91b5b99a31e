/*
 * Signals a view name whose value is null, naming it in the message.
 */
package com.garrevan.view.exception;

public class NoViewValueException extends CloudWindowException {

	private static final long serialVersionUID = 1L;
	
	public NoViewValueException(String id) {
		super("View name " + id + " value is null.");
	}
	
}
