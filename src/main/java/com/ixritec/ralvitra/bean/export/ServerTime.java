package com.ixritec.ralvitra.bean.export;

/**
 * 服务器时间
 */
public class ServerTime {

    // 服务器时间戳(毫秒)
    private long ts;

    public long getTs() {
        return ts;
    }
}
