/*
 * Shows a horizontally paged gallery of image URIs inside a block, with an optional page indicator
 * and an optional page transition effect. arrangeBlock reads the XML attributes into fields, and
 * initialize then builds the pager, its adapter and the indicator from those fields. The adapter
 * shows a single placeholder page while the list is empty, loads GIFs with Glide into a plain
 * ImageView and shows every other image with BigImageView. A tap either posts a SHOW_IMAGE
 * message, which is handled on the UI thread by starting the full-screen image activity, or falls
 * back to the block's click listener, its own message, and finally a click on the enclosing card.
 */
package com.alradex.android.block.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.percent.PercentFrameLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexImageActivity;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.util.MessageUtils;
import com.alradex.android.util.Utils;
import com.alradex.android.widget.DotIndicator;
import com.alradex.android.widget.Indicator;
import com.alradex.android.widget.NumberIndicator;
import com.alradex.android.widget.RailDotIndicator;
import com.alradex.android.widget.StaticDotIndicator;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.piasy.biv.loader.ImageLoader;
import com.github.piasy.biv.view.BigImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pager is added as this block's only child in initialize, and this block's
 * onInterceptTouchEvent turns short taps into clicks before the pager or its pages get a chance to
 * handle them.
 */
public class ImageGalleryBlock extends FrameBlock {
    /**
     * Values for setIndicator(int) and for the block_indicator attribute; any other value,
     * including the -1 used by setIndicator(Indicator), leaves the block with no indicator.
     */
    public static final int INDICATOR_TYPE_NONE = 0;
    public static final int INDICATOR_TYPE_FRACTION = 1;
    public static final int INDICATOR_TYPE_STATIC_DOT = 2;
    public static final int INDICATOR_TYPE_RAIL_DOT = 3;
    public static final int INDICATOR_TYPE_SCALE_DOT = 4;

    /**
     * Values for the block_pageTransformer attribute, applied once in the SafePageViewPager
     * constructor; an unknown value behaves like PAGE_TRANSFORMER_NONE.
     */
    public static final int PAGE_TRANSFORMER_NONE = 0;
    public static final int PAGE_TRANSFORMER_DEPTH_PAGE = 1;
    public static final int PAGE_TRANSFORMER_ZOOM_OUT = 2;

    /**
     * The block_scaleType attribute value is used directly as an index here, so reordering this
     * array changes what each attribute value selects; the default index 3 picks FIT_CENTER.
     */
    private final static ImageView.ScaleType[] SCALE_TYPES = {
            ImageView.ScaleType.MATRIX,
            ImageView.ScaleType.FIT_XY,
            ImageView.ScaleType.FIT_START,
            ImageView.ScaleType.FIT_CENTER,
            ImageView.ScaleType.FIT_END,
            ImageView.ScaleType.CENTER,
            ImageView.ScaleType.CENTER_CROP,
            ImageView.ScaleType.CENTER_INSIDE
    };

    private View rootView;
    private SafePageViewPager pager;
    private Indicator indicator;
    /**
     * Attribute values kept so that later calls to setIndicator can reuse the same position and
     * margin; indicatorMargin is -1 when the attribute is absent.
     */
    private int indicatorType;
    private int indicatorPosition;
    private int indicatorMargin;
    private int pageTransformerType;

    /**
     * Read at click time in the adapter: when true, a tap on an image posts SHOW_IMAGE; when
     * false, the tap goes to the block's click listener or message instead.
     */
    private boolean showDetail;

    private ImagePagerAdapter adapter;

    private ImageView.ScaleType scaleType;
    private boolean zoomEnabled;
    private int playCount;

    /**
     * Coordinates of the last ACTION_DOWN, compared with the ACTION_UP position in
     * onInterceptTouchEvent to decide whether the gesture was a tap.
     */
    private float downX, downY;
    private int touchSlop;

