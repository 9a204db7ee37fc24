/*
 * Writes an image object, given as the first execute argument, to a temporary file and returns its
 * file Uri for subclasses to use. Bitmap, GifDrawable and other Drawable arguments each go to the
 * matching Utils storage method. The result is null for no arguments, a finishing activity, an
 * unsupported type or a failed write.
 */
package com.alradex.android.task;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.util.Utils;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public abstract class ImageToFileTask extends AsyncTask<Object, Object, Uri> {
    @SuppressLint("StaticFieldLeak")
    protected final AlradexBaseActivity mActivity;

    public ImageToFileTask(AlradexBaseActivity activity) {
        this.mActivity = activity;
    }

    private boolean isEmptyArgs(Object... args) {
        return ArrayUtils.isEmpty(args);
    }

    @Override
    protected Uri doInBackground(Object... params) {
        if (isEmptyArgs(params) || mActivity.isFinishing()) {
            return null;
        }

        Object firstArg = params[0];
        if (firstArg instanceof Bitmap) {
            // The name is "tmp" followed by the current time in milliseconds; Locale.US keeps the
            // digits ASCII.
            String tmpName = String.format(Locale.US, "tmp%d", System.currentTimeMillis());
            File file = Utils.storeImageToFile(mActivity, (Bitmap) firstArg, tmpName);
            if (file != null) {
                return Uri.fromFile(file);
            }
        } else if (firstArg instanceof GifDrawable) {
            String tmpName = String.format(Locale.US, "tmp%d", System.currentTimeMillis());
            File file = Utils.storeGifToFile(mActivity, (GifDrawable) firstArg, tmpName);
            if (file != null) {
                return Uri.fromFile(file);
            }
        } else if (firstArg instanceof Drawable) {
            String tmpName = String.format(Locale.US, "tmp%d", System.currentTimeMillis());
            File file = Utils.storeImageToFile(mActivity, (Drawable) firstArg, tmpName);
            if (file != null) {
                return Uri.fromFile(file);
            }
        }

        return null;
    }
}
