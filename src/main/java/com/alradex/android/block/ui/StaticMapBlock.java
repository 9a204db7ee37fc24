/*
 * A frame block that shows a static map image with a pin drawn over it. arrangeBlock adds a
 * full-size network image and a horizontally centred pin. If both latitude and longitude
 * attributes are given, it then calls setCenterWithMarker. That method hides the pin, records
 * whether to show and animate it, and loads a map URL from WebMapUrlBuilder through Glide with
 * this block as listener. When the image is ready, onResourceReady reveals the pin at the map
 * centre, either by a bouncing drop from the top or directly.
 */
package com.alradex.android.block.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alradex.android.R;
import com.alradex.android.service.map.WebMapUrlBuilder;
import com.alradex.android.util.ImageUtils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class StaticMapBlock extends FrameBlock implements RequestListener<Drawable> {

    /**
     * Clamp range, in milliseconds, shared by the start delay and the duration of the pin drop.
     */
    private static final long minMarkerAnimationMs = 600L;
    private static final long maxMarkerAnimationMs = 800L;

    /**
     * Zoom used when neither the attribute nor the caller supplies one.
     */
    private static final int defaultZoomLevel = 17;

    private ImageView marker;
    private ImageView mapImage;

    /**
     * Written on each setCenterWithMarker call and read when that load completes, so they follow
     * the most recent request.
     */
    private boolean showMarker;
    private boolean animateMarker;

    public StaticMapBlock(Context context) {
        this(context, null);
    }

    public StaticMapBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaticMapBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        // The base block attributes are applied first, then the map-specific ones.
        super.arrangeBlock(context, attrs, defStyleAttr);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
            attrs, R.styleable.StaticMapBlock, defStyleAttr, 0);
        // NaN marks a missing coordinate; the map loads from attributes only when both coordinates
        // are present.
        final float latitude = a.getFloat(R.styleable.StaticMapBlock_block_latitude,
            Float.NaN);
        final float longitude = a.getFloat(R.styleable.StaticMapBlock_block_longitude,
            Float.NaN);
        final boolean showMarkerOnMap = a.getBoolean(R.styleable.StaticMapBlock_block_showMarker,
            true);
        final boolean animateMarkerOnMap = a.getBoolean(R.styleable.StaticMapBlock_block_animateMarker,
            true);
        final int zoomLevel = a.getInteger(R.styleable.StaticMapBlock_block_zoomLevel,
            defaultZoomLevel);
        a.recycle();

        // The map is added before the marker, so the pin draws on top of it.
        mapImage = createMapImage(context, attrs, defStyleAttr);
        addView(mapImage);

        marker = createMarkerView(context, attrs, defStyleAttr);
        addView(marker);

        if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
            // %s formats each float with its toString, so 52.5 and 13.4 give "52.5,13.4".
            final String latLong = String.format(
                "%s,%s", latitude, longitude);

            setCenterWithMarker(latLong, showMarkerOnMap,
                animateMarkerOnMap, zoomLevel);
        }
    }

    public void setCenterWithMarker(String latLong) {
        // Shows and animates the marker at the default zoom of 17.
        setCenterWithMarker(latLong, true, true);
    }

    public void setCenterWithMarker(String latLong, boolean showMarkerOnMap,
                                    boolean animateMarkerOnMap) {
        setCenterWithMarker(latLong, showMarkerOnMap,
            animateMarkerOnMap, defaultZoomLevel);
    }

    public void setCenterWithMarker(String latLong, boolean showMarkerOnMap,
                                    boolean animateMarkerOnMap, int zoomLevel) {
        // The pin is hidden before each load, so an earlier pin does not sit on the new map while
        // it loads.
        marker.setAlpha(0f);
        marker.setVisibility(View.INVISIBLE);

        this.showMarker = showMarkerOnMap;
        this.animateMarker = animateMarkerOnMap;

        // Glide reports the result to onLoadFailed or onResourceReady on this block.
        ImageUtils.getGlideRequestManager(getContext())
            .load(new WebMapUrlBuilder(getContext(), "google")
                .staticMap(true)
                .center(latLong)
                .zoom(zoomLevel)
                .build())
            .listener(this)
            .into(mapImage);
    }

    private ImageView createMapImage(Context ctx, AttributeSet attrs, int defStyleAttr) {
        // The map image takes the same attrs and style as the map block itself.
        ImageView imv = new NetworkImageBlock(ctx, attrs, defStyleAttr);
        imv.setLayoutParams(
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imv;
    }

    private ImageView createMarkerView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Only horizontal centring is set here; the vertical place comes from translationY in
        // showMarkerAnimated.
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        ImageView imv = new ImageView(ctx, attrs, defStyleAttr);
        imv.setLayoutParams(lp);
        imv.setVisibility(View.INVISIBLE);
        imv.setAlpha(0f);
        imv.setImageResource(R.drawable.ic_map_pin);
        imv.setBackgroundColor(Color.TRANSPARENT);
        return imv;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                Target<Drawable> target, boolean isFirstResource) {
        // Returning false leaves failure handling to Glide, and the pin stays hidden.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model,
                                   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        if (showMarker) {
            showMarkerAnimated();
        }
        // Returning false lets Glide put the drawable into the ImageView itself.
        return false;
    }

    /**
     * The drop distance in pixels doubles as milliseconds, clamped to 600–800. A 450 px drop gives
     * 600, a 700 px drop gives 700, and a 1200 px drop gives 800. A negative drop also gives 600.
     */
    private long computeAnimationDelay(int markerTransY) {
        return Math.min(maxMarkerAnimationMs, Math.max(minMarkerAnimationMs, markerTransY));
    }

    private void showMarkerAnimated() {
        final int mapPinHeight = getResources().getDimensionPixelSize(
            R.dimen.mapPinHeight);
        // This puts the pin's bottom edge at the vertical centre. For example, a height of 600 and
        // a 48 px pin give a 252 px drop. The value goes negative when the block is shorter than
        // twice the pin height.
        int markerTransY = getMeasuredHeight() / 2 - mapPinHeight;
        final long delayMs = computeAnimationDelay(markerTransY);

        // Every reveal starts from the top and fully transparent.
        marker.setTranslationY(0);
        marker.setAlpha(0f);

        // The pin is animated only when asked and once this block has been laid out; otherwise it
        // jumps straight to its final place.
        if (animateMarker && ViewCompat.isLaidOut(this)) {
            // Stops any drop still running from an earlier load before a new one starts.
            marker.animate().cancel();
            marker.animate().alpha(1.0f).translationY(markerTransY)
                .setStartDelay(delayMs)
                .setDuration(delayMs)
                .setInterpolator(new BounceInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The pin becomes visible when the animation starts, after the start
                        // delay, so it stays hidden while it waits.
                        marker.setVisibility(View.VISIBLE);
                    }
                });
        } else {
            marker.setTranslationY(markerTransY);
            marker.setAlpha(1.0f);
            marker.setVisibility(View.VISIBLE);
        }
    }

}
