package com.alradex.android.block.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alradex.android.R;
import com.alradex.android.util.Utils;

/**
 * {@code ItemDecoration} that decorates an item with divider.
 * Currently this class support only vertical list.
 *
 */
public class RecyclerBlockItemDividerDecoration extends RecyclerView.ItemDecoration {

    private Context context;
    private Drawable dividerDrawable;

    private int dividerHeight;
    private int marginStart;
    private int marginEnd;

    public RecyclerBlockItemDividerDecoration(@NonNull Context context, int height, int start, int end) {
        this.context = context;

        setDividerHeight(height);
        setDividerMargin(start, end);

        // The divider color is fixed from the theme at construction time.
        int colorId = Utils.isLightTheme(context) ? R.color.lightDivider : R.color.darkDivider;
        dividerDrawable = new ColorDrawable(ResourcesCompat.getColor(context.getResources(), colorId, null));
    }

    /**
     * Set the divider height.
     *
     * @param height the divider height.
     */
    public void setDividerHeight(int height) {
        dividerHeight = height;
    }

    /**
     * Set the divider margin (at the start and the end of the divider line).
     *
     * @param start the start margin.
     * @param end the end margin.
     */
    public void setDividerMargin(int start, int end) {
        marginStart = start;
        marginEnd = end;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Space of dividerHeight is reserved below every item, including the last, while dividers
        // are drawn only between items.
        outRect.set(0, /* left */
                    0, /* top */
                    0, /* right */
                    dividerHeight);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A height of zero or less draws nothing.
        if (dividerHeight > 0) {
            drawDividers(c, parent);
        }

    }

    private void drawDividers(Canvas canvas, RecyclerView contentView) {
        // The divider spans the parent's inner width, inset by the start and end margins.
        final int left = contentView.getPaddingLeft() + marginStart;
        final int right = contentView.getWidth() - contentView.getPaddingRight() - marginEnd;

        int itemCount = contentView.getChildCount();
        int height = dividerHeight;

        /* do not draw a divider above the first item. */
        for (int i = 1; i < itemCount; i++) {
            View child = contentView.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider rectangle fills the dividerHeight gap that ends at the child's top edge less
            // its top margin. onDrawOver paints it above the item views.
            final int bottom = child.getTop() - params.topMargin - height; /* divider above the child item by default. */
            dividerDrawable.setBounds(left, bottom, right, bottom + height);
            dividerDrawable.draw(canvas);
        }
    }
}
