/*
 * Paints a page indicator as a track of slot circles plus one selected circle that slides between
 * them as pages scroll. The outer class creates a RailDotsView for a position and forwards margin
 * calls to the inherited indicatorView field by casting it. In the view, updateLayoutParams sets
 * its size and edge margin and caches the track length. computeStartOffset centers the run of dots
 * on that track. setItemCount, onPageSelected and onPageScrolled move indicatorPosition and post a
 * redraw. onDraw draws nothing until the start offset reaches one diameter.
 */
package com.alradex.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alradex.android.R;

/**
 * Both margin methods cast indicatorView to RailDotsView, so it must hold one when they are
 * called.
 */
public class RailDotIndicator extends Indicator {

    public RailDotIndicator(Context context) {
        super(context);
    }


    @Override
    public IndicatorView getIndicatorView(int position) {
        // Position chooses a row (POSITION_TOP, POSITION_BOTTOM) or a column, and the edge that
        // receives the margin.
        return new RailDotsView(getContext(), position);
    }

    /**
     * Passes the value to setEdgeMargin, which keeps the old margin for negative values;
     * getMarginFromEdge truncates the stored float.
     */
    @Override
    public void setMarginFromEdge(int margin) {
        ((RailDotsView) indicatorView).setEdgeMargin(margin);
    }

    @Override
    public int getMarginFromEdge() {
        return (int) ((RailDotsView) indicatorView).marginFromEdge;
    }

    /**
     * A view for displaying a rail of dots indicating the current page.
     */
    private static class RailDotsView extends View implements IndicatorView {

        /**
         * Fixed for the view's life; it sets orientation, attach alignment and the margin edge.
         */
        private int position;

        /**
         * slotPaint draws every slot, and selectedPaint the single moving dot drawn over them.
         */
        private Paint slotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private int itemCount = 0;
        /**
         * A float copy of the last count so that setItemCount can skip repeated calls.
         */
        private float lastItemCount;

        /**
         * -1 until the first onPageSelected; while it is -1, the indicator is placed on dot 0.
         */
        private int selectedPage = -1;

        /**
         * Written by updateLayoutParams: the main-axis value is the measured size and the
         * cross-axis value is the diameter param.
         */
        private int trackWidth;
        private int trackHeight;

        private float marginFromEdge;
        /**
         * Main-axis coordinate of the moving dot's center.
         */
        private float indicatorPosition;
        /**
         * Main-axis center of dot 0, chosen so that the run of dots is centered on the track.
         */
        private float startOffset;
        private float diameter;
        private float dotSpacing;
        private float dotRadius;

        public RailDotsView(Context context, int position) {

            super(context);

            // Runs while position and diameter are still 0, giving a width of 0 and a
            // MATCH_PARENT height. Later calls overwrite both.
            updateLayoutParams();

            this.position = position;

            // A radius of 4px gives diameter 8, dot spacing 16 and an edge margin of 24.
            dotRadius = getResources().getDimensionPixelSize(R.dimen.dotIndicatorRadius);

            diameter = dotRadius * 2;
            dotSpacing = diameter * 2;

            marginFromEdge = diameter * 3;

            slotPaint.setStyle(Paint.Style.FILL);
            slotPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.dotIndicatorSlot, null));
            // Slots cast a shadow offset 2px right and down with a 2px blur; the moving dot has
            // none.
            slotPaint.setShadowLayer(2, 2, 2, Color.parseColor("#aa000000"));

