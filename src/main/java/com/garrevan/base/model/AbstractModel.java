/*
 * Abstract BaseModel that makes subclasses implement reset. encode returns null by default, and
 * verify returns true for any input.
 */
package com.garrevan.base.model;

import com.garrevan.base.domain.Connection;

public abstract class AbstractModel extends BaseModel {
	@Override
	public abstract void reset();
	
	public byte[] encode(Connection connection) {
		return null;
	}
	
	@Override
	public boolean verify(byte[] data, byte[] encoding) {
		return true;
	}
}
