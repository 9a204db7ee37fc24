/*
 * Shows a list of image URIs as a RecyclerView grid inside a frame block, fading between the grid
 * and an empty-state view. Every public mutator builds a complete new URI list and passes it to
 * the adapter's updateImages. That method diffs the new list against the current one by removing,
 * inserting and moving entries, sending fine-grained adapter notifications and reporting each
 * added or removed URI to the status listener. In edit mode the adapter appends one extra "add"
 * cell and keeps a checked flag per URI; the maxCount limit gates both adding and checking. Item
 * sizes come from styled attributes and are recomputed on measure, and thumbnail sizes measured
 * during image loads are cached per URI for later binds.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexImageActivity;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.util.DeviceUtils;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.util.ToastUtils;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageListBlock extends FrameBlock {
    private ImageAdapter adapter;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    private boolean showImage;
    private boolean hasFixedSize;

    private int orientation;
    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    private int startOffset;

    /**
     * A negative value means no limit, because canAddImage checks the limit only when maxCount is
     * zero or more.
     */
    private int maxCount = -1;

    /**
     * Starts as a fraction of the screen width. It is replaced by measured width / spanCount only
     * when it is 0 and hasFixedSize is set, and becomes WRAP_CONTENT when hasFixedSize is off.
     */
    private int itemWidth;
    private int itemHeight;

    private View emptyView;
    /**
     * The sentinel cannot equal any real layout-param width or height, so the first debug pass
     * always logs the size.
     */
    private int lastWidth = Integer.MIN_VALUE;
    private int lastHeight = Integer.MIN_VALUE;

    private ImageStatusChangedListener statusListener;
    private ImageListEditListener editListener;

    /**
     * Filled once per URI by ImageLoadListener after a load completes, and read in bindItemView to
     * set the image width outside edit mode.
     */
    private final Map<Uri, ThumbSize> thumbSizes = new HashMap<>();

    /**
     * The loaded drawable's size, scaled so that its height matches the height of the target it
     * was loaded into.
     */
    private final class ThumbSize {
        int width, height;

        private ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface ImageListEditListener {

        void onImageChecked(boolean checked, Uri imageUri);

        void onEditModeChanged(boolean editMode);
    }

    public interface ImageStatusChangedListener {

        void onAddImage(Uri uri);

        void onRemoveImage(Uri uri);
    }

    public ImageListBlock(Context context) {
        this(context, null);
    }

    public ImageListBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageListBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyle) {
        super.arrangeBlock(context, attrs, defStyle);

        // These attributes share the RecyclerBlock styleable. Defaults are one span, no spacing,
        // edge spacing included and horizontal orientation.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RecyclerBlock, defStyle, 0);
        spanCount = a.getInteger(R.styleable.RecyclerBlock_block_spanCount, 1);
        spacing = a.getDimensionPixelSize(R.styleable.RecyclerBlock_block_spacing, 0);
        includeEdge = a.getBoolean(R.styleable.RecyclerBlock_block_includeEdge, true);
        orientation = a.getInteger(R.styleable.RecyclerBlock_block_orientation, RecyclerBlock.HORIZONTAL);
        a.recycle();

        TypedArray b = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageListBlock, defStyle, 0);
        showImage = b.getBoolean(R.styleable.ImageListBlock_block_showImage, true);
        // With base and pbase both 1, a fraction attribute such as 50% yields 0.5, which is then
        // multiplied by the screen width. For example, the 0.7 default on a 1000 px screen gives
        // 700.
        itemWidth = (int) (b.getFraction(R.styleable.ImageListBlock_block_itemWidth, 1, 1, 0.7f)
                * DeviceUtils.screenWidthInPixels(context));
        startOffset = b.getDimensionPixelSize(R.styleable.ImageListBlock_block_startOffset, 0);
        hasFixedSize = b.getBoolean(R.styleable.ImageListBlock_block_hasFixedSize, true);
        b.recycle();
    }

    @Override
    protected void initialize() {
        // createRecyclerView reads spanCount, orientation, spacing and startOffset, so
        // arrangeBlock must have filled those fields before this point.
        super.initialize();

        adapter = new ImageAdapter(getContext(), null);

        recyclerView = createRecyclerView();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        addView(recyclerView);

        emptyView = createEmptyView();
        addView(emptyView);
    }

    /**
     * Needs initialize to have run, since layoutManager is only created in createRecyclerView. The
     * layout manager is touched only when the value actually changes.
     */
    public void setOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            layoutManager.setOrientation(this.orientation);
        }
    }

    private RecyclerView createRecyclerView() {
        layoutManager = new GridLayoutManager(getContext(), spanCount);
        layoutManager.setOrientation(orientation);
        layoutManager.setSmoothScrollbarEnabled(true);

        // startOffset is used as both the first and the last spacing, so the list gets the same
        // padding at its start and its end.
        final GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(
                orientation, includeEdge, spanCount, spacing);
        decoration.setFirstSpacing(startOffset);
        decoration.setLastSpacing(startOffset);

        final RecyclerView recyclerView = new RecyclerView(getContext());
        // Starts invisible; updateVisibility fades it in once there are images or edit mode is on.
        recyclerView.setAlpha(0f);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.addItemDecoration(decoration);

        // Copies the block's own layout params when present, otherwise uses MATCH_PARENT width
        // with 0 height. updateLayout later overwrites both values.
        final ViewGroup.LayoutParams lp = getLayoutParams();
        recyclerView.setLayoutParams(lp != null
                ? new FrameLayout.LayoutParams(lp)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return recyclerView;
    }

    private View createEmptyView() {
        final View container = LayoutInflater.from(getContext())
                .inflate(R.layout.list_block_empty_view, this, false);
        // Starts opaque, the reverse of the recycler, so the "no images" text shows until the
        // first update.
        container.setAlpha(1f);
        container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        final View textView = container.findViewById(android.R.id.text1);
        if (textView != null && textView instanceof TextView) {
            ((TextView) textView).setText(R.string.no_images);
        }
        return container;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces the measured size to the sizes given in the specs, whatever the children
        // measured. updateLayout(true) then resizes the children without starting fades.
        super.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        updateLayout(true);
    }

    /**
     * Does nothing until the block has layout params. It rejects a WRAP_CONTENT recycler width,
     * and those params are copied from the block's own params when the recycler is created.
     */
    private void updateLayout(boolean firstTime) {
        final ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            final ViewGroup.LayoutParams tlp = recyclerView.getLayoutParams();
            if (tlp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                throw new RuntimeException("WRAP_CONTENT is not supported. specify layout_width or use MATCH_PARENT");
            }

            if (hasFixedSize) {
                // Example: a measured width of 900 with spanCount 3 gives 300. Once non-zero, the
                // value is kept on later passes.
                if (itemWidth == 0) {
                    itemWidth = getMeasuredWidth() / spanCount;
                }
            } else {
                itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            if (AlradexLog.DEBUG) {
                boolean sizeChanged = false;
                if (lastWidth != lp.width) {
                    lastWidth = lp.width;
                    sizeChanged = true;
                }
                if (lastHeight != lp.height) {
                    lastHeight = lp.height;
                    sizeChanged = true;
                }

                if (sizeChanged) {
                    AlradexLog.d("height: %s, width: %s", lp.height, lp.width);
                }
            }

            // Only a wrap-content block derives its row height from the item width.
            final int wrappedHeight = spanCount > 1 ? itemWidth : itemWidth / 2;
            // Any fixed or MATCH_PARENT block height makes rows MATCH_PARENT. Example: with a
            // WRAP_CONTENT height, itemWidth 700 and spanCount 1, itemHeight is 350. With
            // hasFixedSize off, itemWidth is -2, so the result is -2 (WRAP_CONTENT) for several
            // spans and -1 (MATCH_PARENT) for one span.
            itemHeight = lp.height != ViewGroup.LayoutParams.WRAP_CONTENT
                    ? ViewGroup.LayoutParams.MATCH_PARENT
                    : wrappedHeight;

            // The existing params objects of the recycler and the empty view are edited in place
            // rather than replaced.
            tlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            tlp.height = itemHeight;

            final ViewGroup.LayoutParams elp = emptyView.getLayoutParams();
            elp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            elp.height = itemHeight;

            // Fades run only for updates that come from image changes, so repeated measure passes
            // do not restart the animations.
            if (!firstTime) {
                updateVisibility();
            }
        }
    }

    private void updateVisibility() {
        // Edit mode counts as visible because the add cell is then present even with no images.
        final boolean visible
                = adapter.isEditMode() || adapter.getItemCount() > 0;

        recyclerView.animate()
                .alpha(visible ? 1f : 0f)
                .start();

        emptyView.animate()
                .alpha(visible ? 0f : 1f)
                .start();
    }

    public void setImageStatusChangedListener(ImageStatusChangedListener listener) {
        this.statusListener = listener;
    }

    public void setImageListEditListener(ImageListEditListener listener) {
        this.editListener = listener;
    }

    /**
     * A null URI or a missing listener makes the notification a silent no-op; notifyImageAdded
     * below follows the same rule.
     */
    private void notifyImageRemoved(Uri uri) {
        if (uri != null && statusListener != null) {
            statusListener.onRemoveImage(uri);
        }
    }

    private void notifyImageAdded(Uri uri) {
        if (uri != null && statusListener != null) {
            statusListener.onAddImage(uri);
        }
    }

    public void setEditMode(boolean editMode) {
        adapter.setEditMode(editMode);
    }

    public List<Uri> getImageList() {
        return adapter.getImages();
    }

    public int getImageCount() {
        return adapter.getImages().size();
    }

    /**
     * Returns true for any URI that passes the URL check, whether or not it is in the list. A
     * rejected URI returns false and changes nothing. The removal itself happens through the diff
     * in setImageUriList, which notifies the adapter and the listener.
     */
    public boolean removeImageUri(Uri uri) {
        if (uri != null && URLUtil.isValidUrl(uri.toString())) {
            final List<Uri> imageUris = new ArrayList<>(adapter.getImages());
            for (Uri each : adapter.getImages()) {
                if (each.equals(uri)) {
                    // List.remove(Object) drops the first equal entry of the copy, once for each
                    // match found in the current list.
                    imageUris.remove(uri);
                }
            }
            setImageUriList(imageUris);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null, invalid and already-present URIs are ignored; a new URI goes to the end of the list.
     */
    public void addImageUri(Uri uri) {
        if (uri != null && URLUtil.isValidUrl(uri.toString()) && !adapter.getImages().contains(uri)) {
            final List<Uri> imageUris = new ArrayList<>(adapter.getImages());
            imageUris.add(uri);
            setImageUriList(imageUris);
        }
    }

    /**
     * Only checks against the current images, not for URL validity. Duplicates inside the argument
     * both enter the new list, but addMissingImages inserts only the first, because the second is
     * already contained by then.
     */
    public void addImageUris(List<Uri> uris) {
        if (uris != null && !uris.isEmpty()) {
            final List<Uri> validUris = new ArrayList<>();
            for (Uri uri : uris) {
                if (!adapter.getImages().contains(uri)) {
                    validUris.add(uri);
                }
            }

            final List<Uri> imageUris = new ArrayList<>(adapter.getImages());
            imageUris.addAll(validUris);
            setImageUriList(imageUris);
        }
    }

    public void setImageUriList(List<Uri> uriList) {
        setImageUriList(uriList, null);
    }

    public void setImageUriList(List<Uri> uriList, List<Uri> thumbUriList) {
        adapter.updateImages(uriList, thumbUriList);
    }

    /**
     * A null or empty item list passes an empty list, which clears the block. Each item's value
     * under the key goes through String.valueOf before Uri.parse; the array variant below works
     * the same way.
     */
    public void setImageUrisByItemList(List<BaseModel> itemList, @NonNull String imageUrlKey) {
        final List<Uri> uris = new ArrayList<>();
        if (itemList != null && itemList.size() > 0) {
            for (BaseModel each : itemList) {
                uris.add(Uri.parse(String.valueOf(each.get(imageUrlKey))));
            }
        }
        setImageUriList(uris);
    }

    public void setImageUrisByItemArray(BaseModel[] itemArray, @NonNull String imageUrlKey) {
        final List<Uri> uris = new ArrayList<>();
        if (itemArray != null && itemArray.length > 0) {
            for (BaseModel each : itemArray) {
                uris.add(Uri.parse(String.valueOf(each.get(imageUrlKey))));
            }
        }
        setImageUriList(uris);
    }

    public void smoothScrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    public void smoothScrollToBottom() {
        // Clamped to 0 for an empty adapter. In edit mode the last position is the add cell.
        recyclerView.smoothScrollToPosition(Math.max(0, adapter.getItemCount() - 1));
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * In edit mode the limit applies to checked entries, otherwise to all images. Example:
     * maxCount 3 with 3 images returns false in normal mode, while edit mode with 2 of the 3
     * checked returns true.
     */
    private boolean canAddImage() {
        boolean canAdd = true;
        if (maxCount >= 0) {
            if (adapter.isEditMode()) {
                int checkedCount = 0;
                for (Map.Entry<Uri, Boolean> each : adapter.getCheckedStates().entrySet()) {
                    checkedCount = each.getValue() ? checkedCount + 1 : checkedCount;
                }
                canAdd = checkedCount < maxCount;
            } else {
                if (getImageCount() >= maxCount) {
                    canAdd = false;
                }
            }
        }
        return canAdd;
    }

    public Map<Uri, Boolean> getImageEditModeStatus() {
        return adapter.getCheckedStates();
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;
        NetworkImageBlock image;
        View progressBar;
        CheckBox checkBox;
        View hiddenView;

        private ItemViewHolder(View itemView, ImageListBlock owner) {
            super(itemView);

            // The cast requires the root of the item layout to be a FrameLayout.
            container = (FrameLayout) itemView;
            image = itemView.findViewById(R.id.image);

            progressBar = itemView.findViewById(R.id.progress_bar);
            // Hidden until bindItemView starts a load; ImageLoadListener hides it again on success
            // or failure.
            progressBar.setVisibility(View.GONE);

            checkBox = itemView.findViewById(R.id.check);
            hiddenView = itemView.findViewById(R.id.hidden);
        }
    }

    private static class AdderViewHolder extends RecyclerView.ViewHolder {
        Button addButton;

        private AdderViewHolder(View itemView) {
            super(itemView);
            addButton = itemView.findViewById(R.id.add_image);
        }
    }

    /**
     * Both callbacks return false, so Glide still delivers the resource or the failure to the
     * target as usual.
     */
    private final class ImageLoadListener implements RequestListener {
        private final NetworkImageBlock image;
        private final View progressBar;

        private ImageLoadListener(NetworkImageBlock image, View progressBar) {
            this.image = image;
            this.progressBar = progressBar;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            image.setBackgroundColor(Color.BLACK);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, final Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            final Drawable thumb = (Drawable) resource;
            // Records a size only for Uri models and only the first time a URI loads, waiting for
            // the target to report its size. Example: a 400x300 drawable in a target 150 high
            // gives scale 0.5 and a stored size of 200x150.
            if (model instanceof Uri && !thumbSizes.containsKey(model)) {
                target.getSize(new SizeReadyCallback() {
                    @Override
                    public void onSizeReady(int width, int height) {
                        final float scale = (float) height / thumb.getIntrinsicHeight();
                        thumbSizes.put((Uri) model, new ThumbSize((int) (thumb.getIntrinsicWidth() * scale),
                                (int) (thumb.getIntrinsicHeight() * scale)));
                    }
                });
            }
            progressBar.setVisibility(View.GONE);
            image.setBackgroundColor(Color.BLACK);
            return false;
        }
    }

    /**
     * images is what the grid shows. checkedStates holds edit-mode selections keyed by URI, and
     * positionByView maps each bound image view to its latest position so that a click can find
     * its index.
     */
    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener {
        private final Context context;
        private final LayoutInflater inflater;
        private final RequestManager glideManager;
        private final List<Uri> images = new ArrayList<>();
        private final Map<Uri, Boolean> checkedStates = new HashMap<>();
        private final Map<ImageView, Integer> positionByView = new HashMap<>();

        private boolean editMode;

        /**
         * Item type covers every image position. The add type appears only at position
         * images.size(), which exists only in edit mode.
         */
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_ADDER = 2;

        private ImageAdapter(Context context, List<Uri> uris) {
            this.context = context;
            if (uris != null) {
                this.images.addAll(uris);
            }
            this.inflater = LayoutInflater.from(context);
            this.glideManager = ImageUtils.getGlideRequestManager(context);
        }

        /**
         * The full list from the last updateImages call, passed to the image viewer; it stays null
         * until the first update.
         */
        private List<Uri> viewerImages;

        /**
         * The listener hears the new mode before any state changes. Checked states are cleared on
         * every switch, and entering edit mode marks every current image as checked.
         */
        void setEditMode(boolean editMode) {
            if (this.editMode != editMode) {
                if (editListener != null) {
                    editListener.onEditModeChanged(editMode);
                }

                this.editMode = editMode;
                this.checkedStates.clear();

                emptyView.setVisibility(this.editMode ? View.GONE : View.VISIBLE);

                if (this.editMode) {

                    // Makes the grid visible right away, because the add cell shows even with no
                    // images.
                    updateVisibility();

                    for (Uri each : images) {
                        checkedStates.put(each, true);
                    }
                }

                // A full refresh is needed because every cell toggles its check box and the add
                // cell appears or disappears.
                notifyDataSetChanged();
            }
        }

        boolean isEditMode() {
            return editMode;
        }

        Map<Uri, Boolean> getCheckedStates() {
            return checkedStates;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_ADDER:
                    return new AdderViewHolder(createAdderView(parent));
                default:
                    return new ItemViewHolder(createItemView(parent), ImageListBlock.this);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Add cells have nothing to bind; their click listener is attached when the view is
            // created.
            switch (getItemViewType(position)) {
                case TYPE_ITEM:
                    bindItemView((ItemViewHolder) holder, position);
                    break;
            }
        }

        private void bindItemView(ItemViewHolder holder, int position) {
            final Uri itemImageUrl = getImageAt(position);

            if (itemImageUrl != null) {
                if (editMode) {
                    // The containsKey check keeps a missing entry from unboxing null.
                    boolean isChecked = checkedStates.containsKey(itemImageUrl) && checkedStates.get(itemImageUrl);
                    holder.checkBox.setTag(itemImageUrl);
                    holder.checkBox.setChecked(isChecked);
                    holder.checkBox.setVisibility(View.VISIBLE);

                    holder.hiddenView.setVisibility(View.VISIBLE);
                    // The overlay is opaque for unchecked images and transparent for checked ones,
                    // matching what the check box click handler animates.
                    holder.hiddenView.setAlpha(isChecked ? 0f : 1f);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                    holder.hiddenView.setVisibility(View.GONE);

                    // Outside edit mode, a cached thumbnail width lets the image view match the
                    // aspect ratio of the loaded image.
                    if (thumbSizes.containsKey(itemImageUrl)) {
                        ((ViewGroup.MarginLayoutParams) holder.image.getLayoutParams()).width = thumbSizes.get(itemImageUrl).width;
                    }
                }

                holder.progressBar.setVisibility(View.VISIBLE);
                // Keyed by the recycled image view and overwritten on each bind, so the map holds
                // the position last bound to that view.
                positionByView.put(holder.image, position);

                holder.image.setImageURI(itemImageUrl, new ImageLoadListener(holder.image, holder.progressBar));
            } else {
                // Reached only when the position is outside images; the add cell never comes here,
                // because onBindViewHolder binds item types only.
                holder.image.setImageResource(R.drawable.placeholder_image_white);
            }
        }

        private View createAdderView(ViewGroup parent) {
            final View adderView = inflater.inflate(R.layout.image_list_block_adder_layout, parent, false);
            // Item and add cells take their size when created, so later changes to itemWidth or
            // itemHeight reach only views created afterwards.
            adderView.setLayoutParams(new RecyclerView.LayoutParams(
                    hasFixedSize ? itemWidth : ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight));

            final Button addButton = adderView.findViewById(R.id.add_image);
            addButton.setOnClickListener(this);

            return adderView;
        }

        private View createItemView(ViewGroup parent) {
            final View itemView = inflater.inflate(R.layout.image_list_block_item_layout, parent, false);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    hasFixedSize ? itemWidth : ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight));

            final NetworkImageBlock imageView = itemView.findViewById(R.id.image);

            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            if (lp != null) {
                lp.width = itemWidth;
                lp.height = itemHeight;
            }

            imageView.setOnClickListener(this);
            // CENTER_CROP fills the fixed-size cells, while FIT_CENTER shows the whole image in
            // cells sized to their content.
            imageView.setScaleType(hasFixedSize ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            ViewCompat.setTransitionName(imageView, context.getString(R.string.transitionNameEnlargeImage));

            final CheckBox checkBox = itemView.findViewById(R.id.check);
            checkBox.setOnClickListener(this);

            return itemView;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: 3 images in edit mode give a count of 4, with positions 0 to 2 as items and
            // position 3 as the add cell.
            return position < images.size() || position >= getItemCount()
                    ? TYPE_ITEM
                    : TYPE_ADDER;
        }

        @Override
        public int getItemCount() {
            return images.size() + (editMode ? 1 : 0);
        }

        public List<Uri> getImages() {
            return images;
        }

        /**
         * An out-of-range position is logged and yields null instead of throwing.
         */
        @Nullable
        public Uri getImageAt(int position) {
            try {
                return images.get(position);
            } catch (IndexOutOfBoundsException e) {
                AlradexLog.e("cannot find image url in position %s", position);
                return null;
            }
        }

        private void setImages(ArrayList<Uri> uris) {
            updateImages(uris, null);
        }

        /**
         * The adapter's list mirrors the second list only when it has exactly as many entries as
         * uris; otherwise it mirrors uris. viewerImages always keeps uris, so the viewer opens
         * the full list while the grid shows the second one. A null uris clears the block.
         */
        private void updateImages(List<Uri> uris, List<Uri> thumbUris) {
            if (uris == null) {
                uris = new ArrayList<>();
            }

            this.viewerImages = uris;
            if (thumbUris == null || uris.size() != thumbUris.size()) {
                thumbUris = uris;
            }

            // Removing first shrinks the list before inserts, and moving last fixes the order.
            // Example: [A,B,C] to [C,A,D]. B is removed, giving [A,C]. D is inserted at min(2,2),
            // giving [A,C,D]. The reverse pass then moves A from 0 to 1, giving [C,A,D].
            removeMissingImages(thumbUris);
            addMissingImages(thumbUris);
            reorderImages(thumbUris);

            // Passing false lets the grid or the empty view fade to match the new count.
            updateLayout(false);
        }

        private void removeMissingImages(List<Uri> newImages) {
            synchronized (images) {
                // Walking backwards keeps removals from shifting indexes that have not been
                // visited yet.
                for (int i = images.size() - 1; i >= 0; --i) {
                    final Uri item = images.get(i);
                    if (!newImages.contains(item)) {
                        removeImageAt(i);
                    }
                }
            }
        }

        private void addMissingImages(List<Uri> newImages) {
            synchronized (images) {
                for (int i = 0, count = newImages.size(); i < count; ++i) {
                    final Uri item = newImages.get(i);
                    if (!images.contains(item)) {
                        // The target index is clamped because earlier missing entries can leave
                        // the list shorter than i.
                        insertImage(Math.min(i, images.size()), item);
                    }
                }
            }
        }

        private void reorderImages(List<Uri> newImages) {
            synchronized (images) {
                // Walks from the end so that later slots settle first; the destination is clamped
                // to the last valid index.
                for (int srcPosition, i = newImages.size() - 1; i >= 0; --i) {
                    final Uri item = newImages.get(i);
                    srcPosition = images.indexOf(item);
                    final int dstPosition = Math.min(i, images.size() - 1);

                    if (srcPosition >= 0 && srcPosition != dstPosition) {
                        moveImage(srcPosition, dstPosition);
                    }
                }
            }
        }

        public boolean removeImage(Uri uri) {
            // A URI that is not present gives index -1, which removeImageAt catches and turns into
            // null, so the method returns false.
            return removeImageAt(images.indexOf(uri)) != null;
        }

        /**
         * Each removal drops the edit-mode checked state, notifies the adapter and reports the URI
         * to the status listener.
         */
        private Uri removeImageAt(int position) {
            try {
                final Uri imageUri = images.remove(position);
                if (editMode) {
                    checkedStates.remove(imageUri);
                }
                notifyItemRemoved(position);
                notifyImageRemoved(imageUri);
                return imageUri;
            } catch (IndexOutOfBoundsException e) {
                AlradexLog.e(e, "cannot remove item in position %d", position);
                return null;
            }
        }

        private void insertImage(int position, Uri uri) {
            if (editMode) {
                // Images added while in edit mode start out checked, like the ones present when
                // edit mode was entered.
                checkedStates.put(uri, true);
            }
            images.add(position, uri);
            notifyItemInserted(position);
            notifyImageAdded(uri);
        }

        private void moveImage(int fromPosition, int toPosition) {
            try {
                final Uri image = images.remove(fromPosition);
                images.add(toPosition, image);

                notifyItemMoved(fromPosition, toPosition);
            } catch (IndexOutOfBoundsException e) {
                AlradexLog.e(e, "cannot move item from position %d to position %d", fromPosition, toPosition);
            }
        }

        private void openImageViewer(@NonNull AlradexBaseActivity activity, List<Uri> imageUris, int index) {
            // Only an ArrayList fits putParcelableArrayListExtra; any other list type means no
            // viewer is opened.
            if (imageUris instanceof ArrayList) {
                final Intent intent = new Intent(activity, AlradexImageActivity.class);
                intent.putParcelableArrayListExtra("__imageData", (ArrayList<Uri>) imageUris);
                intent.putExtra("__imageIndex", index);
                ActivityCompat.startActivity(activity, intent, null);
            }
        }

        @Override
        public void onClick(View v) {
            // One listener serves the image, the add button and the check box, so the view id
            // decides which action runs.
            if (v.getId() == R.id.image) {
                if (showImage && v instanceof NetworkImageBlock) {
                    // Indexes into viewerImages, the full list from the last update, with the
                    // position bound to the tapped view.
                    openImageViewer((AlradexBaseActivity) context, viewerImages, positionByView.get(v));
                }
            } else if (v.getId() == R.id.add_image) {
                if (canAddImage()) {
                    final AlradexBaseActivity activity = (AlradexBaseActivity) context;
                    // Sends a PICK_IMAGE message carrying this block as an argument; what handles
                    // it is outside this class.
                    final Message msg = new Message.Builder(activity, activity.getUid())
                            .type(MessageType.PICK_IMAGE)
                            .addArgument(ImageListBlock.this)
                            .addArgument(true)
                            .build();

                    MessageHelper.sendMessage(msg);
                } else {
                    ToastUtils.showToast(context, context.getString(R.string.exceed_maximum_count_format, maxCount));
                }
            } else if (v.getId() == R.id.check) {
                // Clicks outside edit mode, or on a check box that has not been bound, are
                // ignored.
                if (!editMode || v.getTag() == null) {
                    return;
                }

                final CheckBox checkBox = (CheckBox) v;
                final boolean isChecked = checkBox.isChecked();

                // canAddImage runs before this click is recorded, so it counts the previous
                // selections. Example: maxCount 2 with two boxes checked makes a third check count
                // 2, which is not below 2, so the box is reverted and a toast shown.
                if (isChecked && !canAddImage()) {
                    checkBox.setChecked(false);
                    ToastUtils.showToast(context, context.getString(R.string.exceed_maximum_count_format, maxCount));
                    return;
                }

                final Uri uri = (Uri) v.getTag();
                // Stored before the overlay fades and the listener is told, so later canAddImage
                // calls see the new state.
                checkedStates.put(uri, isChecked);

                final View hiddenView = findHiddenView(v);
                if (hiddenView != null) {
                    animateAlpha(hiddenView, !isChecked);
                }

                if (editListener != null) {
                    editListener.onImageChecked(isChecked, uri);
                }
            }
        }

        private void animateAlpha(View view, boolean showing) {
            // Cancelling the running fade makes rapid toggles end at the latest state.
            view.animate().cancel();
            view.animate()
                    .alpha(showing ? 1f : 0f)
                    .start();
        }

        private View findHiddenView(@NonNull View checkBox) {
            // Assumes the check box is a direct child of the item root that also holds the hidden
            // overlay.
            final ViewGroup itemView = (ViewGroup) checkBox.getParent();
            return itemView != null ? itemView.findViewById(R.id.hidden) : null;
        }
    }

}
