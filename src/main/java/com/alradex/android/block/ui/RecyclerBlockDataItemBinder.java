/*
 * Binds one field of a BaseModel onto a UI block view, picking the binder by field type; bind() is
 * the only public entry. bind() checks its inputs, cancels any Glide load still tracked for the
 * view, turns the field value into a string (or skips reading it for author, comment, like, date
 * and view-count types), then dispatches. Work that finishes later (Glide image loads, address
 * lookups, gallery network requests and barcode encoding) is recorded in static maps keyed by the
 * view. Rebinding the same view can then cancel or ignore the earlier work before it writes into a
 * view now showing other data. All of this state is static and shared by every call.
 */
package com.alradex.android.block.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.data.dataitem.DataItem;
import com.alradex.android.block.data.dataitem.barcode.EncodingBarcodeTask;
import com.alradex.android.constants.Constants;
import com.alradex.android.constants.DataBlockConstants;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.service.image.ImageData;
import com.alradex.android.service.image.ImageHelper;
import com.alradex.android.service.map.WebMapListenerAdapter;
import com.alradex.android.service.profile.ProfileHelper;
import com.alradex.android.service.profile.User;
import com.alradex.android.task.BaseTask;
import com.alradex.android.task.LookUpAddressTask;
import com.alradex.android.util.DataItemFieldUtils;
import com.alradex.android.util.GeoCoderUtil;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.util.LimitedSizeMap;
import com.alradex.android.util.YoutubeUtils;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class provides methods to bind a view with the data in {@code BaseModel}.
 */
public class RecyclerBlockDataItemBinder {

    /**
     * Mapping between blocks and pending address lookup tasks.
     */
    private static final LimitedSizeMap<UiBlock, WeakReference<BaseTask>> tasks = new LimitedSizeMap<>(10);

    /**
     * Mapping between blocks and pending network requests.
     */
    private static final LimitedSizeMap<UiBlock, WeakReference<NetworkRequest>> requests = new LimitedSizeMap<>(30);

    /**
     * Views with a Glide load started through an ImageLoadListener that has not yet succeeded or
     * failed. cancelImageLoad checks membership here to decide whether a load needs clearing.
     */
    private static final Set<UiBlock> loadingBlocks = new HashSet<>();

    /**
     * The current encoding task for each barcode image view. BarcodeListener compares its own task
     * against this entry to drop results from superseded binds.
     */
    private static final Map<UiBlock, EncodingBarcodeTask> barcodeTasks = new HashMap<>();


    /**
     * Keeps loadingBlocks in step with Glide. The view is added when the listener is built and
     * removed on either outcome. Returning false from both callbacks leaves Glide's normal
     * handling in place, so the drawable or the failure is still applied to the target.
     */
    private static class ImageLoadListener implements RequestListener {

        private UiBlock block;

        /**
         * Registration happens at construction, so a listener should only be created for a load
         * that is actually started; otherwise the view stays listed until cancelImageLoad removes
         * it.
         */
        private ImageLoadListener(UiBlock block) {
            this.block = block;
            loadingBlocks.add(block);

        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            // The cast assumes the load delivers a Drawable, as the drawable loads started in this
            // class do.
            return handleReady((Drawable)resource, model, target, dataSource, isFirstResource);
        }

        /**
         * Called when image loading is failed.
         *
         * @param e               the exception.
         * @param model           the model.
         * @param target          the target.
         * @param isFirstResource whether this is the first resource.
         * @return {@code true} if the listener handled the failure itself.
         */
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            // A failed load is no longer pending, so a later bind will not try to clear it.
            loadingBlocks.remove(block);
            return false;
        }

