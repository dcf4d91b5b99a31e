/*
 * Defines a callback that receives a key code with its KeyEvent and returns a boolean.
 */
package com.garrevan.garrevan.view;

import android.view.KeyEvent;

public interface KeyEventHandler {
	boolean onKey(int keyCode, KeyEvent event);
}
