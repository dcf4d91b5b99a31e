/*
 * Stand-in for the QR scanner library cn.bertsir.zbar: the scanner's settings.
 */
package cn.bertsir.zbar.Qr;

public class Symbol {
    public static int scanType;
    public static boolean is_only_scan_center;
    public static boolean is_auto_zoom;
    public static boolean doubleEngine;
    public static boolean looperScan;
    public static int looperWaitTime;
    public static int screenWidth;
    public static int screenHeight;
}
