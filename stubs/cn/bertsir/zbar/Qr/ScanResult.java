/*
 * Stand-in for the QR scanner library cn.bertsir.zbar: a scan's result, its text and its type.
 */
package cn.bertsir.zbar.Qr;

public class ScanResult {
    private String content;
    private int type;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(int type) {
        this.type = type;
    }
}
