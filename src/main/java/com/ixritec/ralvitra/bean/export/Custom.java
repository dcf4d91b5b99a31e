package com.ixritec.ralvitra.bean.export;

/**
 * 不解析的返回结果，content为服务器返回的整个json
 */
public class Custom {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
