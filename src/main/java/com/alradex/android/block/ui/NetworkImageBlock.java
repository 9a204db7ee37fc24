/*
 * An image block that loads http and https addresses through Glide and keeps the last such address
 * in imageUrl. Local URIs and resource ids go to the ImageBlock parent and reset imageUrl to null.
 * Layout attributes can supply a placeholder and an initial URL. Messages are handled on the UI
 * thread: SHOW_IMAGE for a network image opens AlradexImageActivity with a shared-element
 * transition, and everything else goes to the parent handler.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;

import com.android.volley.toolbox.ImageLoader;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexImageActivity;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageType;
import com.alradex.android.util.ImageUtils;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An image block that loads its image from a network URL.
 */
public class NetworkImageBlock extends ImageBlock {
    private ImageLoader.ImageContainer pendingImageContainer;
    /**
     * Drawable shown while loading; it stays 0 unless set by an attribute or setPlaceholder.
     */
    int placeholderResId;
    /**
     * The last network address given, "" after a null URL, or null once a non-network image is
     * set.
     */
    String imageUrl;
    private boolean loadingEnabled = true;

    public NetworkImageBlock(Context context) {
        this(context, null);
    }

    public NetworkImageBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyle) {
        super.arrangeBlock(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NetworkImageBlock, 0, 0);

        // Only a positive resource id replaces the placeholder, so a missing attribute keeps any
        // earlier value.
        final int placeholderResEntry = a.getResourceId(R.styleable.NetworkImageBlock_block_placeholder, 0);
        if (placeholderResEntry > 0) {
            this.placeholderResId = placeholderResEntry;
        }

        String source = a.getString(R.styleable.NetworkImageBlock_block_imageUrl);
        if (!TextUtils.isEmpty(source)) {
            // The placeholder is read before this line, so the load started during inflation
            // already uses it.
            setImageUrl(source);
        }

        a.recycle();
    }

    @Override
    public void setImageURI(Uri uri) {
        setImageURI(uri, null);
    }

    @Override
    public void setImageURI(Uri uri, RequestListener<Drawable> listener) {
        // URLUtil.isNetworkUrl accepts http and https addresses; anything else, including a null
        // uri, falls back to the parent loader.
        if (uri != null && URLUtil.isNetworkUrl(uri.toString())) {
            setImageUrl(uri.toString(), listener);
        } else {
            imageUrl = null;
            super.setImageURI(uri, listener);
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Clearing imageUrl keeps getImageUrl and SHOW_IMAGE from acting on an address that is no
        // longer shown.
        imageUrl = null;
        super.setImageResource(resId);
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null);
    }

    public void setImageUrl(String url, RequestListener<Drawable> listener){
        // A null URL becomes "", so Uri.parse always receives a string.
        imageUrl = url == null  ? "" : url;

        // placeholderResId is read at call time, so setPlaceholder must come before setImageUrl to
        // affect this load.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(placeholderResId);

        RequestBuilder<Drawable> builder = ImageUtils.getGlideRequestManager(getContext())
                .load(Uri.parse(imageUrl))
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(listener);

        // animated gifs need a drawable target to play
        if (imageUrl != null && ImageUtils.isTypeOf(getContext(), imageUrl, "gif")) {
            builder.into(new DrawableImageViewTarget(this));
        } else {
            builder.into(this);
        }
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setPlaceholder(int resId) {
        placeholderResId = resId;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        AlradexBaseActivity activity = msg.getActivity();
        // Messages for a finishing activity are dropped; the rest run on the UI thread because
        // they touch views and start activities.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new MessageRunnable(msg));
        }
    }

    private class MessageRunnable extends ImageBlock.ImageMessageHandler {
        private MessageRunnable(Message msg) {
            super(msg);
        }

        @Override
        protected boolean handleMessage(Message msg) {
            boolean handled = true;
            switch (msg.getType()) {
                // The break sits inside the inner checks, so SHOW_IMAGE falls through to the
                // parent handler when a local URI is shown or imageUrl is not a network address.
                case MessageType.SHOW_IMAGE: {
                    if (NetworkImageBlock.this.getImageURI() == null) {
                        AlradexBaseActivity activity = msg.getActivity();
                        Intent explicitIntent = new Intent(activity, AlradexImageActivity.class);
                        // The caller's uid and a one-element list holding the image Uri are passed
                        // to the image activity as extras.
                        explicitIntent.putExtra("__callerUid", msg.getTargetUid());
                        if (URLUtil.isNetworkUrl(NetworkImageBlock.this.imageUrl)) {
                            Uri imageUri = Uri.parse(NetworkImageBlock.this.imageUrl);
                            explicitIntent.putParcelableArrayListExtra("__imageData",
                                    new ArrayList<>(Collections.singletonList(imageUri)));
                            // The block's view is paired with the enlarge-image transition name,
                            // so the image activity can animate from it.
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                    activity,
                                    new Pair<View, String>(NetworkImageBlock.this.getView(), NetworkImageBlock.this.getContext().getString(R.string.transitionNameEnlargeImage))
                            );

                            ActivityCompat.startActivity(activity, explicitIntent, options.toBundle());
                            break;
                        }
                    }
                }
                default: {
                    handled = super.handleMessage(msg);
                    break;
                }
            }

            return handled;
        }
    }

    @Override
    public String toString(){
        // Includes the current URL so logs show which address a block holds.
        return getClass().getName() + " <mBlockId=" + blockId + ", mViewId=" + getId()
                + ", mXInPercent=" + xInPercent + ", mYInPercent=" + yInPercent
                + ", mWidthInPercent=" + widthInPercent + ", mHeightInPercent=" + heightInPercent
                + ", mScaleType=" + getScaleType()
                + ", mImageUrl=" + getImageUrl() + ">";
    }
}