        /**
         * Called when image loading is done.
         *
         * @param resource   the resource.
         * @param model      the model.
         * @param target     the target.
         * @param dataSource the data source.
         * @return {@code true} if the listener handled the data set itself.
         */
        public boolean handleReady(final Drawable resource, final Object model, final Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource) {
            // Only the bookkeeping is updated here; the drawable is still set by Glide because
            // false is returned.
            loadingBlocks.remove(block);
            return false;
        }
    }

    /**
     * Deferred map action for a WebMapBlock whose map has not finished loading. With coordinates
     * it moves the map there when loading finishes; the no-argument form only clears marker 1.
     */
    private static class MapMoveListener extends WebMapListenerAdapter {

        private boolean clearOnly;

        private double lat;
        private double lng;

        private MapMoveListener() {
            clearOnly = true;
        }

        private MapMoveListener(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
            this.clearOnly = false;
        }

        /**
         * Calls moveMapTo again once loading has finished, so the move runs directly when the
         * block reports the map as loaded.
         */
        @Override
        public void onMapLoadFinished(WebMapBlock block) {
            if (clearOnly) {
                block.clearMarker(1);
            } else {
                moveMapTo(block, new double[]{lat, lng});
            }
        }


    }

    /**
     * Receives an encoded barcode for one image view. The task field is filled in after
     * construction, because the task needs this listener before it can be created.
     */
    private static class BarcodeListener implements EncodingBarcodeTask.OnBarcodeEncodedListener {

        private ImageBlock target;

        private EncodingBarcodeTask task;

        private BarcodeListener(ImageBlock target) {
            this.target = target;
        }

        @Override
        public void onBarcodeEncoded(Bitmap bitmap, final String format) {
            // View changes must run on the main thread. When the callback arrives on another
            // thread, the work is posted there instead.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                showBarcode(bitmap, format);
            } else {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        showBarcode(bitmap, format);
                    }
                };

                // An Activity context runs the update through runOnUiThread; any other context
                // falls back to the view's own message queue.
                if (target.getContext() instanceof Activity) {
                    Activity activity = (Activity) target.getContext();
                    activity.runOnUiThread(runnable);
                } else {
                    target.post(runnable);
                }
            }
        }

        private void showBarcode(Bitmap bitmap, String format) {
            // A result from a task no longer registered for this view is ignored. The entry is
            // removed before showing, so a later bind does not interrupt a finished task.
            if (barcodeTasks.get(target) != task) {
                return;
            }
            barcodeTasks.remove(target);
            // A null bitmap means encoding gave no image, so the placeholder is shown.
            if (bitmap != null) {
                // Matrix formats keep their aspect ratio with FIT_CENTER. Other barcodes are
                // stretched with FIT_XY to fill the view.
                if (DataItemFieldUtils.isMatrixBarcodeFormat(format)) {
                    target.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    target.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                target.setImageBitmap(bitmap);
            } else {
                target.setScaleType(ImageView.ScaleType.FIT_XY);
                target.setImageResource(R.drawable.placeholder_barcode);
            }
        }
    }

    /**
     * Only ImageBlock views are cleared, and only when a load is still tracked. Clearing through
     * the Glide request manager stops the old request, so a recycled view does not later receive
     * the previous item's image.
     */
    private static void cancelImageLoad(UiBlock block) {
        if (block instanceof ImageBlock) {
            if (loadingBlocks.remove(block)) {
                RequestManager requestManager = ImageUtils.getGlideRequestManager(block.getContext());
                requestManager.clear(block.getView());
            }
        }
    }

    /**
     * Check whether the given field type is bound without reading a value from the model.
     *
     * @param field the field type to check.
     * @return {@code true} if no value is read for the field.
     */
    private static boolean needsNoValue(int field) {
        return field == DataBlockConstants.DataItemFieldType.AUTHOR_EMAIL
            || field == DataBlockConstants.DataItemFieldType.AUTHOR_USERNAME
            || field == DataBlockConstants.DataItemFieldType.AUTHOR_PHOTO
            || field == DataBlockConstants.DataItemFieldType.AUTHOR
            || field == DataBlockConstants.DataItemFieldType.COMMENT
            || field == DataBlockConstants.DataItemFieldType.COMMENT_COUNT
            || field == DataBlockConstants.DataItemFieldType.LIKE
            || field == DataBlockConstants.DataItemFieldType.LIKE_COUNT
            || field == DataBlockConstants.DataItemFieldType.CREATED_DATE
            || field == DataBlockConstants.DataItemFieldType.VIEWS;
    }

    /**
     * Every bind needs a non-null view and model, a field type of zero or more and a non-empty
     * field name. This holds even for types that never read the field.
     */
    private static boolean canBind(UiBlock view, int fieldType, BaseModel data, String fieldName) {
        return view != null && fieldType > -1 && data != null && !TextUtils.isEmpty(fieldName);
    }

    /**
     * Entry point for binding one field. It returns without touching the view when canBind rejects
     * the inputs.
     */
    public static void bind(int fieldType, View wrapper, UiBlock view, BaseModel data, String fieldName) {
        if (canBind(view, fieldType, data, fieldName)) {
            // Runs before any new binding so a late image from an earlier bind of this view cannot
            // overwrite the new content.
            cancelImageLoad(view);
            // For types that need no value the model is not queried. Otherwise a missing value
            // becomes the empty string, so an Integer 42 gives "42" and null gives "".
            Object value = needsNoValue(fieldType) ? null : data.get(fieldName);
            String v = needsNoValue(fieldType) ? "" : value != null ? String.valueOf(value) : "";

            // Field types with no case here fall to default and leave the view unchanged.
            switch (fieldType) {
                case DataBlockConstants.DataItemFieldType.TEXT:
                case DataBlockConstants.DataItemFieldType.TEXT_TITLE:
                case DataBlockConstants.DataItemFieldType.TEXT_SUB_TITLE:
                    bindLabelEllipsis(wrapper, view, v);
                    break;
                case DataBlockConstants.DataItemFieldType.NUMBER:
                    bindText(wrapper, view, v);
                    break;
                case DataBlockConstants.DataItemFieldType.IMAGE:
                case DataBlockConstants.DataItemFieldType.IMAGE_HEADER:
                    bindNetworkImage(wrapper, view, v);
                    break;
                case DataBlockConstants.DataItemFieldType.BARCODE:
                    bindBarcode(wrapper, view, v);
                    break;
                case DataBlockConstants.DataItemFieldType.VIDEO_URL:
                    bindVideoThumbnail(wrapper, view, v);
                    break;
                case DataBlockConstants.DataItemFieldType.LOCATION:
                    bindLocation(wrapper, view, v);
                    break;
                case DataBlockConstants.DataItemFieldType.ADDRESS:
                    bindAddress(wrapper, view, v);
                    break;
                case DataBlockConstants.DataItemFieldType.COMMENT:
                    bindCommentCountItem(wrapper, view, data);
                    break;
                case DataBlockConstants.DataItemFieldType.CREATED_DATE:
                    bindDate(wrapper, view, data);
                    break;
                case DataBlockConstants.DataItemFieldType.RATING:
                    bindRating(wrapper, view, data);
                    break;
                case DataBlockConstants.DataItemFieldType.HTML:
                    bindHtmlLabel(wrapper, view, v);
                    break;
                case DataBlockConstants.DataItemFieldType.AUTHOR_USERNAME:
                    bindAuthorName(wrapper, view, data);
                    break;
                case DataBlockConstants.DataItemFieldType.AUTHOR_EMAIL:
                    bindAuthorEmail(wrapper, view, data);
                    break;
                case DataBlockConstants.DataItemFieldType.AUTHOR_PHOTO:
                    bindAuthorPhoto(wrapper, view, data);
                    break;
                case DataBlockConstants.DataItemFieldType.CALL:
                    bindCall(wrapper, view, data);
                    break;
                case DataBlockConstants.DataItemFieldType.LIKE:
                    bindLikeCount(wrapper, view, data);
                    break;
                case DataBlockConstants.DataItemFieldType.VIEWS:
                    bindViewCount(wrapper, view, data);
                    break;
                case DataBlockConstants.DataItemFieldType.IMAGE_LIST:
                case DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER:
                    bindImageGallery(wrapper, view, v);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hands the whole DataItem to a ViewCountBlock, which shows the count itself. Any other view
     * or model type is ignored.
     */
    private static void bindViewCount(View wrapper, UiBlock view, BaseModel data) {
        if (view instanceof ViewCountBlock && data instanceof DataItem) {
            Context context = view.getContext();

            DataBlock dataBlock = data.getDataBlock();
            // Binding happens only inside a AlradexBaseActivity with a JsonListDataBlock. Otherwise
            // the view is left as it was.
            if (context instanceof AlradexBaseActivity && dataBlock instanceof JsonListDataBlock) {
                ViewCountBlock block = (ViewCountBlock) view;
                DataItem dataItem = (DataItem) data;
                block.setDataItem(dataItem);
            }
        }
    }

    /**
     * Same pattern as bindViewCount, for a LikeCountBlock: it is bound only inside an
     * AlradexBaseActivity with a JsonListDataBlock.
     */
    private static void bindLikeCount(View wrapper, UiBlock view, BaseModel data) {
        if (view instanceof LikeCountBlock && data instanceof DataItem) {
            Context context = view.getContext();

            DataBlock dataBlock = data.getDataBlock();
            if (context instanceof AlradexBaseActivity && dataBlock instanceof JsonListDataBlock) {
                LikeCountBlock block = (LikeCountBlock) view;
                DataItem dataItem = (DataItem) data;
                block.setDataItem(dataItem);
            }
        }
    }

    /**
     * Renders the string as HTML into a LabelBlock. An empty value gives empty text.
     */
    private static void bindHtmlLabel(View wrapper, UiBlock view, String v) {
        if (view instanceof LabelBlock) {
            LabelBlock text = (LabelBlock) view;

            // API 24 and later take the compact-mode flag; older versions only have the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text.setText(Html.fromHtml(v, Html.FROM_HTML_MODE_COMPACT));
            } else {
                text.setText(Html.fromHtml(v));
            }
        }
    }

    private static void bindCall(View wrapper, UiBlock view, BaseModel data) {
        /* currently this is no-op. */
    }

    private static void bindRating(View wrapper, UiBlock view, BaseModel data) {
        /* currently this is no-op. */
    }

    /**
     * Bound under the same conditions as the view and like counts. The DataItem is passed whole to
     * the CommentCountBlock.
     */
    private static void bindCommentCountItem(View wrapper, UiBlock view, BaseModel data) {
        if (view instanceof CommentCountBlock && data instanceof DataItem) {
            Context context = view.getContext();

            DataBlock dataBlock = data.getDataBlock();
            if (context instanceof AlradexBaseActivity && dataBlock instanceof JsonListDataBlock) {
                CommentCountBlock block = (CommentCountBlock) view;
                DataItem dataItem = (DataItem) data;
                block.setDataItem(dataItem);
            }
        }
    }

    /**
     * Sets the count directly from the item's comment count instead of handing over the DataItem.
     */
    private static void bindCommentCount(View wrapper, UiBlock view, BaseModel data) {
        if (view instanceof CommentCountBlock && data instanceof DataItem) {
            CommentCountBlock block = (CommentCountBlock) view;
            block.setCount(((DataItem) data).getCommentCount());
        }
    }

    /**
     * Reads the creation date from the DataItem itself, not from the named field.
     */
    private static void bindDate(View wrapper, UiBlock view, BaseModel data) {
        if (view instanceof DateTimeBlock && data instanceof DataItem) {
            DateTimeBlock block = (DateTimeBlock) view;
            block.setDate(((DataItem) data).getCreated());
        }
    }

    /**
     * Shows the author's user name from the DataItem; the field value is not used.
     */
    private static void bindAuthorName(View wrapper, UiBlock view, BaseModel data) {
        if (view instanceof LabelBlock && data instanceof DataItem) {
            LabelBlock label = (LabelBlock) view;
            label.setText(((DataItem) data).getAuthor().getUserName());
        }
    }

    /**
     * Shows the author's email from the DataItem; the field value is not used.
     */
    private static void bindAuthorEmail(View wrapper, UiBlock view, BaseModel data) {
        if (view instanceof LabelBlock && data instanceof DataItem) {
            LabelBlock label = (LabelBlock) view;
            label.setText(((DataItem) data).getAuthor().getEmail());
        }
    }

    /**
     * A null photo is passed as "". The ImageLoadListener records the view so the next bind can
     * cancel this load.
     */
    private static void bindAuthorPhoto(View wrapper, UiBlock view, BaseModel data) {
        if (view instanceof CircleImageBlock && data instanceof DataItem) {
            CircleImageBlock image = (CircleImageBlock) view;
            User author = ((DataItem) data).getAuthor();
            String photo = author.getPhoto() != null ? author.getPhoto() : "";
            ProfileHelper.bindPhotoOnView(image.getContext(), photo, image, true, new ImageLoadListener(view));
        }
    }

    /**
     * Bind the address string to a map.
     *
     * @param wrapper the wrapper view.
     * @param view    the view that shows the map.
     * @param v       the address.
     */
    private static void bindAddress(View wrapper, UiBlock view, String v) {

        // A StaticMapBlock with no value is centred on the fixed default coordinates, formatted as
        // "lat,lng", and both flags are false; with a value both are true. The zoom level is 19 in
        // both cases.
        if (view instanceof StaticMapBlock) {
            StaticMapBlock block = (StaticMapBlock) view;

            boolean hasValue = !TextUtils.isEmpty(v);

            v = !hasValue ? String.format("%s,%s", Constants.Map.Location.Alradex.LATITUDE_ON_ALRADEX, Constants.Map.Location.Alradex.LONGITUDE_ON_ALRADEX) : v;
            block.setCenterWithMarker(v, hasValue, hasValue, 19);
        } else if (view instanceof WebMapBlock) {
            // Stops an earlier lookup for this view, whose callback would otherwise move the map
            // to the old item's place.
            cancelAddressLookup(view);

            WebMapBlock block = (WebMapBlock) view;
            // Drops any deferred MapMoveListener from a previous bind, so an old move cannot fire
            // when the map finishes loading.
            block.setListener(null, false);

            // Coordinates already cached for this string are used at once. Only a miss starts a
            // lookup asking for one result.
            double[] latLng = GeoCoderUtil.getGeoCoordForLocation(v);
            if (latLng != null) {
                moveMapTo(block, latLng);
            } else {
                // Captured so the callback can cache the coordinates under the same string it
                // looked up.
                final String location = v;

                BaseTask task = new LookUpAddressTask(view.getContext(), v, 1, new LookUpAddressTask.AddressLookUpCompleteListener() {
                    @Override
                    public void onLookUpComplete(@Nullable List<Address> address) {
                        // Uses the first match. cacheGeoCoordForLocation returns the coordinates
                        // it stored, and those drive the move. No match clears marker 1, the
                        // marker moveMapTo places.
                        if (address != null && !address.isEmpty()) {
                            Address addr = address.get(0);
                            double[] latLng = GeoCoderUtil.cacheGeoCoordForLocation(location, addr.getLatitude(), addr.getLongitude());
                            moveMapTo(block, latLng);
                        } else {
                            block.clearMarker(1);
                        }
                    }
                });
                // Runs on the thread-pool executor so lookups for several views run in parallel.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Recorded so the next bind of this view can cancel it. The cancel inside
                // trackLookup finds nothing here, because the old entry was already cleared above.
                trackLookup(view, task);
            }
        } else if (view instanceof LabelBlock) {
            // A label shows the raw address. The hint is coloured like the text so an empty
            // address still looks like normal text.
            LabelBlock block = (LabelBlock) view;
            block.setHintTextColor(block.getTextColors());
            block.setText(v);
        }
    }

    /**
     * Bind the geo-location in geo string form.
     *
     * @param wrapper the wrapper view.
     * @param view    the view that shows the geo coordinate.
     * @param v       the geo-location.
     */
    private static void bindLocation(View wrapper, UiBlock view, String v) {
        // Same static-map handling as bindAddress: an empty value falls back to the default
        // coordinates with both flags false.
        if (view instanceof StaticMapBlock) {
            StaticMapBlock block = (StaticMapBlock) view;

            boolean hasValue = !TextUtils.isEmpty(v);

            v = !hasValue ? String.format("%s,%s", Constants.Map.Location.Alradex.LATITUDE_ON_ALRADEX, Constants.Map.Location.Alradex.LONGITUDE_ON_ALRADEX) : v;
            block.setCenterWithMarker(v, hasValue, hasValue, 19);
        } else if (view instanceof WebMapBlock) {
            // Same flow as bindAddress: cancel the old lookup, drop the deferred listener,
            // then use cached coordinates or look them up.
            cancelAddressLookup(view);

            WebMapBlock block = (WebMapBlock) view;
            block.setListener(null, false);

            double[] latLng = GeoCoderUtil.getGeoCoordForLocation(v);
            if (latLng != null) {
                moveMapTo(block, latLng);
            } else {
                final String location = v;
                BaseTask task = new LookUpAddressTask(view.getContext(), v, 1, new LookUpAddressTask.AddressLookUpCompleteListener() {
                    @Override
                    public void onLookUpComplete(@Nullable List<Address> address) {
                        if (address != null && !address.isEmpty()) {
                            Address addr = address.get(0);
                            double[] latLng = GeoCoderUtil.cacheGeoCoordForLocation(location, addr.getLatitude(), addr.getLongitude());
                            moveMapTo(block, latLng);
                        } else {
                            block.clearMarker(1);
                        }
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                trackLookup(view, task);
            }
        } else if (view instanceof LabelBlock) {
            // Parses the value as coordinates and shows them to four decimals in the default
            // locale. For example 37.42199 and -122.08402 become "37.4220, -122.0840", and some
            // locales use commas as the decimal separator. An unparsable value leaves the label's
            // text as it was.
            LabelBlock block = (LabelBlock) view;
            block.setHintTextColor(block.getTextColors());
            double[] geoValues = GeoCoderUtil.getGeoCoordinate(v);

            if (geoValues != null) {
                String geocode = String.format(Locale.getDefault(), "%.4f, %.4f", geoValues[0], geoValues[1]);
                block.setText(geocode);
            }
        }
    }

    /**
     * Move the map view to the given location.
     *
     * @param block the map block to manipulate.
     * @param latLng the location to move to.
     */
    private static void moveMapTo(WebMapBlock block, double[] latLng) {
        // A loaded map is centred, marker 1 is placed and zoom is set to 14 at once. Otherwise a
        // MapMoveListener replays the move after loading.
        if (block.isMapLoaded()) {
            block.moveToLocation(latLng[0], latLng[1]);
            block.addMarker(1, latLng[0], latLng[1]);
            block.setZoomLevel(14);
        } else {
            block.setListener(new MapMoveListener(latLng[0], latLng[1]), false);
        }
    }

    /**
     * Cancels with true and forgets the task only while it is still reachable. An entry whose
     * reference was cleared stays until the 10-entry map drops it.
     */
    private static void cancelAddressLookup(UiBlock block) {
        WeakReference<BaseTask> reference = tasks.get(block);
        if (reference != null && reference.get() != null) {
            BaseTask task = reference.get();
            task.cancel(true);
            tasks.remove(block);
        }
    }

    /**
     * Cancels any task already tracked for the view before recording the new one. The weak
     * reference does not keep the task alive.
     */
    private static void trackLookup(UiBlock block, BaseTask task) {
        cancelAddressLookup(block);
        tasks.put(block, new WeakReference<>(task));
    }

    /**
     * Sets the value as plain text, with no ellipsis handling.
     */
    private static void bindText(View wrapper, UiBlock view, String v) {
        if (view instanceof LabelBlock) {
            ((LabelBlock)view).setText(v);
        }
    }

    /**
     * Fits the text to the label's height. The line limit needs a measured height, so before the
     * first layout it is applied from a layout listener.
     */
    private static void bindLabelEllipsis(View wrapper, UiBlock view, final String v) {
        if (view instanceof LabelBlock) {
            final LabelBlock block = (LabelBlock) view;
            block.setLabel(v);

            // A height above zero means the view has already been laid out, so the limit is
            // applied now.
            if (block.getHeight() > 0) {
                block.setEllipsize(TextUtils.TruncateAt.END);
                block.setMaxLines(computeMaxLines(block, block.getHeight()));
            } else {
                block.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int height = bottom - top;
                        if (height > 0) {
                            // The listener removes itself on the first layout with a positive
                            // height, so it adjusts the label only once.
                            v.removeOnLayoutChangeListener(this);
                            final LabelBlock block = (LabelBlock) v;

                            int maxLines = computeMaxLines(block, height);
                            block.setEllipsize(TextUtils.TruncateAt.END);
                            block.setMaxLines(maxLines);
                        }
                    }
                });
            }
        }
    }

    /**
     * Lines are the inner height divided by the line spacing, rounded down, and never fewer than
     * 1. Example: height 200 with padding 10 and 10 leaves 180; spacing 45 gives 4 lines, and
     * spacing 50 gives 3.6, so 3.
     */
    private static int computeMaxLines(LabelBlock block, int height) {
        float spacing = block.getLineSpacing();
        float blockHeight = height - block.getPaddingTop() - block.getPaddingBottom();
        int lines = Math.max(1, (int) Math.floor(blockHeight / spacing));

        if (AlradexLog.DEBUG) {
            AlradexLog.d("** line spacing: %s, block height: %s, lines: %s", spacing, blockHeight, lines);
        }

        return lines;
    }

    /**
     * GIF values are swapped for their thumbnail URL so a still image is shown. NetworkImageBlock
     * is checked first, so it takes its own path even if it is also an ImageBlock.
     */
    private static void bindNetworkImage(View wrapper, UiBlock view, String v) {
        if (view instanceof NetworkImageBlock) {
            String url = v;
            if (ImageUtils.isTypeOf(view.getContext(), v, "gif")) {
                url = ImageUtils.getThumbnailUrl(view.getContext(), url);
            }
            ((NetworkImageBlock)view).setImageUrl(url, new ImageLoadListener(view));
        } else if (view instanceof ImageBlock) {
            ImageBlock block = (ImageBlock) view;

            String url = v;
            if (ImageUtils.isTypeOf(view.getContext(), v, "gif")) {
                url = ImageUtils.getThumbnailUrl(view.getContext(), v);
            }

            // A plain ImageBlock loads through Glide with a cross-fade. The listener makes the
            // load cancellable by the next bind.
            RequestManager manager = ImageUtils.getGlideRequestManager(view.getContext());
            manager.load(Uri.parse(url))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new ImageLoadListener(view))
                    .into(block);
        }

    }

    /**
     * Cancels and forgets the gallery request for a view only while it is still reachable. Cleared
     * references stay until the 30-entry map drops them.
     */
    private static void cancelRequest(UiBlock block) {
        WeakReference<NetworkRequest> reference = requests.get(block);
        if (reference != null && reference.get() != null) {
            NetworkRequest request = reference.get();
            request.cancel();

            requests.remove(block);
        }
    }

    /**
     * Replaces any tracked request for the view with the new one, held weakly.
     */
    private static void trackRequest(UiBlock block, NetworkRequest request) {
        cancelRequest(block);
        requests.put(block, new WeakReference<>(request));
    }

    /**
     * The old request is cancelled first, so its callback cannot fill the gallery with the
     * previous item's images. An empty value clears the gallery with null.
     */
    private static void bindImageGallery(View wrapper, UiBlock view, String v) {
        if (view instanceof ImageGalleryBlock) {
            cancelRequest(view);

            final ImageGalleryBlock block = (ImageGalleryBlock) view;
            if (TextUtils.isEmpty(v)) {
                block.setImageList(null);
            } else {
                NetworkRequest request = ImageHelper.get(block.getContext(), v, new ImageHelper.ImageCallback() {
                    private boolean hasImages(ImageData data) {
                        return data != null && !ArrayUtils.isEmpty(data.getImageUrls());
                    }

                    @Override
                    public void onResult(int statusCode, String message, ImageData data) {
                        List<Uri> list = new ArrayList<>();

                        // Thumbnails are taken only when the full-size URL list is non-empty. Only
                        // http and https entries are kept, so null, relative or file entries are
                        // dropped.
                        if (hasImages(data)) {
                            String[] urls = data.getThumbImageUrls();
                            if (!ArrayUtils.isEmpty(urls)) {
                                for (String url : urls) {
                                    if (URLUtil.isNetworkUrl(url)) {
                                        list.add(Uri.parse(url));
                                    }
                                }
                            }
                        }

                        // Always called, even on an error status or with no data, so the gallery
                        // gets a list that may be empty.
                        block.setImageList(list);
                    }
                });

                trackRequest(view, request);
            }
        }
    }

    /**
     * A WebVideoBlock receives the raw URL. A plain ImageBlock shows a YouTube thumbnail derived
     * from the URL's video id, center-cropped.
     */
    private static void bindVideoThumbnail(View wrapper, UiBlock view, String v) {
        if (view instanceof WebVideoBlock) {
            WebVideoBlock block = (WebVideoBlock) view;
            block.setVideoUrl(v);
        } else if (view instanceof ImageBlock) {
            try {
                String id = YoutubeUtils.getVideoIdFromUrl(v);
                RequestOptions options = new RequestOptions().centerCrop();

                RequestManager manager = ImageUtils.getGlideRequestManager(view.getContext());
                manager.load(YoutubeUtils.thumbnailUrl(id))
                        .apply(options)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .listener(new ImageLoadListener(view))
                        .into((ImageView)view);
            } catch (IllegalArgumentException e) {
                /* the url is not a valid youtube url. log and ignore it. */
                AlradexLog.e(e, "failed to bind thumbnail.");
            }
        }
    }

    /**
     * A new bind first interrupts the view's pending encoding and shows the placeholder. It then
     * starts a task only for a value split by comma into exactly two parts, so "A,B" starts one
     * but "A,B,C" or "" keeps the placeholder.
     */
    private static void bindBarcode(View wrapper, UiBlock view, final String v) {
        if (view instanceof ImageBlock) {
            final ImageBlock target = (ImageBlock) view;

            EncodingBarcodeTask existing = barcodeTasks.get(target);
            if (existing != null) {
                existing.interrupt();
                barcodeTasks.remove(target);
            }

            target.setScaleType(ImageView.ScaleType.FIT_XY);
            target.setImageResource(R.drawable.placeholder_barcode);

            if (v != null) {
                String[] values = TextUtils.split(v, ",");

                if (values != null && values.length == 2) {
                    BarcodeListener listener = new BarcodeListener(target);
                    EncodingBarcodeTask task = new EncodingBarcodeTask(values[0], values[1], listener);
                    // Set before the task is registered and started. A fast result then matches
                    // the barcodeTasks entry in showBarcode instead of being dropped as stale.
                    listener.task = task;
                    barcodeTasks.put(target, task);
                    task.start();
                }
            }
        }
    }
}
