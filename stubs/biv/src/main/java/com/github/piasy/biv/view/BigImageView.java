// Stand-in for the BigImageView library (com.github.piasy.biv): only what the app calls.
package com.github.piasy.biv.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.loader.ImageLoader;

import java.io.File;

/**
 * A zoomable, pannable image: Glide fetches the image into a file, which a
 * SubsamplingScaleImageView filling this view then shows.
 */
public class BigImageView extends FrameLayout {
    private final SubsamplingScaleImageView imageView;
    private ImageLoader.Callback callback;
    private SimpleTarget<File> target;

    public BigImageView(Context context) {
        this(context, null);
    }

    public BigImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BigImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = new SubsamplingScaleImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Codes 1 center inside, 2 center crop, 3 custom, 4 start: the same values as
     * SubsamplingScaleImageView's SCALE_TYPE_* constants.
     */
    public void setInitScaleType(int initScaleType) {
        imageView.setMinimumScaleType(initScaleType);
    }

    public SubsamplingScaleImageView getSSIV() {
        return imageView;
    }

    /**
     * Clicks land on the inner image view, so the listener receives getSSIV() as the view.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        imageView.setOnClickListener(listener);
    }

    public void setImageLoaderCallback(ImageLoader.Callback callback) {
        this.callback = callback;
    }

    public void showImage(Uri uri) {
        cancel();
        target = new SimpleTarget<File>() {
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onResourceReady(@NonNull File image, @Nullable Transition<? super File> transition) {
                imageView.setImage(ImageSource.uri(Uri.fromFile(image)));
                if (callback != null) {
                    callback.onFinish();
                    callback.onSuccess(image);
                }
            }
        };
        // Only onStart, onFinish, onSuccess and onFail are ever reached here. The library's
        // loaders also report onCacheHit or onCacheMiss and onProgress, but nothing in this stub
        // calls those three.
        Glide.with(this).downloadOnly().load(uri).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                if (callback != null) {
                    callback.onFail(e);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(target);
    }

    /**
     * Stops the running load, if any; its callbacks are not called afterwards.
     */
    public void cancel() {
        if (target != null) {
            Glide.with(this).clear(target);
            target = null;
        }
    }
}