    /**
     * Pages leaving to the left slide normally, while the page on the right is held in place,
     * fades and shrinks, so the incoming page seems to come from underneath. At position 0.5 the
     * page gets alpha 0.5, translationX -0.5 * width (which cancels the slide), and scale 0.75 +
     * 0.25 * 0.5 = 0.875.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // A page that was in the (0,1] range keeps its translation and scale until they
                // are reset, so this branch restores them when the same page moves to the left
                // side.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Neighbouring pages shrink and fade as they move off-centre. Scale is clamped at MIN_SCALE,
     * so it stops changing once |position| reaches 0.15. At position 0.1 the scale is 0.9 and the
     * alpha is 0.5 + (0.05 / 0.15) * 0.5, about 0.67. At 0.5 the scale is clamped to 0.85 and the
     * alpha is 0.5.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float ALPHA_FACTOR = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Scaling leaves a gap between pages, so a left page (negative position) is
                // shifted right and a right page is shifted left, toward the centre, by about the
                // horizontal margin it lost.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(ALPHA_FACTOR +
                        (((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)) * ALPHA_FACTOR));
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Wraps ViewPager touch handling so that an IllegalArgumentException thrown inside it is
     * swallowed; the event is then reported as not handled (false) instead of crashing the app.
     */
    private class SafePageViewPager extends ViewPager {
        public SafePageViewPager(Context context) {
            this(context, PAGE_TRANSFORMER_NONE);
        }

