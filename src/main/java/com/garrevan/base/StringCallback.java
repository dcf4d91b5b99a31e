/*
 * Callback that receives a single string result.
 */
package com.garrevan.base;

public abstract interface StringCallback {
	public abstract void onResult(String result);
}
