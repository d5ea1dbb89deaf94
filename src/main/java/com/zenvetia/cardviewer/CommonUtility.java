package com.zenvetia.cardviewer;

import android.content.Context;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonUtility {

    /**
     * Height of the theme's action bar in pixels, 0 when the theme has none.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Copies the rest of the source into the destination. The caller closes both streams.
     */
    public static boolean copyFile(FileInputStream source, FileOutputStream destination) {
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = source.read(buffer)) > 0) {
                destination.write(buffer, 0, count);
            }
            destination.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The file's bytes, or null when it can't be read.
     */
    public static byte[] getJpegBuffer(String path) {
        try (FileInputStream input = new FileInputStream(path)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
