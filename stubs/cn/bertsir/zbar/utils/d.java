/*
 * Stand-in for the QR library's code maker (cn.bertsir.zbar.utils, decompiled name "d" kept, as the share
 * screen calls it): d.b() is its instance, a(text, width, height) draws the text's QR code, encoded by zxing.
 */
package cn.bertsir.zbar.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class d {

    private static final d INSTANCE = new d();

    public static d b() {
        return INSTANCE;
    }

    /** The QR code of the text as a width x height bitmap, or null when it cannot be encoded. */
    public Bitmap a(String text, int width, int height) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }
}