        public SafePageViewPager(Context context, int pageTransformerType) {
            super(context);
            switch (pageTransformerType) {
                case PAGE_TRANSFORMER_DEPTH_PAGE: {
                    // Passing true makes ViewPager draw pages from last to first, so the page on
                    // the left is drawn over the one on the right, as the depth effect needs.
                    setPageTransformer(true, new DepthPageTransformer());
                    break;
                }
                case PAGE_TRANSFORMER_ZOOM_OUT: {
                    setPageTransformer(true, new ZoomOutPageTransformer());
                    break;
                }
                case PAGE_TRANSFORMER_NONE:
                default: {
                    // A null transformer keeps the default slide animation.
                    setPageTransformer(true, null);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean result = false;
            try {
                result = super.onTouchEvent(ev);
            } catch (IllegalArgumentException e) { }
            return result;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            boolean result = false;
            try {
                result = super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) { }
            return result;
        }
    }

    // Maps an ImageView scale type to BigImageView's initial scale type code, or -1 if none fits.
    private static int toBigImageViewScaleType(ImageView.ScaleType scaleType) {
        // All comparisons are by identity, so a null scaleType (left unset when the attribute
        // index is negative) falls through to -1. Note that MATRIX, FIT_CENTER and CENTER_INSIDE
        // share one code, and FIT_XY, FIT_START and FIT_END share another.
        if (scaleType == ImageView.ScaleType.MATRIX) {
            return 1;
        } else if (scaleType == ImageView.ScaleType.FIT_XY ||
                scaleType == ImageView.ScaleType.FIT_START ||
                scaleType == ImageView.ScaleType.FIT_END) {
            return 4;
        } else if (scaleType == ImageView.ScaleType.CENTER) {
            return 3;
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            return 2;
        } else if (scaleType == ImageView.ScaleType.CENTER_INSIDE ||
                scaleType == ImageView.ScaleType.FIT_CENTER) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Holds the URI list behind the pager. When there are no images, one placeholderUri entry
     * keeps the count at 1, and imageListEmpty makes instantiateItem build a placeholder view
     * instead of loading that URI. viewUriMap lets onClick find the URI of a tapped view: entries
     * are added in createImageItem and removed in destroyItem.
     */
    private class ImagePagerAdapter extends PagerAdapter implements View.OnClickListener {
        private LayoutInflater layoutInflater;
        private RequestManager glideRequestManager;
        private boolean lightTheme;
        private List<View> itemViews = new ArrayList<>();
        private List<Uri> imageList = new ArrayList<>();
        private Map<View, Uri> viewUriMap = new HashMap<>();
        /**
         * True exactly while imageList holds only the placeholder entry; getImages and
         * instantiateItem branch on it rather than on the list's contents.
         */
        private boolean imageListEmpty = true;
        private Context context;
        /**
         * Acts only as a marker entry in imageList; createPlaceholderView draws the placeholder
         * from the drawable resource, not from this URI.
         */
        private final Uri placeholderUri;

        private ImagePagerAdapter(Context context) {
            this(context, null);
        }

        private ImagePagerAdapter(Context context, List<Uri> imageList) {
            this.context = context;
            this.glideRequestManager = ImageUtils.getGlideRequestManager(context);
            this.layoutInflater = LayoutInflater.from(context);
            lightTheme = Utils.isLightTheme(context);
            placeholderUri = ImageUtils.createUriForImageResource(context, lightTheme ?
                    R.drawable.placeholder_imagelist_white : R.drawable.placeholder_imagelist_black);
            setImages(imageList);
        }

        /**
         * Copies the caller's elements rather than keeping their list. For example,
         * setImages(null) or an empty list gives [placeholderUri], so getCount() returns 1 and
         * getImages() returns an empty list.
         */
        void setImages(List<Uri> images) {
            imageList.clear();
            if (images != null) {
                imageList.addAll(images);
            }
            imageListEmpty = imageList.isEmpty();
            if (imageListEmpty) {
                imageList.add(placeholderUri);
            }
            notifyDataSetChanged();
        }

        /**
         * The placeholder entry is removed before appending, so adding [a, b] to an empty gallery
         * gives [a, b] with a count of 2. Adding an empty list to an empty gallery puts the
         * placeholder back.
         */
        void addImages(List<Uri> images) {
            imageList.remove(placeholderUri);
            imageList.addAll(images);
            imageListEmpty = imageList.isEmpty();
            if (imageListEmpty) {
                imageList.add(placeholderUri);
            }
            notifyDataSetChanged();
        }

        /**
         * Returning POSITION_NONE makes ViewPager destroy and recreate every page on each
         * notifyDataSetChanged. That is what swaps the placeholder page for image pages and back,
         * at the cost of reloading all live pages.
         */
        @Override
        public int getItemPosition(Object object) {
          return POSITION_NONE;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The choice depends only on imageListEmpty, so the placeholder view is built only
            // while the list has no real images.
            return imageListEmpty ? createPlaceholderView(container) : createImageItem(container, position);
        }

        private View createImageItem(ViewGroup container, int position) {
            final View itemView = layoutInflater.inflate(R.layout.image_gallery_block_item_layout, container, false);
            final ProgressBar progressBar = itemView.findViewById(R.id.progress_bar);
            final ImageView animatedImageView = itemView.findViewById(R.id.animated_image);
            final BigImageView bigImageView = itemView.findViewById(R.id.image);
            // The scale type comes from the enclosing block; a code of -1 leaves BigImageView's
            // own initial scale type in place.
            final int scaleTypeCode = ImageGalleryBlock.toBigImageViewScaleType(ImageGalleryBlock.this.scaleType);
            if (scaleTypeCode > -1) {
                bigImageView.setInitScaleType(scaleTypeCode);
            }
            bigImageView.setOnClickListener(this);
            // Zoom and pan both follow zoomEnabled here; hideProgressAndSetZoom sets zoom again
            // once loading ends.
            bigImageView.getSSIV().setZoomEnabled(zoomEnabled);
            bigImageView.getSSIV().setPanEnabled(zoomEnabled);

            final Uri uri = imageList.get(position);
            // Both views of the page map to the same URI, because only one of them is visible,
            // depending on whether the URI is a GIF.
            viewUriMap.put(bigImageView.getSSIV(), uri);
            viewUriMap.put(animatedImageView, uri);
            loadImage(bigImageView, animatedImageView, progressBar, uri);
            itemViews.add(itemView);
            container.addView(itemView);
            return itemView;
        }

        /**
         * Builds a plain ImageView with the theme's colorPrimary background (falling back to
         * R.color.primary). Because the returned object is an ImageView, destroyItem can tell it
         * apart from the inflated image pages.
         */
        private View createPlaceholderView(ViewGroup container) {
            final ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setBackgroundColor(Utils.getAttrColor(getContext(),
                    R.attr.colorPrimary, ResourcesCompat.getColor(getResources(), R.color.primary, null)));
            imageView.setImageResource(lightTheme ? R.drawable.placeholder_imagelist_white : R.drawable.placeholder_imagelist_black);
            container.addView(imageView);
            return imageView;
        }

        /**
         * If the progress bar has been laid out, it fades to transparent and is set GONE, and zoom
         * is applied when the animation ends. Otherwise any pending fade is cancelled and the
         * final state is applied at once. Only zoom is set here; pan keeps the value set in
         * createImageItem.
         */
        private void hideProgressAndSetZoom(
                BigImageView bigImageView, ProgressBar progressBar, boolean zoomEnabled) {
            if (ViewCompat.isLaidOut(progressBar)) {
                progressBar.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(View.GONE);
                        bigImageView.getSSIV().setZoomEnabled(zoomEnabled);
                    }
                });
            } else {
                progressBar.animate().cancel();
                progressBar.setAlpha(0);
                progressBar.setVisibility(View.GONE);
                bigImageView.getSSIV().setZoomEnabled(zoomEnabled);
            }
        }

