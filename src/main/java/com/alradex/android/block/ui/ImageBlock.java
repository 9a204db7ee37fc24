/*
 * Defines an image view that acts as a UI block: it reads its block id and optional transition
 * settings from XML attributes when constructed, keeps percent and pixel geometry set by other
 * code, and forwards clicks and context-menu events to handlers set on it. Messages reach it
 * through handleMessage, which hands them to an inner handler on the UI thread. A SHOW_IMAGE
 * message opens a full-screen image activity with a shared-element transition. It uses either the
 * URI last loaded or the current drawable, first saved to a file. Bitmaps and bitmap resources can
 * fade in from the current drawable when a transition duration is set.
 */
package com.alradex.android.block.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexImageActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.message.MessageType;
import com.alradex.android.task.ImageToFileTask;
import com.alradex.android.util.ImageUtils;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import java.util.ArrayList;
import java.util.Collections;

public class ImageBlock extends AppCompatImageView implements UiBlock {

    /**
     * Set from outside through setBlockManager and null until then. While it is null, context-menu
     * registration only stores the handler and does not register the view with an activity.
     */
    BlockManager blockManager;

    String blockId;

    /**
     * The geometry values are plain stored numbers that this class never computes. It only keeps
     * what the setters receive, and toString prints the percent values.
     */
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;

    int widthInPixels;
    int heightInPixels;

    private ContextMenuHandler contextMenuHandler;
    private OnUiBlockClickListener onUiBlockClickListener;

    /**
     * These are read from XML in arrangeBlock, defaulting to false, 0 and 0, and can be changed
     * with the setters below. A transitionDuration of 0 or less turns the bitmap fade off
     * entirely, and a background color of 0 means there is no fallback start layer.
     */
    private boolean crossFadeEnabled;
    private int transitionDuration;
    private int transitionBackgroundColor;
    /**
     * Last URI passed to setImageURI. When it is non-null, SHOW_IMAGE opens the viewer with it
     * directly instead of saving the drawable to a file.
     */
    private Uri imageUri;

    public ImageBlock(Context context) {
        this(context, null, 0);
    }

