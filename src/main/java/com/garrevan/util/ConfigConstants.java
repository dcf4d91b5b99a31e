/*
 * Shared integer constants, plus a mutable process-wide flags value that broadcast encoding reads.
 */
package com.garrevan.util;

public final class ConfigConstants {

    public static final int MODE_ONE = 1;

    public static final int MODE_TWO = 2;

    public static final int DEFAULT_TIMEOUT = 10;




    public static int configFlags = 0;


}