        private void loadImage(final BigImageView bigImageView,
                               final ImageView imageView, final ProgressBar progressBar, Uri uri) {
            // Cancels any earlier Glide or BigImageView request tied to these views, so only the
            // result for this URI is shown.
            glideRequestManager.clear(imageView);
            bigImageView.cancel();
            // GIFs take the Glide path; the raw SimpleTarget hands over an Object, which
            // showDrawable casts to Drawable.
            if (ImageUtils.isTypeOf(context, uri.toString(), "gif")) {
                // Animated GIFs are loaded into the ImageView with Glide
                bigImageView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                glideRequestManager.load(uri).transition(DrawableTransitionOptions.withCrossFade())
                        .into(new SimpleTarget() {
                            @Override
                            public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                                showDrawable((Drawable) resource, transition);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                hideProgressAndSetZoom(bigImageView, progressBar, zoomEnabled);
                            }

                            public void showDrawable(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                hideProgressAndSetZoom(bigImageView, progressBar, zoomEnabled);
                                // Animated drawables only play after start() is called; static
                                // drawables are simply shown.
                                if (resource instanceof Animatable) {
                                    ((Animatable) resource).start();
                                }
                                imageView.setImageDrawable(resource);
                            }
                        });
            } else {
                // Other images are shown by BigImageView
                imageView.setVisibility(View.GONE);
                bigImageView.setVisibility(View.VISIBLE);
                // onFinish, onSuccess and onFail each hide the progress bar, so the spinner goes
                // away whichever of them the loader reports; hiding it more than once only repeats
                // the same fade.
                bigImageView.setImageLoaderCallback(new EmptyImageLoaderCallback() {
                    @Override
                    public void onFinish() {
                        hideProgressAndSetZoom(bigImageView, progressBar, zoomEnabled);
                    }

                    @Override
                    public void onSuccess(File image) {
                        hideProgressAndSetZoom(bigImageView, progressBar, zoomEnabled);
                    }

                    @Override
                    public void onFail(Exception error) {
                        AlradexLog.e(error, "failed to download image");
                        hideProgressAndSetZoom(bigImageView, progressBar, zoomEnabled);
                    }
                });
                bigImageView.showImage(uri);
            }
        }

        /**
         * An ImageView object can only be the placeholder page, since image pages are returned as
         * their inflated root view. For image pages, the load is cancelled, both viewUriMap keys
         * and the itemViews entry are removed, and the view is detached.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (object instanceof ImageView) {
                final ImageView view = ((ImageView) object);
                glideRequestManager.clear(view);
                container.removeView(view);
            } else {
                final View itemView = (View) object;
                final BigImageView view =
                        itemView.findViewById(R.id.image);
                view.cancel();
                glideRequestManager.clear(view);
                viewUriMap.remove(view.getSSIV());
                viewUriMap.remove(itemView.findViewById(R.id.animated_image));
                itemViews.remove(itemView);
                container.removeView(itemView);
            }
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        /**
         * When there are images, the adapter's own list is returned rather than a copy, so callers
         * see later changes. When there are none, an empty list is returned, so the placeholder
         * URI is never exposed.
         */
        List<Uri> getImages() {
            return imageListEmpty ? Collections.emptyList() : imageList;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public void onClick(View v) {
            // In detail mode, the tapped URI is posted as the first argument of a SHOW_IMAGE
            // message, with this block as the target; ImageMessageHandler then opens the
            // full-screen viewer.
            if (showDetail) {
                final Uri uri = viewUriMap.get(v);
                if (uri != null) {
                    // The adapter's context must be a AlradexBaseActivity, or this cast throws.
                    final AlradexBaseActivity baseActivity = (AlradexBaseActivity) context;
                    MessageHelper.sendMessage(new Message.Builder(baseActivity, baseActivity.getUid())
                            .type(MessageType.SHOW_IMAGE)
                            .uiBlock(ImageGalleryBlock.this)
                            .addArgument(uri)
                            .build());
                }
            } else {
                // callOnClick returns true only if a click listener set on this block ran.
                // Otherwise handleClickMessage tries the block's own message and then the
                // enclosing card.
                if (!callOnClick()) {
                    handleClickMessage();
                }
            }
        }
    }

