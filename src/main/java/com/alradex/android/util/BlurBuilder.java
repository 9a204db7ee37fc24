/*
 * Returns a blurred, downscaled copy of a bitmap using RenderScript's intrinsic blur, by default
 * at 0.4 scale and radius 7.5.
 */
package com.alradex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurBuilder {

    public static final float BITMAP_SCALE = 0.4f;
    public static final float BLUR_RADIUS = 7.5f;

    public static Bitmap blur(Context context, Bitmap inputBmp) {
        return blur(context, inputBmp, BITMAP_SCALE, BLUR_RADIUS);
    }

    public static Bitmap blur(Context context, Bitmap inputBmp, float bitmapScale, float radius) {
        // E.g. a 1000×500 input at 0.4 gives 400×200; the result keeps this smaller size.
        final int width = Math.round(inputBmp.getWidth() * bitmapScale);
        final int height = Math.round(inputBmp.getHeight() * bitmapScale);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(inputBmp, width, height, false);
        // Same-sized target that the blur result is copied into.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation input = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation output = Allocation.createFromBitmap(rs, outputBitmap);

        // ScriptIntrinsicBlur takes a radius greater than 0 and at most 25.
        intrinsicBlur.setRadius(radius);
        intrinsicBlur.setInput(input);
        intrinsicBlur.forEach(output);
        output.copyTo(outputBitmap);
        // Resources are released only after the result has been copied back into outputBitmap.
        input.destroy();
        output.destroy();
        intrinsicBlur.destroy();
        rs.destroy();

        return outputBitmap;
    }
}
