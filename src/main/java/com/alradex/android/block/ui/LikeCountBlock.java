/*
 * A like button with an optional count beside it, built by inflating a layout into this percent
 * layout and styling it from XML attributes. After setDataItem binds an item, tapping the button
 * asks DataItemLikeHelper to like or unlike it depending on its favorite flag. The callback then
 * stores the new flag and redraws, or shows the error text as a toast. The overridden invalidate
 * copies the item's count and favorite state into the icon, its tint and the count text, and
 * setDataItem and the color setters funnel into it.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.block.data.dataitem.DataItem;
import com.alradex.android.service.favorite.DataItemLikeHelper;
import com.alradex.android.service.favorite.Like;
import com.alradex.android.util.ToastUtils;

import java.util.Locale;

public class LikeCountBlock extends PercentRelativeBlock {

    private PercentRelativeLayout counterContainer;
    private ImageButton actionButton;
    private TextView countView;

    private boolean showCount;
    private float textSize;
    private int textColor;
    private int checkedIconColor;
    /**
     * Tints for the liked and not-liked icon; both default to white when the attribute is missing.
     */
    private int uncheckedIconColor;

    /**
     * Null until setDataItem is called. While it is null, the block shows 0 and the not-liked
     * icon, and taps do nothing.
     */
    private DataItem dataItem;
    private LikeActionCallback likeCallback;

    public LikeCountBlock(Context context) {
        this(context, null);
    }

    public LikeCountBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeCountBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        // The base attributes are applied first. The values below must be read before inflation,
        // because setupCountView applies textSize and textColor to the inflated count view.
        super.arrangeBlock(context, attrs, defStyleAttr);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LikeCountBlock,
                defStyleAttr, 0);
        checkedIconColor = typedArray.getColor(R.styleable.LikeCountBlock_block_iconColorChecked, Color.WHITE);
        uncheckedIconColor = typedArray.getColor(R.styleable.LikeCountBlock_block_iconColorUnchecked, Color.WHITE);
        showCount = typedArray.getBoolean(R.styleable.LikeCountBlock_block_showCount, true);
        // The fallback of 11 is already in pixels, since getDimensionPixelSize returns its default
        // unchanged.
        textSize = typedArray.getDimensionPixelSize(R.styleable.LikeCountBlock_block_textSize, 11);
        textColor = typedArray.getColor(R.styleable.LikeCountBlock_block_textColor, Color.WHITE);
        typedArray.recycle();

        // Inflates with attachToRoot true, so the layout's views become children here and
        // findViewById below can reach them.
        LayoutInflater.from(context).inflate(R.layout.like_count_block_layout, this, true);

        layoutViews();
    }

    private void layoutViews() {

        // All three children must be bound before applyGravity, which reads their layout params.
        bindCounterContainer();

        setupActionButton();
        setupCountView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Only the horizontal bits of this layout's gravity are kept. getGravity is available
            // on RelativeLayout from API 16, so older devices always align to the left.
            int gravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            applyGravity(gravity);
        } else {
            applyGravity((Gravity.CENTER_VERTICAL | Gravity.LEFT) & Gravity.HORIZONTAL_GRAVITY_MASK);
        }

        // Draws the initial state; with no item bound yet, this shows a count of 0 and the
        // not-liked icon.
        invalidate();
    }

    private void applyGravity(int gravity) {

        PercentRelativeLayout.LayoutParams counterContainerLP
                = (PercentRelativeLayout.LayoutParams) counterContainer.getLayoutParams();
        PercentRelativeLayout.LayoutParams actionButtonLP
                = (PercentRelativeLayout.LayoutParams) actionButton.getLayoutParams();
        PercentRelativeLayout.LayoutParams countViewLP
                = (PercentRelativeLayout.LayoutParams) countView.getLayoutParams();

        // Inside the container, the button sits at the left and the count to its right.
        actionButtonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        countViewLP.addRule(RelativeLayout.RIGHT_OF, R.id.action);

        // Example: gravity RIGHT keeps the value 5 after masking and aligns the container right.
        // CENTER masks to CENTER_HORIZONTAL (1), which matches none of the tests, so the container
        // is centered.
        if ((gravity & Gravity.END) == Gravity.END || (gravity & Gravity.RIGHT) == Gravity.RIGHT) {//align end
            counterContainerLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if ((gravity & Gravity.START) == Gravity.START || (gravity & Gravity.LEFT) == Gravity.LEFT) {//align start
            counterContainerLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {//center
            counterContainerLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        // The changed params are set back so the rules take effect on the next layout.
        counterContainer.setLayoutParams(counterContainerLP);
        countView.setLayoutParams(countViewLP);
        actionButton.setLayoutParams(actionButtonLP);
    }

    private void bindCounterContainer() {
        counterContainer = findViewById(R.id.counter_container);
    }

    private void setupActionButton() {

        actionButton = findViewById(R.id.action);
        actionButton.setImageResource(R.drawable.ic_like_unchecked);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataItem != null) {
                    if (likeCallback == null) {
                        likeCallback = new LikeActionCallback(getContext(), LikeCountBlock.this, dataItem);
                    }
                    // A liked item is unliked and any other item is liked, both keyed by the
                    // item's data block id and its "id" value; nothing on screen changes until the
                    // callback arrives.
                    if (dataItem.isFavorite()) {
                        DataItemLikeHelper.unlike(getContext(), dataItem.getDataBlock().getBlockId(), String.valueOf(dataItem.get("id")),
                                new LikeActionCallback(getContext(), LikeCountBlock.this, dataItem));
                    } else {
                        DataItemLikeHelper.like(getContext(), dataItem.getDataBlock().getBlockId(), String.valueOf(dataItem.get("id")),
                                new LikeActionCallback(getContext(), LikeCountBlock.this, dataItem));
                    }
                }
            }
        });
    }

    private void setupCountView() {
        countView = findViewById(R.id.count);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        countView.setTextColor(textColor);
    }

    @Override
    public void invalidate() {
        if (dataItem != null) {
            setCount(dataItem.getLikeCount());
            actionButton.setImageResource(dataItem.isFavorite() ? R.drawable.ic_like_checked : R.drawable.ic_like_unchecked);
            actionButton.setColorFilter(dataItem.isFavorite() ? checkedIconColor : uncheckedIconColor);
        } else {
            setCount(0);
            actionButton.setImageResource(R.drawable.ic_like_unchecked);
            actionButton.setColorFilter(uncheckedIconColor);
        }
        // Visibility is reapplied on every pass; GONE also frees the space the count would take.
        countView.setVisibility(showCount ? VISIBLE : GONE);
    }

    public void setDataItem(DataItem dataItem) {
        this.dataItem = dataItem;
        invalidate();
    }

    public void setCount(int likes) {
        // The value is clamped to 0..99, and counts of 100 or more gain a plus sign: 42 shows
        // "42", 150 shows "99+" and -3 shows "0".
        countView.setText(String.format(Locale.getDefault(),
                likes < 100 ? "%d" : "%d+", Math.min(99, Math.max(0, likes))));
    }

    public void setIconCheckedColor(int color) {
        // Redraws only when the color actually changes.
        if (checkedIconColor != color) {
            checkedIconColor = color;
            invalidate();
        }
    }

    public void setIconUncheckedColor(int color) {
        if (uncheckedIconColor != color) {
            uncheckedIconColor = color;
            invalidate();
        }
    }

    /**
     * Static, so it reaches the block and context only through its own fields; each like or unlike
     * request gets its own instance.
     */
    private static class LikeActionCallback implements DataItemLikeHelper.DataItemLikeCallback {

        private DataItem dataItem;
        private LikeCountBlock likeCountBlock;
        private Context context;

        private LikeActionCallback(Context context, LikeCountBlock likeCountBlock, DataItem dataItem) {
            this.context = context;
            this.likeCountBlock = likeCountBlock;
            this.dataItem = dataItem;
        }

        @Override
        public void onResult(int status, String description, Like like) {
            // Only status 200 counts as success: a non-null Like means the item is now liked, and
            // null means it is not. The count text is re-read from getLikeCount, which this
            // callback does not change.
            if (status == 200) {
                dataItem.setIsFavorite(like != null);
                likeCountBlock.invalidate();
            } else {
                // Any other status shows the description text to the user.
                ToastUtils.showToast(context, description);
            }
        }
    }
}
