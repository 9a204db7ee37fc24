/*
 * Encodes text as a barcode of the given format and size with zxing's MultiFormatWriter, then
 * copies the bit matrix into a bitmap pixel by pixel, black for set modules and white otherwise.
 */
package com.alradex.android.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a barcode as a black-on-white bitmap with zxing. Formats zxing cannot write throw
 * IllegalArgumentException; content the format cannot hold throws WriterException or
 * IllegalArgumentException.
 */
public class BarcodeEncoder {

    public Bitmap encodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        // The matrix may be larger than asked for when the code needs more modules than pixels.
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        final int matrixWidth = matrix.getWidth();
        final int matrixHeight = matrix.getHeight();

        // Row-major layout matching setPixels with stride matrixWidth: for width 3, the module at
        // x 1, y 2 lands at index 7.
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // ARGB_8888 keeps the full int colours written into the array.
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
