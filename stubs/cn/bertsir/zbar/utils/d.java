/*
 * Stand-in for the QR scanner library cn.bertsir.zbar (decompiled names kept): its helper that reads codes
 * from pictures, draws a code and reports the screen size. Codes are read and drawn with the served zxing.
 */
package cn.bertsir.zbar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Vibrator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class d {

    private static final d instance = new d();

    public static d b() {
        return instance;
    }

    /** Whether pictures are picked through the media store's own picker. */
    public boolean a() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Screen width in pixels. */
    public int b(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in pixels. */
    public int a(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Reads a QR code from the picture at this path; null when none is found. */
    public String c(String path) {
        return decode(path, false, true);
    }

    /** Reads a code of any format from the picture; null when none is found. */
    public String d(String path) {
        return decode(path, false, false);
    }

    /** Reads a code of any format, trying harder on an uneven picture; null when none is found. */
    public String b(String path) {
        return decode(path, true, false);
    }

    /** Deletes the cropped picture that a read left. */
    public void e(String path) {
        new File(path).delete();
    }

    /** A short vibration when a code is read. */
    public void c(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200);
        }
    }

    /** Draws the text as a QR code of this size. */
    public Bitmap a(String content, int width, int height) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    private String decode(String path, boolean tryHarder, boolean qrOnly) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        if (qrOnly) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        }
        if (tryHarder) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(tryHarder
                    ? new GlobalHistogramBinarizer(source) : new HybridBinarizer(source)), hints).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
