package com.ixritec.scene;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 0x7f0f0065;
        public static final int foreground_service = 0x7f0f013c;

        private string() {}
    }
}
