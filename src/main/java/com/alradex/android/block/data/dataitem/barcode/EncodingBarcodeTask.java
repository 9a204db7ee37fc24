/*
 * Encodes one barcode into a Bitmap on its own thread and passes the result, or null on failure,
 * to a listener that runs on this worker thread.
 */
package com.alradex.android.block.data.dataitem.barcode;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.alradex.android.AlradexLog;
import com.alradex.android.barcode.BarcodeEncoder;
import com.google.zxing.BarcodeFormat;

public class EncodingBarcodeTask extends Thread {
    /**
     * Size used only by the three-argument constructor; the fields pass their own sizes.
     */
    private final static int DEFAULT_WIDTH = 400;
    private final static int DEFAULT_HEIGHT = 200;

    private final String format;
    private final String content;
    private final OnBarcodeEncodedListener listener;
    private final int width;
    private final int height;

    public EncodingBarcodeTask(@NonNull String format, @NonNull String content, @NonNull OnBarcodeEncodedListener listener) {
        this(format, content, DEFAULT_WIDTH, DEFAULT_HEIGHT, listener);
    }

    public EncodingBarcodeTask(@NonNull String format, @NonNull String content, int width, int height, @NonNull OnBarcodeEncodedListener listener) {
        this.format = format;
        this.content = content;

        this.width = width;
        this.height = height;

        this.listener = listener;
    }

    @Override
    public void run() {
        // An interrupt before or after encoding suppresses the callback, so an interrupted task
        // reports nothing.
        if (!isInterrupted()) {

            Bitmap bitmap = encode();

            if (!isInterrupted()) {
                listener.onBarcodeEncoded(bitmap, format);
            }
        }
    }

    private Bitmap encode() {
        Bitmap bitmap = null;

        try {
            // Any failure, such as a name BarcodeFormat.valueOf rejects or contents the format
            // cannot hold, is logged and yields null, which the listener still receives.
            bitmap = new BarcodeEncoder().encodeBitmap(content, BarcodeFormat.valueOf(format), width, height);
        } catch (Exception e) {
            AlradexLog.d("Failed to encode barcode for %s (%s)", format, e.getLocalizedMessage());
        }

        return bitmap;
    }

    public interface OnBarcodeEncodedListener {
        void onBarcodeEncoded(Bitmap bitmap, String format);
    }
}
