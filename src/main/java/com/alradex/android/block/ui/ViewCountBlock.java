/*
 * Shows a view count, taken from a data item, as formatted text with an optional tinted icon, laid
 * out inside this percent-based block. arrangeBlock reads the styled attributes, inflates the
 * counter layout into the block and then positions its children in layoutViews. invalidate is the
 * one refresh path: setDataItem and setIconColor change state and call it, and it rewrites the
 * text through setCount and reapplies the icon tint and visibility.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.percent.PercentRelativeLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.block.data.dataitem.DataItem;

import java.util.Locale;

public class ViewCountBlock extends PercentRelativeBlock {
    private PercentRelativeLayout counterContainer;
    private ImageView viewsIcon;
    private TextView countText;
    private int iconColor;
    private boolean showIcon;
    private float textSize;
    private int textColor;
    /**
     * Source of the count; while it is null the block shows 0.
     */
    private DataItem dataItem;
    /**
     * Optional prefix and postfix separated by a pipe, applied in setCount; null means the bare
     * number.
     */
    private String textFormat;

    public ViewCountBlock(Context context) {
        this(context, null);
    }

    public ViewCountBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewCountBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyle) {
        super.arrangeBlock(context, attrs, defStyle);

        // Load other attributes found in the block's layout file.
        Resources.Theme theme = context.getTheme();

        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.ViewCountBlock, defStyle, 0);
        iconColor = typedArray.getColor(R.styleable.ViewCountBlock_block_iconColor, Color.WHITE);
        showIcon = typedArray.getBoolean(R.styleable.ViewCountBlock_block_showIcon, true);
        // The fallback of 11 is in pixels, matching the COMPLEX_UNIT_PX unit used when
        // findCountView applies it.
        textSize = typedArray.getDimensionPixelSize(R.styleable.ViewCountBlock_block_textSize, 11);
        textColor = typedArray.getColor(R.styleable.ViewCountBlock_block_textColor, Color.WHITE);
        textFormat = typedArray.getString(R.styleable.ViewCountBlock_block_textFormat);
        typedArray.recycle();

        // Inflation and layoutViews must come after the attributes are read, since findCountView
        // applies textSize and textColor and layoutViews depends on showIcon.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.view_count_block_layout, this, true);
        layoutViews();
    }

    /**
     * Initialize the views.
     */
    private void layoutViews() {
        findCounterContainer();
        findIconView();
        findCountView();

        // The block's gravity is read only on Jelly Bean and later; earlier versions keep left
        // alignment. The mask then drops the vertical bits.
        int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            gravity = getGravity();
        }
        gravity &= Gravity.HORIZONTAL_GRAVITY_MASK;

        PercentRelativeLayout.LayoutParams counterContainerParams = (PercentRelativeLayout.LayoutParams) counterContainer.getLayoutParams();
        PercentRelativeLayout.LayoutParams countParams = (PercentRelativeLayout.LayoutParams) countText.getLayoutParams();
        PercentRelativeLayout.LayoutParams viewsIconParams = (PercentRelativeLayout.LayoutParams) viewsIcon.getLayoutParams();

        // With the icon shown, the count sits to the right of the icon; otherwise the count takes
        // the left edge itself.
        if (showIcon) {
            viewsIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            countParams.addRule(RelativeLayout.RIGHT_OF, R.id.views);
        } else {
            countParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

        // END or RIGHT is tested first, then START or LEFT. CENTER_HORIZONTAL (1) matches neither
        // full mask, e.g. 1 & 5 gives 1, not 5, so it falls through to centering.
        if ((gravity & Gravity.END) == Gravity.END
                || (gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            counterContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if ((gravity & Gravity.START) == Gravity.START
                || (gravity & Gravity.LEFT) == Gravity.LEFT) {
            counterContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            counterContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        counterContainer.setLayoutParams(counterContainerParams);
        countText.setLayoutParams(countParams);
        viewsIcon.setLayoutParams(viewsIconParams);

        // Fills in the text, tint and icon visibility now that the views are found and positioned.
        invalidate();
    }

    /**
     * Get a reference to the counter container.
     */
    private void findCounterContainer() {
        counterContainer = findViewById(R.id.counter_container);
    }

    /**
     * Get a reference to the icon view inside the counter container.
     */
    private void findIconView() {
        viewsIcon = findViewById(R.id.views);
    }

    /**
     * Get a reference to the count view inside the counter container.
     */
    private void findCountView() {
        countText = findViewById(R.id.count);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        countText.setTextColor(textColor);
    }

    @Override
    public void invalidate() {
        // Needs countText and viewsIcon to be found already, since both are used without a null
        // check.
        int count = dataItem != null ? dataItem.getViews() : 0;
        setCount(count);

        // Set the icon color. To achieve this, a color filter is applied.
        viewsIcon.setColorFilter(iconColor);

        int iconVisibility = showIcon ? View.VISIBLE : View.GONE;
        viewsIcon.setVisibility(iconVisibility);
    }

    /**
     * Set the data item to display.
     *
     * @param dataItem The data item.
     */
    public void setDataItem(DataItem dataItem) {
        // Replaces the source and refreshes at once; passing null resets the shown count to 0.
        this.dataItem = dataItem;
        invalidate();
    }

    /**
     * Set the view count to display.
     *
     * @param count The view count.
     */
    public void setCount(int count) {
        String prefix = "";
        String postfix = "";

        // Example: textFormat "(| views)" splits on the literal pipe into "(" and " views)", so
        // 1234 shows as "(1,234 views)" with the default locale's grouping. Pieces after the
        // second are ignored, and a format with no pipe becomes only a prefix.
        String[] values = textFormat != null ? TextUtils.split(textFormat, "\\|") : new String[0];
        if (values.length > 1) {
            prefix = values[0];
            postfix = values[1];
        } else if (values.length == 1) {
            prefix = values[0];
        }

        countText.setText(String.format(Locale.getDefault(), "%s%,d%s", prefix, count, postfix));
    }

    /**
     * Set the color for the icon.
     *
     * @param color The icon color, described as an ARGB value.
     */
    public void setIconColor(int color) {
        // Skips the refresh when the color is unchanged.
        if (iconColor != color) {
            iconColor = color;
            invalidate();
        }
    }

}