            selectedPaint.setStyle(Paint.Style.FILL);
            selectedPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.dotIndicator, null));

            lastItemCount = 0.0f;
        }

        public RailDotsView(Context context) {
            this(context, POSITION_BOTTOM);
        }

        private void setEdgeMargin(int margin) {
            if(margin > -1) {
                marginFromEdge = margin;
                updateLayoutParams();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn for 0 or 1 items, or while the start offset is under one diameter.
            if (itemCount <= 1 || isLayoutPending()) return;

            // Integer halving: an 8px cross axis centers the dots at 4.
            float trackCenter = isHorizontal() ? trackHeight / 2 : trackWidth / 2;
            for (int i = 0; i < itemCount; i++) {

                // With a start offset of 168 and a spacing of 16, five slots sit at 168, 184, 200,
                // 216 and 232.
                float dotLocation = startOffset + i * dotSpacing;
                float dotCenterX = isHorizontal() ? dotLocation : trackCenter;
                float dotcenterY = isHorizontal() ? trackCenter : dotLocation;

                canvas.drawCircle(dotCenterX, dotcenterY, dotRadius, slotPaint);
            }
            // Drawn last so that it covers the slot beneath it.
            canvas.drawCircle(isHorizontal() ? indicatorPosition : trackCenter, isHorizontal() ? trackCenter : indicatorPosition, dotRadius, selectedPaint);
        }


        private boolean isLayoutPending() {
            // True before the first measure, when a zero-length track makes the offset 0 or
            // negative, and also when the dots leave less than one diameter at the track's start.
            return startOffset < diameter;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            super.onSizeChanged(w, h, oldw, oldh);

            // Re-reads the track length from the new measured size before the offset is
            // recomputed.
            updateLayoutParams();
            startOffset = computeStartOffset(itemCount, dotSpacing);

            // The indicator moves only if it now lies before dot 0, as after an offset computed
            // from a zero-length track: with a page of 2 it goes from -32 + 32 = 0 to 168 + 32 =
            // 200.
            if (indicatorPosition < startOffset) {
                indicatorPosition = startOffset + (selectedPage == -1 ? 0 : dotSpacing * selectedPage);
            }
        }

        @Override
        public void setItemCount(int itemCount) {

            if (lastItemCount == itemCount) return;

            this.itemCount = itemCount;
            lastItemCount = itemCount;

            updateLayoutParams();

            startOffset = computeStartOffset(this.itemCount, dotSpacing);
            // Places the indicator on the selected page's dot, or on dot 0 when no page has been
            // selected.
            indicatorPosition = startOffset + (selectedPage == -1 ? 0 : dotSpacing * selectedPage);

            postInvalidate();
        }

        /**
         * Half the track minus half the span from the first dot to the last: a 400px track with 5
         * dots 16px apart gives 200 - (4 × 16) / 2 = 168. A count of zero or less gives 0.
         */
        private float computeStartOffset(int itemCount, float dotSpacing) {
            return itemCount > 0
                    ? ((isHorizontal() ? trackWidth : trackHeight) / 2.0f) - (((itemCount - 1) * dotSpacing) / 2)
                    : 0;
        }

        // positions 1 (top) and 3 (bottom) lay the dots out in a row
        private boolean isHorizontal() {
            return position == POSITION_TOP
                    || position == POSITION_BOTTOM;
        }

        /**
         * Cross axis is one diameter and the other matches the parent. Only the margin on the
         * position's edge is written. The measured track side is 0 before the first measure.
         */
        private void updateLayoutParams() {
            int widthLayoutParam = isHorizontal() ? ViewGroup.LayoutParams.MATCH_PARENT : (int) diameter;
            int heightLayoutParam = isHorizontal() ? (int) diameter : ViewGroup.LayoutParams.MATCH_PARENT;

            // update layout params.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = widthLayoutParam;
                layoutParams.height = heightLayoutParam;
            } else {
                layoutParams = new ViewGroup.MarginLayoutParams(widthLayoutParam, heightLayoutParam);
                setLayoutParams(layoutParams);
            }

            // Margins are written only into MarginLayoutParams; start and end set leftMargin and
            // rightMargin, not the relative margins.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                switch (position) {
                    case POSITION_START:
                        marginLayoutParams.leftMargin = (int) marginFromEdge;
                        break;
                    case POSITION_TOP:
                        marginLayoutParams.topMargin = (int) marginFromEdge;
                        break;
                    case POSITION_END:
                        marginLayoutParams.rightMargin = (int) marginFromEdge;
                        break;
                    case POSITION_BOTTOM:
                        marginLayoutParams.bottomMargin = (int) marginFromEdge;
                        break;
                }
            }
            // A horizontal track takes the measured width, a vertical one the measured height; the
            // cross axis reuses the param.
            trackWidth = isHorizontal() ? getMeasuredWidth() : widthLayoutParam;
            trackHeight = !isHorizontal() ? getMeasuredHeight() : heightLayoutParam;
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void attach(ViewGroup viewGroup) {
            // Added above the parent's other children; the params read back after addView may be
            // of the parent's own type.
            viewGroup.addView(this);
            viewGroup.bringChildToFront(this);

            // reposition according to position.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null) {
                switch (position) {
                    // Start and end use start/end rules on API 17 and later, and left/right rules
                    // before that.
                    case POSITION_START: // start
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        if (layoutParams instanceof RelativeLayout.LayoutParams) {
                            ((RelativeLayout.LayoutParams) layoutParams).addRule(Build.VERSION.SDK_INT >= 17 ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_LEFT);
                        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.START;
                        }
                        break;
                    case POSITION_TOP: // top
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        if (layoutParams instanceof RelativeLayout.LayoutParams) {
                            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.TOP;
                        }
                        break;
                    case POSITION_END: // end
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        if (layoutParams instanceof RelativeLayout.LayoutParams) {
                            ((RelativeLayout.LayoutParams) layoutParams).addRule(Build.VERSION.SDK_INT >= 17 ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT);
                        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.END;
                        }
                        break;
                    case POSITION_BOTTOM: // bottom
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        if (layoutParams instanceof RelativeLayout.LayoutParams) {
                            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM;
                        }
                        break;
                }
            }
        }

        @Override
        public void detach() {
            // With no parent, or a parent that is not a ViewGroup, the call has no effect.
            ViewParent viewParent = getParent();
            if (viewParent != null && viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(this);
            }

        }

        @Override
        public void show() {
            // Becomes visible when the fade-in starts, so a GONE view shows while its alpha rises.
            animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setVisibility(View.VISIBLE);
                }
            });

        }

        @Override
        public void hide() {
            // Becomes GONE only after alpha reaches 0.
            animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Follows the drag: page 1 at offset 0.5 gives 168 + 16 + 8 = 192, halfway between
            // dots 1 and 2.
            float dotOffset = dotSpacing * position;
            float offset = dotSpacing * positionOffset;
            indicatorPosition = startOffset + dotOffset + offset;

            postInvalidate();
        }

        @Override
        public void onPageSelected(int position) {
            // Snaps to the selected dot and remembers the index, which later size or count changes
            // use to reposition the dot.
            selectedPage = position;

            float dotOffset = dotSpacing * selectedPage;
            indicatorPosition = startOffset + dotOffset;

            postInvalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