    /**
     * Gives empty bodies for every loader callback, so the anonymous subclass in loadImage
     * overrides only the ones it uses.
     */
    private class EmptyImageLoaderCallback implements ImageLoader.Callback {

        @Override
        public void onCacheHit(File image) { }

        @Override
        public void onCacheMiss(File image) { }

        @Override
        public void onStart() { }

        @Override
        public void onProgress(int progress) { }

        @Override
        public void onFinish() { }

        @Override
        public void onSuccess(File image) { }

        @Override
        public void onFail(Exception error) { }
    }

    public ImageGalleryBlock(Context context) {
        this(context, null);
    }

    public ImageGalleryBlock(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ImageGalleryBlock(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void arrangeBlock(Context context, AttributeSet attributeSet, int defStyle) {
        super.arrangeBlock(context, attributeSet, defStyle);
        final TypedArray imageBlockAttrs = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.ImageBlock, defStyle, 0);
        int scaleTypeIndex = imageBlockAttrs.getInt(R.styleable.ImageBlock_block_scaleType, 3);
        if (scaleTypeIndex >= 0) {
            scaleType = SCALE_TYPES[scaleTypeIndex];
        }
        // Each TypedArray is recycled once its values are read, before the next one is obtained.
        imageBlockAttrs.recycle();

        final TypedArray imageGalleryBlockAttrs = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.ImageGalleryBlock, defStyle, 0);
        playCount = imageGalleryBlockAttrs.getInteger(R.styleable.ImageGalleryBlock_block_playCount, 1);
        zoomEnabled = imageGalleryBlockAttrs.getBoolean(R.styleable.ImageGalleryBlock_block_zoomEnabled, false);
        showDetail = imageGalleryBlockAttrs.getBoolean(R.styleable.ImageGalleryBlock_block_showDetail, false);
        indicatorType = imageGalleryBlockAttrs.getInteger(R.styleable.ImageGalleryBlock_block_indicator, INDICATOR_TYPE_NONE);
        indicatorPosition = imageGalleryBlockAttrs.getInteger(R.styleable.ImageGalleryBlock_block_indicatorPosition, Indicator.POSITION_BOTTOM);
        indicatorMargin = imageGalleryBlockAttrs.getDimensionPixelSize(R.styleable.ImageGalleryBlock_block_indicatorMargin, -1);
        pageTransformerType = imageGalleryBlockAttrs.getInteger(R.styleable.ImageGalleryBlock_block_pageTransformer, PAGE_TRANSFORMER_NONE);
        imageGalleryBlockAttrs.recycle();
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The paging touch slop becomes the tap threshold used in onInterceptTouchEvent.
        touchSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
        adapter = new ImagePagerAdapter(getContext());
        pager = new SafePageViewPager(getContext(), pageTransformerType);
        pager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pager.setAdapter(adapter);
        addView(pager);
        setIndicator(indicatorType);
    }

    public void setImageBackground(int color) {
        pager.setBackgroundColor(color);
    }

    public void setIndicator(int indicatorType) {
        setIndicator(indicatorType, null);
    }

    /**
     * Any current indicator is cleared first; a type not listed here leaves indicator null. The
     * new indicator reuses the stored position and margin, and container is passed through
     * unchanged, including null.
     */
    public void setIndicator(int indicatorType, ViewGroup container) {
        this.indicatorType = indicatorType;
        if (indicator != null) {
            indicator.clear();
            indicator = null;
        }
        switch (this.indicatorType) {
            case INDICATOR_TYPE_STATIC_DOT: {
                indicator = new StaticDotIndicator(getContext());
                break;
            }
            case INDICATOR_TYPE_FRACTION: {
                indicator = new NumberIndicator(getContext());
                break;
            }
            case INDICATOR_TYPE_RAIL_DOT: {
                indicator = new RailDotIndicator(getContext());
                break;
            }
            case INDICATOR_TYPE_SCALE_DOT: {
                indicator = new DotIndicator(getContext());
                break;
            }
            case INDICATOR_TYPE_NONE:
            default: {
                break;
            }
        }
        if (indicator != null) {
            indicator.initialize(pager, indicatorPosition, container, null);
            indicator.setMarginFromEdge(indicatorMargin);
        }
    }