    public ImageBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * arrangeBlock runs before initialize, so an override of initialize can rely on blockId and
     * the transition settings already being read. Both are overridable calls made during
     * construction, so a subclass's own field initializers have not run yet when they execute.
     */
    public ImageBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        arrangeBlock(context, attrs, defStyleAttr);
        initialize();
    }
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {

        // The helper applies the shared block attributes to this view and returns the block id
        // that getBlockId later reports.
        this.blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);

        // Attributes are resolved through the theme with defStyleAttr as the default style. The
        // TypedArray is recycled right after reading, so all three values are copied into fields
        // first.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageBlock, defStyleAttr, 0);
        this.crossFadeEnabled = array.getBoolean(R.styleable.ImageBlock_block_crossFadeEnabled, false);
        this.transitionDuration = array.getInteger(R.styleable.ImageBlock_block_transitionDurationInMillis, 0);
        this.transitionBackgroundColor = array.getColor(R.styleable.ImageBlock_block_transitionBackgroundColor, 0);
        array.recycle();
    }
    protected void initialize() {
        // nothing to do here
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Every attach to a window refreshes screen elements through the helper, so re-attaching
        // the view repeats that work.
        UiBlockHelper.updateScreenElements(this);
    }
    @Override
    public void onAttachedToActivity() {
        // nothing to do here
    }

    @Override
    public int getViewId() {
        return getId();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setBlockManager(@NonNull BlockManager blockManager) {
        this.blockManager = blockManager;
    }

    @Override
    public BlockManager getBlockManager() {
        return this.blockManager;
    }

    @Override
    @NonNull
    public String getBlockId() {
        return this.blockId;
    }

    @Override
    public float getXInPercent() {
        return this.xInPercent;
    }

    @Override
    public void setXInPercent(float xInPercent) {
        this.xInPercent = xInPercent;
    }

    @Override
    public float getYInPercent() {
        return this.yInPercent;
    }

    @Override
    public void setYInPercent(float yInPercent) {
        this.yInPercent = yInPercent;
    }

    @Override
    public float getWidthInPercent() {
        return this.widthInPercent;
    }

    @Override
    public void setWidthInPercent(float widthInPercent) {
        this.widthInPercent = widthInPercent;
    }

    @Override
    public float getHeightInPercent() {
        return this.heightInPercent;
    }

    @Override
    public void setHeightInPercent(float heightInPercent) {
        this.heightInPercent = heightInPercent;
    }

    @Override
    public int getWidthInPixels() {
        return this.widthInPixels;
    }

    @Override
    public void setWidthInPixels(int widthInPixels) {
        this.widthInPixels = widthInPixels;
    }

    @Override
    public int getHeightInPixels() {
        return this.heightInPixels;
    }

    @Override
    public void setHeightInPixels(int heightInPixels) {
        this.heightInPixels = heightInPixels;
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    /**
     * setBackground exists from API 16 (JELLY_BEAN); older versions fall back to
     * setBackgroundDrawable.
     */
    @Override
    public void setBackgroundWithDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void setBackgroundWithColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundWithResource(int resid) {
        setBackgroundResource(resid);
    }

    /**
     * Image blocks keep no dependency: the argument is ignored and getDependency always returns
     * null.
     */
    @Override
    public void setDependency(UiBlock dependency) {
    }

    @Nullable
    @Override
    public UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener onUiBlockClickListener) {
        this.onUiBlockClickListener = onUiBlockClickListener;
    }

    /**
     * Returns the listener's answer, where true means the regular click listener should be
     * cancelled. With no listener set it returns false.
     */
    @Override
    public boolean handleOnClickUiBlock() {
        boolean cancelOnClickListener = false;

        if (onUiBlockClickListener != null) {
            cancelOnClickListener = onUiBlockClickListener.onUiBlockClick(this);
        }

        return cancelOnClickListener;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {
    }

    @Override
    public void unregisterContextActionMode() {
    }

    /**
     * The handler is stored even when no activity is reachable. The view is registered with the
     * activity only when the block manager and its activity both exist, so calling this before
     * setBlockManager leaves the menu unregistered.
     */
    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler contextMenuHandler) {
        this.contextMenuHandler = contextMenuHandler;
        if (blockManager != null && blockManager.getActivity() != null) {
            blockManager.getActivity().registerForContextMenu(this);
        }
    }

    @Override
    public void unregisterForContextMenu() {
        this.contextMenuHandler = null;
        if (blockManager != null && blockManager.getActivity() != null) {
            blockManager.getActivity().unregisterForContextMenu(this);
        }
    }

    /**
     * Both context-menu callbacks do nothing once unregisterForContextMenu has cleared the
     * handler.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        if (contextMenuHandler != null) {
            contextMenuHandler.createContextMenu(menu);
        }
    }

    @Override
    public void onContextItemSelected(MenuItem item) {
        if (contextMenuHandler != null) {
            contextMenuHandler.contextItemSelected(item);
        }
    }

    /**
     * Messages for a finishing activity are dropped. Others are processed on the UI thread,
     * because the handler reads the view's drawable and starts activities.
     */
    @Override
    public void handleMessage(@NonNull Message message) {
        AlradexBaseActivity activity = message.getActivity();
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new ImageMessageHandler(message));
        }
    }
    /**
     * A non-static inner class, so it reaches imageUri and the enclosing view through
     * ImageBlock.this. Its handleMessage returns true when the message counts as handled here.
     */
    class ImageMessageHandler extends MessageHandler {

        ImageMessageHandler(Message message) {
            super(message);
        }

        @Override
        protected boolean handleMessage(Message message) {
            boolean handled = false;

            switch (message.getType()) {

                // SHOW_IMAGE is reported as handled whichever of the two paths runs.
                case MessageType.SHOW_IMAGE: {
                    if (imageUri != null) {
                        openImageViewerWithUri(message);
                    } else {
                        saveDrawableAndOpenImageViewer(message);
                    }

                    handled = true;
                    break;
                }

                // For CALL, a String first argument is copied into the message extras under
                // "phone" and handled stays false. A missing or non-String argument marks the
                // message handled and sets no extras.
                case MessageType.CALL: {
                    Object phoneNumber = message.getArgumentAtIndex(0);
                    if (phoneNumber != null && phoneNumber instanceof String) {
                        Bundle bundle = new Bundle();
                        bundle.putString("phone", String.valueOf(phoneNumber));

                        message.setExtras(bundle);

                    } else {
                        handled = true;
                    }
                    break;
                }
            }

            return handled;
        }

        /**
         * The viewer receives a one-element ArrayList of URIs under "__imageData". The singleton
         * list is copied into an ArrayList because putParcelableArrayListExtra takes an ArrayList.
         */
        private void openImageViewerWithUri(Message message) {
            Intent intent = new Intent(message.getActivity(), AlradexImageActivity.class);
            intent.putParcelableArrayListExtra(
                    "__imageData", new ArrayList<>(Collections.singletonList(imageUri))
            );

            startImageTransition(message.getActivity(), intent);
        }
        /**
         * Saves the current drawable to a file off the UI thread while a spinner is shown, then
         * opens the viewer with the returned URI. The anonymous task holds references to this
         * handler and the view until it finishes.
         */
        @SuppressLint("StaticFieldLeak")
        private void saveDrawableAndOpenImageViewer(Message message) {

            ImageToFileTask imageToFileTask = new ImageToFileTask(message.getActivity()) {
                @Override
                protected void onPostExecute(Uri uri) {
                    openSavedImage(uri);
                }

                @Override
                protected void onPreExecute() {
                    // The spinner is requested only while the task's activity is not finishing.
                    if (!mActivity.isFinishing()) {
                        mActivity.requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER, R.string.loading_image, 0);
                    }
                }
                // Runs after the save completes. If the activity has begun finishing by then, the
                // spinner is not dismissed and no viewer is opened. The uri is passed on as
                // received, without a null check.
                protected void openSavedImage(Uri uri) {
                    if (!mActivity.isFinishing()) {
                        mActivity.requestDismissProgressBar(true);

                        Intent intent = new Intent(mActivity, AlradexImageActivity.class);
                        intent.putParcelableArrayListExtra(
                                "__imageData", new ArrayList<>(Collections.singletonList(uri))
                        );

                        ImageMessageHandler.this.startImageTransition(mActivity, intent);
                    }
                }
            };

            // THREAD_POOL_EXECUTOR lets this save run alongside other AsyncTasks instead of
            // waiting on the serial default executor. The drawable passed is whatever the view
            // shows at this moment.
            imageToFileTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    ImageBlock.this.getDrawable()
            );
        }
        /**
         * The enclosing view is the shared element, paired with a transition name from resources,
         * so the opened activity needs a view with the same name for the enlarge animation. Both
         * viewer paths set "__deleteImageOnFinish" to true here.
         */
        private void startImageTransition(@NonNull AlradexBaseActivity activity, @NonNull Intent intent) {

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    ImageBlock.this,
                    ImageBlock.this.getContext().getString(R.string.transitionNameEnlargeImage)
            );

            intent.putExtra("__deleteImageOnFinish", true);
            ActivityCompat.startActivity(activity, intent, options.toBundle());
        }
    }
    public Uri getImageURI() {
        return imageUri;
    }
    /**
     * The URI is stored before loading, so SHOW_IMAGE can use it even while the load is still
     * running. The request cross-fades the result in and reports to the given listener, which may
     * be null.
     */
    public void setImageURI(Uri uri, RequestListener<Drawable> glideListener) {
        this.imageUri = uri;

        RequestBuilder<Drawable> requestBuilder = ImageUtils
                .getGlideRequestManager(getContext())
                .load(uri)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(glideListener);

        // URIs the utility reports as gif are loaded into a DrawableImageViewTarget wrapping this
        // view, and everything else is loaded into the view directly. A null uri skips the type
        // check and takes the direct path.
        if (imageUri != null && ImageUtils.isTypeOf(getContext(), uri.toString(), "gif")) {
            requestBuilder.into(new DrawableImageViewTarget(this));
        } else {
            requestBuilder.into(this);
        }
    }
    @Override
    public void setImageURI(Uri uri) {
        setImageURI(uri, null);
    }
    @Override
    public void setImageResource(int resId) {
        // Only positive resource ids with a transition duration take this path. Non-bitmap
        // drawables and missing resources skip the transition silently. super.setImageResource
        // runs afterwards unless the bitmap was already set.
        if (resId > 0 && transitionDuration > 0) {

            try {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), resId, null);
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    // Routing through setImageBitmap applies the fade logic below. Returning here
                    // keeps super.setImageResource from replacing the transition drawable.
                    setImageBitmap(((BitmapDrawable) drawable).getBitmap());
                    return;
                }
            } catch (Resources.NotFoundException ignore) { }
        }
        super.setImageResource(resId);
    }
    public void setCrossFadeEnabled(boolean crossFadeEnabled) {
        this.crossFadeEnabled = crossFadeEnabled;
    }
    public boolean isCrossFadeEnabled() {
        return crossFadeEnabled;
    }
    /**
     * With a positive duration and a non-null bitmap, the new image fades in from the current
     * drawable. If the view is empty and the color is non-zero, it fades in from a solid color
     * layer instead; for example, an empty view with color 0xFF000000 and duration 300 fades from
     * black to the bitmap over 300 ms. In every other case, including a null bitmap, super sets
     * the bitmap directly. Repeated calls nest, because an earlier TransitionDrawable becomes the
     * next first layer.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (transitionDuration > 0 && bm != null) {
            Drawable currentDrawable = null;
            if (getDrawable() != null) {
                currentDrawable = getDrawable();
            } else if (transitionBackgroundColor != 0) {
                currentDrawable = new ColorDrawable(transitionBackgroundColor);
            }
            if (currentDrawable != null) {
                Drawable nextDrawable = new BitmapDrawable(getContext().getResources(), bm);
                TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{ currentDrawable, nextDrawable });

                // The transition drawable is set on the view before the transition starts.
                // crossFadeEnabled decides whether the first layer fades out while the second
                // fades in, or stays opaque underneath it.
                setImageDrawable(transitionDrawable);

                transitionDrawable.setCrossFadeEnabled(crossFadeEnabled);
                transitionDrawable.startTransition(transitionDuration);
                return;
            }
        }
        super.setImageBitmap(bm);
    }
    public void setTransitionDuration(int durationMillis) {
        this.transitionDuration = durationMillis;
    }
    public int getTransitionDuration() {
        return transitionDuration;
    }
    public void setTransitionBackgroundColor(int color) {
        this.transitionBackgroundColor = color;
    }
    public int getTransitionBackgroundColor() {
        return transitionBackgroundColor;
    }

    /**
     * Holds nothing of its own that needs releasing, so cleanup is empty.
     */
    @Override
    public void cleanUp() {}

    /**
     * Logs toString only when debug logging is enabled.
     */
    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(this.toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        // Example: "com.alradex.android.block.ui.ImageBlock (someId)".
        return String.format("%s (%s)", this.getClass().getName(), this.getBlockId());
    }

    /**
     * Lists the block id, view id, four percent values and scale type. Pixel sizes and image
     * settings are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(this.getClass().getName()).append(" <");
        sb.append("mBlockId=").append(blockId).append(", ");
        sb.append("mViewId=").append(getId()).append(", ");
        sb.append("mXInPercent=").append(xInPercent).append(", ");
        sb.append("mYInPercent=").append(yInPercent).append(", ");
        sb.append("mWidthInPercent=").append(widthInPercent).append(", ");
        sb.append("mHeightInPercent=").append(heightInPercent).append(", ");
        sb.append("mScaleType=").append(getScaleType());
        sb.append(">");

        return sb.toString();
    }
}
