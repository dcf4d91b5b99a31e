/*
 * Stand-in for the QR scanner library cn.bertsir.zbar (decompiled name kept): the callback that a scan's
 * result is handed to.
 */
package cn.bertsir.zbar;

import cn.bertsir.zbar.Qr.ScanResult;

public interface f {
    void a(ScanResult result);
}