    public void setIndicator(@NonNull Indicator indicator) {
        setIndicator(indicator, null);
    }

    /**
     * setIndicator(-1) clears the current indicator, then the given one is attached to the pager
     * with the stored position and margin; indicatorType ends as -1.
     */
    public void setIndicator(@NonNull Indicator indicator, ViewGroup container) {
        setIndicator(-1);
        this.indicator = indicator;
        this.indicator.initialize(pager, indicatorPosition, container, null);
        this.indicator.setMarginFromEdge(indicatorMargin);
    }

    @Nullable
    public Indicator getIndicator() {
        return indicator;
    }

    /**
     * The flag is only read when a page is tapped, so changing it takes effect on the next tap
     * without rebuilding any pages.
     */
    public void setShowDetail(boolean showDetail) {
        if (this.showDetail != showDetail) {
            this.showDetail = showDetail;
        }
    }

    public void moveToPosition(int position, boolean animated) {
        pager.setCurrentItem(position, animated);
    }

    public void moveToNextImage(boolean animated) {
        // No wrap-around: with 3 pages and the current page at 2, nothing happens.
        if (pager.getCurrentItem() < adapter.getCount() - 1) {
            moveToPosition(pager.getCurrentItem() + 1, animated);
        }
    }

    public void moveToPreviousImage(boolean animated) {
        if (pager.getCurrentItem() > 0) {
            moveToPosition(pager.getCurrentItem() - 1, animated);
        }
    }

    public void moveToLastImage(boolean animated) {
        // Skipped when there is at most one page, since that page is position 0.
        if (adapter.getCount() > 1) {
            moveToPosition(adapter.getCount() - 1, animated);
        }
    }

    public void moveToFirstImage(boolean animated) {
        moveToPosition(0, animated);
    }

