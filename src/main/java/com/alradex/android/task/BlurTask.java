/*
 * Blurs one bitmap off the UI thread with BlurBuilder and hands the result to the subclass's
 * onTaskFinished on the UI thread.
 */
package com.alradex.android.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.alradex.android.util.BlurBuilder;

public abstract class BlurTask extends AsyncTask<Bitmap, Bitmap, Bitmap> {

    private final Context context;

    private final float scale;

    private final float radius;

    public BlurTask(Context context) {
        // Defaults are scale 0.4 and radius 7.5, passed unchanged to BlurBuilder.blur.
        this(context, 0.4F, 7.5F);
    }

    public BlurTask(Context context, float scale, float radius) {
        this.context = context;
        this.scale = scale;
        this.radius = radius;
    }

    @Override
    protected Bitmap doInBackground(Bitmap... params) {
        // Only the first bitmap is used; with none, onTaskFinished receives null.
        if (params != null && params.length > 0) {
            return BlurBuilder.blur(context, params[0], scale, radius);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        onTaskFinished(result);
    }

    public abstract void onTaskFinished(@Nullable Bitmap bitmap);
}
