package com.ixritec.ralvitra;

/**
 * R 文件
 *
 */
public final class R
{
    private R()
    {
    }
    public static final class string
    {
        private string()
        {
        }

        public static final int app_name = 0x7f0f0065;

        public static final int foreground_service = 0x7f0f013c;
    }
}
