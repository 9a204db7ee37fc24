/*
 * Gives device-wide values the rest of the app reads: a per-install identifier kept in a private
 * file, the GL texture size limit, screen size, display density and status bar height. Two static
 * caches are shared: the display metrics, filled from the first context passed to
 * getDisplayMetrics and then used by every density and screen-size method, and the texture limit,
 * filled on the first successful GL query. Density conversions truncate to int when producing
 * pixels and return float when producing dip. Only the identifier method touches storage; the rest
 * read resources, display metrics or GL.
 */
package com.alradex.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.alradex.android.AlradexLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.UUID;

public class DeviceUtils {
    private static final String GUID_FILE_NAME = "device.guid";
    private static final int STATUS_BAR_HEIGHT_120DPI = 19;
    private static final int STATUS_BAR_HEIGHT_160DPI = 25;
    private static final int STATUS_BAR_HEIGHT_240DPI = 38;
    private static final int STATUS_BAR_HEIGHT_320DPI = 50;
    private static final int STATUS_BAR_HEIGHT_DEFAULT = 72;
    /**
     * Shared cache filled once under the class lock in getDisplayMetrics; every later caller gets
     * these metrics whatever context it passes.
     */
    private static DisplayMetrics displayMetrics;

    /**
     * Zero means not yet read; getMaxTextureSize retries the GL query on every call while the
     * value stays at or below zero.
     */
    private static int maxTextureSize = 0;

    public static String getDeviceToken(@NonNull Context applicationContext) {
        String uuid = null;

        // Attempt to retrieve the GUID from the file system.
        try {
            // A missing file throws an IOException here, which sends the first call after install
            // into the catch block that creates the identifier.
            FileInputStream fis = applicationContext.openFileInput(GUID_FILE_NAME);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            // available() is only a capacity hint; the loop below keeps reading until readLine
            // returns null.
            StringBuilder total = new StringBuilder(fis.available());
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();
            // Lines are joined without their line breaks, so a stored UUID written as one line
            // comes back unchanged.
            return total.toString();
        } catch (IOException e) {
            AlradexLog.e(e, "got no UUID, let's make it new one.");
            // If the GUID file can't be read, create a new GUID and store it.
            uuid = UUID.randomUUID().toString();
            try {
                FileOutputStream fos = applicationContext.openFileOutput(GUID_FILE_NAME, Context.MODE_PRIVATE);
                fos.write(uuid.getBytes());
                fos.close();
            } catch (IOException ioe) {
                AlradexLog.e(ioe, "failed to store queued statistics.");
            }
        }
        return uuid;
    }

    public static int getMaxTextureSize() {
        if (maxTextureSize <= 0) {
            int[] valueBuffer = new int[1];
            // Needs a current GL context on the calling thread; the single-element buffer receives
            // the limit.
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, valueBuffer, 0);
            if (AlradexLog.DEBUG) {
                AlradexLog.d("max texture size: %s", Arrays.toString(valueBuffer));
            }
            // Caps the limit at 2000, e.g. a device reporting 4096 yields 2000 and one reporting
            // 1024 yields 1024.
            maxTextureSize = Math.min(2000, valueBuffer[0]);
        }
        return maxTextureSize;
    }

    public static float getDimension(@NonNull Context context, int resId) {
        // The resource dimension is in pixels and truncated to int before dividing by density,
        // e.g. 48.7px at density 2.0 gives 48 / 2.0 = 24.0.
        return pixelsToDip(context, (int) context.getResources().getDimension(resId));
    }

    public static float getDisplayDensity(Context context) {
        if (context == null) {
            return 1f;
        }
        DisplayMetrics metrics = getDisplayMetrics(context);
        return metrics.density;
    }

    /**
     * Synchronized so concurrent first calls fill the cache only once.
     */
    public static synchronized DisplayMetrics getDisplayMetrics(@NonNull Context context) {
        if (displayMetrics == null) {
            Resources resources = context.getResources();
            displayMetrics = resources.getDisplayMetrics();
        }
        return displayMetrics;
    }

    public static int dipToPixels(@NonNull Context context, float dipValue) {
        // applyDimension multiplies by density and the cast truncates, e.g. 10.5dp at density 1.5
        // gives 15.75, returned as 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getDisplayMetrics(context));
    }

    public static float pixelsToDip(@NonNull Context context, int pixelsValue) {
        return ((float) pixelsValue / getDisplayMetrics(context).density);
    }

    public static int screenWidthInPixels(@NonNull Context context) {
        return screenWidthInPixels(context, 1.0f);
    }

    public static int screenWidthInPixels(@NonNull Context context, float ratio) {
        float screenWidthPixel = getDisplayMetrics(context).widthPixels;
        // Scales and truncates, e.g. a width of 1080 with ratio 0.33 gives 356.4, returned as 356.
        return (int) (screenWidthPixel * ratio);
    }

    public static int screenHeightInPixels(@NonNull Context context) {
        return screenHeightInPixels(context, 1.0f);
    }

    public static int screenHeightInPixels(@NonNull Context context, float ratio) {
        float screenHeightPixel = getDisplayMetrics(context).heightPixels;
        return (int) (screenHeightPixel * ratio);
    }

    public static int screenWidthInPixels(@NonNull Context context, boolean isPortrait) {
        // For landscape the two axes are swapped, so this returns the height reading; the overload
        // below does the reverse.
        return isPortrait ? screenWidthInPixels(context, 1.0f) : screenHeightInPixels(context, 1.0f);
    }

    public static int screenHeightInPixels(@NonNull Context context, boolean isPortrait) {
        return isPortrait ? screenHeightInPixels(context, 1.0f) : screenWidthInPixels(context, 1.0f);
    }

    public static int getNotificationHeight(@NonNull Context context) {
        int heightPixel;
        int id = Utils.getAndroidResourceId(context, "status_bar_height", "dimen");

        // A positive id means the platform dimension was found and is used as-is in pixels.
        if (id > 0) {
            heightPixel = context.getResources().getDimensionPixelSize(id);
        } else {
            DisplayMetrics metrics = DeviceUtils.getDisplayMetrics(context);
            // Fallback pixel heights per density bucket; any densityDpi other than the four
            // listed, such as higher buckets, gets the default of 72.
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    heightPixel = STATUS_BAR_HEIGHT_120DPI;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    heightPixel = STATUS_BAR_HEIGHT_160DPI;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    heightPixel = STATUS_BAR_HEIGHT_240DPI;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    heightPixel = STATUS_BAR_HEIGHT_320DPI;
                    break;
                default:
                    heightPixel = STATUS_BAR_HEIGHT_DEFAULT;
            }
        }
        return heightPixel;
    }


}
