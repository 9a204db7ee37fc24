/*
 * Computes per-item offsets for a RecyclerView laid out in spanCount lines, using the LinearLayout
 * orientation constants to pick the scroll axis. getItemOffsets derives each item's cross-axis
 * slot from its layout position. When includeEdge is set it splits spacing across the cross axis.
 * It adds leading space to the first spanCount items and trailing space to the last item, and a
 * positive firstSpacing or lastSpacing overrides spacing there. The setters change fields that the
 * next offset pass reads.
 */
package com.alradex.android.block.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Must be nonzero, because it is the divisor for the slot, the row and the edge split.
     */
    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    /**
     * Compared against LinearLayout.HORIZONTAL and LinearLayout.VERTICAL; any other value leaves
     * outRect as passed in.
     */
    private int orientation;

    /**
     * Leading space for the first spanCount items; zero or less falls back to spacing with
     * includeEdge and leaves the edge unset without it.
     */
    private int firstSpacing;
    /**
     * Trailing space for the last position only; zero or less falls back to spacing with
     * includeEdge and leaves the edge unset without it.
     */
    private int lastSpacing;

    GridSpacingItemDecoration(int orientation, boolean includeEdge, int spanCount, int spacing) {
        this.orientation = orientation;
        this.includeEdge = includeEdge;
        this.spanCount = spanCount;
        this.spacing=spacing;
    }

    public void setIncludeEdge(boolean includeEdge) {
        this.includeEdge = includeEdge;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setFirstSpacing(int firstSpacing) {
        this.firstSpacing = firstSpacing;
    }

    public void setLastSpacing(int lastSpacing) {
        this.lastSpacing = lastSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view); // item position
        // Slot across the scroll axis, e.g. position 7 with spanCount 3 gives slot 1.
        int column = position % spanCount; // item column
        int row = position / spanCount;

        switch (orientation) {
            case LinearLayout.HORIZONTAL:
                // Worked split for spacing 30 and spanCount 3: slot 0 gets 30 before and 10 after,
                // slot 1 gets 20 and 20, and slot 2 gets 10 and 30, so each inner gap is 30 and
                // both outer edges are 30. Integer division truncates, so spacing that does not
                // divide by spanCount can drop a pixel.
                if (includeEdge) {
                    outRect.top = spacing - (column * spacing) / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                    outRect.bottom = ((column + 1) * spacing) / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                    // Only the first spanCount positions form the leading line.
                    if (position < spanCount) { // left edge
                        if(firstSpacing>0){
                            outRect.left = firstSpacing;
                        }else {
                            outRect.left = spacing;
                        }
                    }
                    // Only the single last position counts as trailing; other items on the final
                    // line get plain spacing.
                    if (position >= state.getItemCount() - 1) { // right edge
                        if (lastSpacing > 0) {
                        outRect.right = lastSpacing;
                        }else {
                            outRect.right = spacing;
                        }
                    } else {
                        outRect.right = spacing; // item right
                    }
                } else {
                    // Without includeEdge, spacing goes only on the leading side of each later
                    // item, so gaps between lines equal spacing. The outer edges are set only when
                    // firstSpacing or lastSpacing is positive.
                    if (position < spanCount) { // left edge
                        if(firstSpacing>0){
                        outRect.left = firstSpacing;
                        }
                    } else {
                        outRect.left = spacing; // item left
                    }

                    if (position >= state.getItemCount() - 1 && lastSpacing > 0) {
                        outRect.right = lastSpacing;
                    }
                }
                break;
            case LinearLayout.VERTICAL:
                // Same rules as the horizontal case with the axes swapped: left and right split
                // across slots, top and bottom run along the scroll direction.
                if (includeEdge) {
                    outRect.left = spacing - (column * spacing) / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                    outRect.right = ((column + 1) * spacing) / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                    if (position < spanCount) { // top edge
                        if(firstSpacing>0){
                            outRect.top = firstSpacing;
                        }else {
                            outRect.top = spacing;
                        }
                    }
                    if (position >= state.getItemCount() - 1) { // bottom edge
                        if (lastSpacing > 0) {
                            outRect.bottom = lastSpacing;
                        }else {
                            outRect.bottom = spacing;
                        }
                    } else {
                        outRect.bottom = spacing; // item bottom
                    }
                } else {
                    if (position < spanCount) { // top edge
                        if(firstSpacing>0){
                            outRect.top = firstSpacing;
                        }
                    } else {
                        outRect.top = spacing; // item top
                    }

                    if (position >= state.getItemCount() - 1 && lastSpacing > 0) {
                        outRect.bottom = lastSpacing;
                    }
                }
                break;
        }
    }
}
