/*
 * Provides an options bar for a data item, with view count, like, bookmark and share controls
 * whose visibility is driven by a bit mask. Construction inflates the layout, wires click and
 * long-click handling and hides every option until addOptions or removeOptions change the mask.
 * setItemFieldInfo and setValue pass a DataItem to setDataItem, which seeds the view count and a
 * local like count. Callers then reflect the user's state through setUserLike, setUserBookmark,
 * increaseLike and decreaseLike, and receive button taps through the three single-listener
 * interfaces. deploy anchors the bar below whichever text field is already in the host, or below
 * the header group in header modes.
 */
package com.alradex.android.block.data.dataitem.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItem;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldDeployer;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.util.Locale;

public class OptionsDataItemField extends FrameLayout implements View.OnClickListener, View.OnLongClickListener,
        DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget {

    public interface OnShareClickListener {
        void onShareClick();
    }

    public interface OnLikeClickListener {
        void onLikeClick();
    }

    public interface OnBookmarkClickListener {
        void onBookmarkClick();
    }

    /**
     * Each option uses a separate bit (1, 16, 256, 4096), so options can be combined with | and
     * tested independently.
     */
    public static final int OPTION_LIKE = 1;
    public static final int OPTION_BOOKMARK = 1 << 4;
    public static final int OPTION_SHARE = 1 << 8;
    public static final int OPTION_VIEWS = 1 << 12;

    private ImageView viewsIcon;
    private TextView viewCountView;
    private ImageButton likeButton;
    private ImageButton bookmarkButton;
    private ImageButton shareButton;
    private TextView likeCountView;
    private View lowerLine;
    private View upperLine;

    private DataItem dataItem;
    private OnShareClickListener shareClickListener;
    private OnLikeClickListener likeClickListener;
    private OnBookmarkClickListener bookmarkClickListener;
    /**
     * Starts at 0, so every option and count is hidden until addOptions is called.
     */
    private int optionFlags;
    /**
     * Local copy seeded from the DataItem; increaseLike and decreaseLike change only this copy and
     * the text, not the item.
     */
    private int likeCount;
    private DataItemFieldInfo fieldInfo;

    public OptionsDataItemField(Context context) {
        this(context, null);
    }

    public OptionsDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OptionsDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    protected void initialize(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        viewsIcon = findViewById(R.id.views);
        viewCountView = findViewById(R.id.view_count);
        likeButton = findViewById(R.id.like);
        likeButton.setOnClickListener(this);
        // Each button also gets a long-click listener, which shows its label as a toast.
        likeButton.setOnLongClickListener(this);
        bookmarkButton = findViewById(R.id.bookmark);
        bookmarkButton.setOnClickListener(this);
        bookmarkButton.setOnLongClickListener(this);
        shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(this);
        shareButton.setOnLongClickListener(this);
        likeCountView = findViewById(R.id.like_count);
        upperLine = findViewById(R.id.upper_line);
        lowerLine = findViewById(R.id.lower_line);
        setId(R.id.data_item_options);
        // Children may draw outside this view's bounds and padding without being clipped.
        setClipChildren(false);
        setClipToPadding(false);
        // Applies the still-empty mask, hiding all option views and both counts.
        updateVisibility();
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo f, @Nullable Object value) {
        fieldInfo = f;
        setValue(value);
    }

    @Nullable
    @Override
    public DataItemFieldInfo getDataItemFieldInfo() {
        return fieldInfo;
    }

    @Nullable
    @Override
    public Object getValue() {
        return dataItem;
    }

    @Override
    public void setValue(Object value) {
        // Null or non-DataItem values are ignored, leaving the current counts in place.
        if (value == null || !(value instanceof DataItem)) {
            return;
        }

        setDataItem((DataItem) value);
    }

    public void addOptions(int options) {
        // OR adds bits without clearing others; with OPTION_LIKE (1) set, addOptions(OPTION_SHARE)
        // gives 1 | 256 = 257.
        optionFlags |= options;
        updateVisibility();
    }

    public void removeOptions(int options) {
        // AND with the complement clears only the given bits; from 257, removeOptions(OPTION_LIKE)
        // leaves 256, so only share stays visible.
        optionFlags &= ~options;
        updateVisibility();
    }

    private void updateVisibility() {
        // Views and likes each toggle an icon together with its count, while bookmark and share
        // toggle only their button.
        boolean likesVisible = (optionFlags & OPTION_LIKE) == OPTION_LIKE;
        boolean bookmarkVisible = (optionFlags & OPTION_BOOKMARK) == OPTION_BOOKMARK;
        boolean shareVisible = (optionFlags & OPTION_SHARE) == OPTION_SHARE;
        boolean viewsVisible = (optionFlags & OPTION_VIEWS) == OPTION_VIEWS;
        viewsIcon.setVisibility(viewsVisible ? VISIBLE : GONE);
        viewCountView.setVisibility(viewsVisible ? VISIBLE : GONE);
        likeButton.setVisibility(likesVisible ? VISIBLE : GONE);
        likeCountView.setVisibility(likesVisible ? VISIBLE : GONE);
        bookmarkButton.setVisibility(bookmarkVisible ? VISIBLE : GONE);
        shareButton.setVisibility(shareVisible ? VISIBLE : GONE);
    }

    @Override
    public int getLayout() {
        return R.layout.data_item_options_layout;
    }

    @Override
    @NonNull
    public View getView() {
        return this;
    }

    @Override
    public void setTitleEnabled(boolean enabled) {

    }

    /**
     * Reseeds the local like count from the item, discarding any earlier increaseLike or
     * decreaseLike changes.
     */
    public void setDataItem(@NonNull DataItem item) {
        this.dataItem = item;
        updateViewCount();
        updateLikeCount();
    }

    private void updateViewCount() {
        // %,d with the default locale adds grouping separators, e.g. 1234567 shows as 1,234,567 in
        // an English locale.
        viewCountView.setText(String.format(Locale.getDefault(), "%,d", dataItem.getViews()));
    }

    private void updateLikeCount() {
        likeCount = dataItem.getLikeCount();
        likeCountView.setText(String.valueOf(likeCount));
    }

    /**
     * Changes only the count's color and the like icon; the number itself is changed by
     * increaseLike or decreaseLike.
     */
    public void setUserLike(boolean liked) {
        likeCountView.setTextColor(ResourcesCompat.getColor(getResources(),
                liked ? R.color.dataItemOptionsLikeChecked : R.color.dataItemOptionsLikeUnChecked,
                null));
        likeButton.setImageResource(liked ? R.drawable.ic_like_checked : R.drawable.ic_like_unchecked);
    }

    public void setUserBookmark(boolean bookmarked) {
        bookmarkButton.setImageResource(bookmarked ? R.drawable.ic_bookmark_checked : R.drawable.ic_bookmark_unchecked);
    }

    public void increaseLike() {
        // Pre-increment, so the text shows the new value; there is no upper bound.
        likeCountView.setText(String.valueOf(++likeCount));
    }

    public void decreaseLike() {
        // Clamped at zero: calling this at 0 keeps showing 0 rather than -1.
        likeCount = Math.max(0, likeCount - 1);
        likeCountView.setText(String.valueOf(likeCount));
    }

    @Override
    public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        // Unlike the author and date fields, start and bottom padding stay 0 here.
        int paddingEnd = getResources().getDimensionPixelSize(R.dimen.dataItemMarginEnd);
        int paddingTop = 0;
        switch (mode) {
            case DataItemFieldDeployer.Deployment.PLAIN:
            case DataItemFieldDeployer.Deployment.ARTICLE:
                // Anchors below the first field found in the host, checking author, then title,
                // then created date; each lookup only sees fields deployed before this one.
                if (viewToDeployOn.findViewById(R.id.data_item_author) != null) {
                    params.addRule(RelativeLayout.BELOW, R.id.data_item_author);
                } else if (viewToDeployOn.findViewById(R.id.data_item_title) != null) {
                    params.addRule(RelativeLayout.BELOW, R.id.data_item_title);
                } else if (viewToDeployOn.findViewById(R.id.data_item_created_date) != null) {
                    params.addRule(RelativeLayout.BELOW, R.id.data_item_created_date);
                } else {
                    // With none of those present the bar goes to the top, offset by the same
                    // margin, action bar and status bar heights as the created date field.
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    paddingTop = getResources().getDimensionPixelSize(R.dimen.dataItemCreatedDateMarginTopHeader) + Utils.getAttrPixels(getContext(), R.attr.actionBarSize);
                    if (getContext() instanceof AlradexBaseActivity) {
                        paddingTop += ((AlradexBaseActivity) getContext()).getStatusBarHeight();
                    }
                }
                // The divider lines are shown in the plain modes and hidden in the header modes
                // below.
                upperLine.setVisibility(VISIBLE);
                lowerLine.setVisibility(VISIBLE);
                break;
            case DataItemFieldDeployer.Deployment.IMAGE:
            case DataItemFieldDeployer.Deployment.STYLED_ARTICLE:
                // In header modes the bar sits below the header group with its own top padding,
                // whatever other fields exist.
                params.addRule(RelativeLayout.BELOW, R.id.data_item_header_group);
                paddingTop = getResources().getDimensionPixelSize(R.dimen.dataItemOptionsMarginTopHeader);
                upperLine.setVisibility(GONE);
                lowerLine.setVisibility(GONE);
                break;
        }
        ViewCompat.setPaddingRelative(this, 0, paddingTop, paddingEnd, 0);
        viewToDeployOn.addView(this);
        return getId();
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until a DataItem has been set; after that each button forwards to its
        // own listener, if one is set.
        if (this.dataItem == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.share) {
            if (shareClickListener != null) {
                shareClickListener.onShareClick();
            }
        } else if (id == R.id.like) {
            if (likeClickListener != null) {
                likeClickListener.onLikeClick();
            }
        } else if (id == R.id.bookmark) {
            if (bookmarkClickListener != null) {
                bookmarkClickListener.onBookmarkClick();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long presses show the button's label whether or not an item has been set.
        if (v.getId() == R.id.like) {
            ToastUtils.showToast(getContext(), R.string.like);
        } else if (v.getId() == R.id.share) {
            ToastUtils.showToast(getContext(), R.string.share_title);
        } else if (v.getId() == R.id.bookmark) {
            ToastUtils.showToast(getContext(), R.string.bookmark);
        }
        // Returning true consumes the long press, so Android does not also deliver a click for it.
        return true;
    }

    /**
     * Each setter keeps a single listener, replacing the previous one; null turns that callback
     * off.
     */
    public void setOnShareClickListener(OnShareClickListener listener) {
        this.shareClickListener = listener;
    }

    public void setOnLikeClickListener(OnLikeClickListener listener) {
        this.likeClickListener = listener;
    }

    public void setOnBookmarkClickListener(OnBookmarkClickListener listener) {
        this.bookmarkClickListener = listener;
    }

    /**
     * The lifecycle and load-complete hooks from here to the end do nothing for this field.
     */
    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener listener) {

    }
}
