/*
 * Shows one image from a Uri inside an inflated layout, loading it through the Glide request
 * manager that ImageUtils supplies. The constructor inflates the layout and finds its image view
 * before it starts the load, because the load callback writes into that view. Animated results are
 * started before they are shown, and GIFs are set to play one loop.
 */
package com.alradex.android.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alradex.android.R;
import com.alradex.android.util.ImageUtils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class ReselectImageView extends FrameLayout {

    private Uri imageUri;

    private ImageView imageView;
    
    /**
     * Must run before loadImage, because it stores the Uri and sets imageView, and the load uses
     * both.
     */
    protected void initialize(@NonNull Context context, Uri imageUri) {
        this.imageUri = imageUri;

        LayoutInflater.from(context).inflate(R.layout.reselect_image_layout, this, true);

        imageView = findViewById(R.id.image);
    }

    private void loadImage() {
        // Loads into a SimpleTarget rather than the ImageView, so the callback decides how the
        // drawable is shown.
        ImageUtils.getGlideRequestManager(getContext()).load(imageUri)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                        displayDrawable(resource, transition);
                    }

                    public void displayDrawable(Drawable drawable, Transition<? super Drawable> transition) {

                        // Animated drawables start as soon as they arrive, and a GifDrawable also
                        // gets a loop count of 1.
                        if (drawable instanceof Animatable) {

                            Animatable animatable = (Animatable) drawable;

                            animatable.start();

                            if (drawable instanceof GifDrawable) {
                                ((GifDrawable) drawable).setLoopCount(1);
                            }
                        }

                        imageView.setImageDrawable(drawable);

                    }
                });
    }


    public ReselectImageView(Context context, @NonNull Uri imageUri) {
        super(context, null, 0);

        // In the layout editor the view stays empty: nothing is inflated and no load starts.
        if (isInEditMode()) return;

        initialize(context, imageUri);

        loadImage();
    }
}