    public int getCurrentPosition() {
        return pager.getCurrentItem();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (listener != null) {
            pager.addOnPageChangeListener(listener);
        }
    }

    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (listener != null) {
            pager.removeOnPageChangeListener(listener);
        }
    }

    public void addImageList(List<Uri> imageList) {
        // Unlike setImageList, this keeps the current page; the indicator is shown or hidden from
        // the count, which includes the placeholder page.
        adapter.addImages(imageList);
        if (indicator != null) {
            if (adapter.getCount() > 0) {
                indicator.show();
            } else {
                indicator.hide();
            }
        }
    }

    public void setImageList(List<Uri> imageList) {
        // Replaces the list (null or empty shows the placeholder) and then scrolls back to the
        // first page with animation.
        adapter.setImages(imageList);
        moveToPosition(0, true);
        if (indicator != null) {
            if (adapter.getCount() > 0) {
                indicator.show();
            } else {
                indicator.hide();
            }
        }
    }

    public List<Uri> getImageList() {
        return adapter.getImages();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // ACTION_DOWN records the touch position, and ACTION_UP checks whether the finger moved
        // less than touchSlop on both axes. With a slop of 16, a down at (100,200) and an up at
        // (110,205) counts as a tap, while an up at (130,200) does not. Returning true steals the
        // up event from the pager, so a tap handled here never reaches the adapter's onClick;
        // unhandled taps go on to the children.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float upX = event.getX();
            float upY = event.getY();
            if ((Math.abs(this.downX - upX) < touchSlop && Math.abs(this.downY - upY) < touchSlop)) {
                if (callOnClick() || handleClickMessage()) {
                    return true;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.downX = event.getX();
            this.downY = event.getY();
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * The block's own message takes priority; without one, the tap is passed to the enclosing
     * card. Returns whether either path acted.
     */
    private boolean handleClickMessage() {
        if (MessageUtils.getMessage(this) != null) {
            MessageHelper.sendMessage(this);
            return true;
        }
        return performParentClick();
    }

    /**
     * Only clicks the card when the nearest map list or recycler ancestor has a message whose type
     * is greater than 0, so the tap then behaves as a tap on the whole card.
     */
    private boolean performParentClick() {
        final UiBlock parent = findUiBlockAncestor();
        if (parent != null) {
            final Message parentMessage = MessageUtils.getMessage(parent);
            if (parentMessage != null && parentMessage.getType() > 0) {
                final ViewGroup cardContainer = findCardContainer();
                if (cardContainer != null) {
                    cardContainer.performClick();
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    private UiBlock findUiBlockAncestor() {
        final RecyclerBlock recyclerBlock = findRecyclerBlockAncestor();
        if (recyclerBlock != null) {
            final MapListBlock mapListBlock = findMapListAncestor(recyclerBlock);
            if (mapListBlock != null) {
                return mapListBlock;
            }
        }
        return recyclerBlock;
    }

    @Nullable
    private ViewGroup findCardContainer() {
        View view = getView();
        ViewParent parent;
        while ((parent = view.getParent()) != null) {
            if (parent instanceof PercentFrameLayout) {
                // paginated container
                ViewParent cardParent = parent.getParent();
                if (cardParent != null && cardParent instanceof CardView) {
                    return (CardView) cardParent;
                } else {
                    return (ViewGroup) parent;
                }
            } else if (parent instanceof View) {
                view = (View) parent;
            } else {
                break;
            }
        }
        return null;
    }

    @Nullable
    private RecyclerBlock findRecyclerBlockAncestor() {
        View view = getView();
        ViewParent parent;
        while ((parent = view.getParent()) != null) {
            if (parent instanceof RecyclerBlock) {
                return ((RecyclerBlock) parent);
            } else if (parent instanceof View) {
                view = (View) parent;
            } else {
                break;
            }
        }
        return null;
    }

    @Nullable
    private MapListBlock findMapListAncestor(@NonNull RecyclerBlock block) {
        View view = block;
        ViewParent parent;
        while ((parent = view.getParent()) != null) {
            if (parent instanceof MapListBlock) {
                return ((MapListBlock) parent);
            } else if (parent instanceof View) {
                view = (View) parent;
            } else {
                break;
            }
        }
        return null;
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        // Messages for a finishing activity are dropped; others run on the UI thread, since
        // handling one reads the adapter and may start an activity.
        final AlradexBaseActivity activity = message.getActivity();
        if (!activity.isFinishing()) {
            activity.runOnUiThread(
                    new ImageGalleryBlock.ImageMessageHandler(message));
        }
    }

    @Override
    public void cleanUp() {
        // Clearing the list brings back the placeholder page and scrolls to page 0 through
        // setImageList.
        super.cleanUp();
        setImageList(null);
    }

    /**
     * Handles only SHOW_IMAGE; any other message type returns false.
     */
    private class ImageMessageHandler extends MessageHandler {

        private ImageMessageHandler(Message message) {
            super(message);
        }

        @Override
        protected boolean handleMessage(Message message) {
            boolean handled = false;
            switch (mMessage.getType()) {
                case MessageType.SHOW_IMAGE: {
                    // Argument 0 is the Uri added in the adapter's onClick. Its index in the
                    // current list becomes the starting page, and indexOf gives -1 if the Uri is
                    // no longer there. The message counts as handled even when the argument is not
                    // a Uri.
                    final Object imageObject = message.getArgumentAtIndex(0);
                    if (imageObject != null && imageObject instanceof Uri) {
                        startImageActivity(message, (ArrayList<Uri>) getImageList(),
                                getImageList().indexOf(imageObject));
                    }
                    handled = true;
                    break;
                }
            }
            return handled;
        }

        /**
         * Puts the full list under the __imageData extra and the starting index under
         * __imageIndex, then starts AlradexImageActivity from the message's activity with no
         * options bundle.
         */
        private void startImageActivity(Message message, ArrayList<Uri> images, int index) {
            final Intent intent = new Intent(message.getActivity(), AlradexImageActivity.class);
            intent.putParcelableArrayListExtra("__imageData", images);
            intent.putExtra("__imageIndex", index);
            ActivityCompat.startActivity(message.getActivity(), intent, null);
        }
    }
}
