package com.garrevan.garrevan.helper;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader {
    public static String readRawResource(Context context, int stringResId) {
        StringBuilder str = new StringBuilder();
        try {
            InputStream is = context.getResources().openRawResource(stringResId);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine()) != null) {
                str.append(line).append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not open resource: " + stringResId, e);
        } catch (Resources.NotFoundException nfe) {
            throw new RuntimeException("Resource not found: " + stringResId, nfe);
        }
        return str.toString();
    }
}
