package com.garrevan.base.util;

/**
 * LogUtils under the name some callers use: the same static methods, no state of its own.
 */
public class Logger extends LogUtils {
}
