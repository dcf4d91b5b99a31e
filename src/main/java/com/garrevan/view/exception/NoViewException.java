/*
 * Signals an unknown view name by putting the given id into the message.
 */
package com.garrevan.view.exception;

public class NoViewException extends CloudWindowException {
	
	private static final long serialVersionUID = 1L;
	
	public NoViewException(String id) {
		super("View name " + id + " is not exist.");
	}
}
