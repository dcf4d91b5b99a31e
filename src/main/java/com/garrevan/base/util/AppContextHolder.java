package com.garrevan.base.util;

/**
 * AppContext under the name some callers use: the same static fields and methods, no state of its own.
 */
public class AppContextHolder extends AppContext {
}
