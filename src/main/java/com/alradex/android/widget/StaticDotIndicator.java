/*
 * Draws a row or column of dot slots for a paged view, fills one dot to mark the selected page,
 * and attaches itself at one edge of a parent layout. StaticDotIndicator only creates a
 * DotIndicatorView and forwards edge-margin calls to it through the inherited indicatorView field.
 * All dot geometry comes from one dimension resource: radius r, diameter 2r, 4r between dot
 * centres and a default edge margin of 6r. setItemCount and onSizeChanged go through updateLayout
 * and computeStartOffset to set firstDotPos and selectedDotPos, which onDraw reads. The selected
 * dot jumps in onPageSelected and does not follow scroll offsets.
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

public class StaticDotIndicator extends Indicator {

    public StaticDotIndicator(Context context) {
        super(context);
    }

    @Override
    public IndicatorView getIndicatorView(int position) {
        // Each call creates a new dot view, oriented by the given edge position.
        return new DotIndicatorView(getContext(), position);
    }


    /**
     * Depends on indicatorView holding a DotIndicatorView, the type getIndicatorView returns.
     * setEdgeMargin ignores negative margins.
     */
    @Override
    public void setMarginFromEdge(int edgeMargin) {
        ((DotIndicatorView)indicatorView).setEdgeMargin(edgeMargin);
    }


    @Override
    public int getMarginFromEdge() {
        // Truncates the float margin to whole pixels.
        return (int) ((DotIndicatorView)indicatorView).marginFromEdge;
    }


    /**
     * A single view that draws the dots and also handles the indicator lifecycle (attach, detach,
     * show, hide) and the page callbacks.
     */
    private static class DotIndicatorView extends View implements IndicatorView {

        private Paint slotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private float dotRadius;
        private float dotSize;
        private float dotSpacing;

        /**
         * Centre coordinate of the first dot along the main axis: x for a row, y for a column.
         */
        private float firstDotPos;
        private float marginFromEdge;

        /**
         * onDraw draws dots only when there are at least two items.
         */
        private int itemCount = 0;
        /**
         * Centre coordinate of the filled dot along the main axis.
         */
        private float selectedDotPos;
        /**
         * -1 means no page has been selected yet. In that case the filled dot is placed on the
         * first slot.
         */
        private int selectedIndex = -1;
        // 0 = start, 1 = top, 2 = end, 3 = bottom
        private int position;
        /**
         * Last count accepted by setItemCount, kept so that repeated calls with the same count do
         * no work.
         */
        private float lastItemCount;
        /**
         * Cached size of the drawing area. The main-axis length comes from the measured size and
         * the cross axis is one dot diameter.
         */
        private int indicatorHeight;
        private int indicatorWidth;


        public DotIndicatorView(Context context) {
            this(context, POSITION_BOTTOM);
        }


        public DotIndicatorView(Context context, int position) {
            super(context);
            updateLayout();
            this.position = position;
            // Example: a 4px radius gives a size of 8, spacing of 16 and a default margin of 24.
            dotRadius = getResources().getDimensionPixelSize(R.dimen.dotIndicatorRadius);
            dotSize = 2 * dotRadius;
            dotSpacing = 2 * dotSize;
            marginFromEdge = 3 * dotSize;

            slotPaint.setStyle(Paint.Style.FILL);
            slotPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.dotIndicatorSlot, null));
            // Only the empty slots get a shadow. The selected dot is painted flat on top of its
            // slot.
            slotPaint.setShadowLayer(2, 2, 2, Color.parseColor("#aa000000"));

            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.dotIndicator, null));

            lastItemCount = 0;
        }


        private void setEdgeMargin(int edgeMargin) {
            // Values of -1 or below leave the margin unchanged; 0 is accepted.
            if (edgeMargin <= -1) {
                return;
            }
            marginFromEdge = edgeMargin;
            updateLayout();
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn for zero or one item, or when the dots would not fit (see
            // isClipped).
            if (itemCount > 1 && !isClipped()) {
                // Midpoint of the cross axis, using integer division. An 8px-high row gives a
                // centre of 4.
                float center = isHorizontal() ? indicatorHeight / 2 : indicatorWidth / 2;
                float cx;
                float cy;
                // All slots are drawn first and the selected dot last, so the filled dot covers
                // its slot.
                for (int i = 0; i < itemCount; i++) {
                    cx = isHorizontal() ? firstDotPos + (i * dotSpacing) : center;
                    cy = isHorizontal() ? center : firstDotPos + (i * dotSpacing);
                    canvas.drawCircle(cx, cy, dotRadius, slotPaint);
                }

                cx = isHorizontal() ? selectedDotPos : center;
                cy = isHorizontal() ? center : selectedDotPos;
                canvas.drawCircle(cx, cy, dotRadius, dotPaint);
            }
        }


        private boolean isClipped() {
            // The dots count as clipped when the first centre lies less than one diameter from the
            // start edge. Example: width 100, spacing 16, diameter 8. Six items give a start of 50
            // - 40 = 10, so they are drawn. Seven give 50 - 48 = 2, so nothing is drawn.
            return firstDotPos < dotSize;
        }


        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // updateLayout refreshes the cached width and height from the new measured size before
            // the start offset is recomputed.
            updateLayout();
            firstDotPos = computeStartOffset(itemCount, dotSpacing);
            // The selected dot is re-placed on every size change so it stays on its slot.
            selectedDotPos = firstDotPos + (selectedIndex == -1 ? 0 : selectedIndex * dotSpacing);
        }


        @Override
        public void setItemCount(int itemCount) {
            // When the count is unchanged, relayout and redraw are skipped.
            if (lastItemCount != itemCount) {
                lastItemCount = itemCount;
                this.itemCount = itemCount;
                updateLayout();
                firstDotPos = computeStartOffset(this.itemCount, dotSpacing);
                selectedDotPos = firstDotPos + (selectedIndex == -1 ? 0 : selectedIndex * dotSpacing);
                // postInvalidate can be called from any thread, not only the UI thread.
                postInvalidate();
            }
        }


        private float computeStartOffset(int itemCount, float dotSpacing) {
            // Zero or negative counts give 0, which isClipped then treats as clipped.
            if (itemCount <= 0) {
                return 0;
            }
            float dimension = isHorizontal() ? indicatorWidth : indicatorHeight;
            // Centres the run of dots: the first and last centres are spacing × (n − 1) apart,
            // with half of that on each side of the middle. Example: width 200, spacing 16, 3
            // items gives 100 − 16 = 84, so the centres are 84, 100 and 116.
            return dimension / 2 - dotSpacing * (itemCount - 1) / 2;
        }


        // Top and bottom indicators lay their dots out in a row
        private boolean isHorizontal() {
            return position == POSITION_TOP || position == POSITION_BOTTOM;
        }


        private void updateLayout() {
            // A row spans the parent's width and is one diameter tall; a column is the reverse.
            int dotSizePx = (int) dotSize;
            int width = isHorizontal() ? ViewGroup.LayoutParams.MATCH_PARENT : dotSizePx;
            int height = isHorizontal() ? dotSizePx : ViewGroup.LayoutParams.MATCH_PARENT;

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // Existing params are changed in place; otherwise new MarginLayoutParams are created
            // and set.
            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = height;
            } else {
                layoutParams = new ViewGroup.MarginLayoutParams(width, height);
                setLayoutParams(layoutParams);
            }

            // Only the margin on this indicator's own edge is written. The other margins keep
            // whatever values they already had.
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
                    default:
                        break;
                }
            }

            // Before the first measure pass, getMeasured* returns 0, so the main-axis length stays
            // 0 until onSizeChanged.
            indicatorWidth = isHorizontal() ? getMeasuredWidth() : dotSizePx;
            indicatorHeight = isHorizontal() ? dotSizePx : getMeasuredHeight();
        }


        @Override
        public View getView() {
            return this;
        }


        @Override
        public void attach(final ViewGroup parent) {
            // The view starts transparent, and the fade-in is posted at the end of attach.
            setAlpha(0);
            parent.addView(this);
            // Moves the indicator to the front so the dots draw above the parent's other children.
            parent.bringChildToFront(this);
            ViewGroup.LayoutParams params = this.getLayoutParams();

            // Alignment depends on the parent's params type: RelativeLayout params get a
            // parent-edge rule, FrameLayout params get gravity, and any other type only gets the
            // width or height set to MATCH_PARENT.
            if (params != null) {
                switch (position) {
                    case POSITION_TOP:
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        if (params instanceof RelativeLayout.LayoutParams) {
                            final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) params;
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        } else if (params instanceof FrameLayout.LayoutParams) {
                            final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) params;
                            flp.gravity = Gravity.TOP;
                        }
                        break;
                    case POSITION_BOTTOM:
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        if (params instanceof RelativeLayout.LayoutParams) {
                            final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) params;
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        } else if (params instanceof FrameLayout.LayoutParams) {
                            final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) params;
                            flp.gravity = Gravity.BOTTOM;
                        }
                        break;
                    case POSITION_END:
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        if (params instanceof RelativeLayout.LayoutParams) {
                            final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) params;
                            // On API levels above JELLY_BEAN the layout uses the direction-aware
                            // END rule; older levels fall back to RIGHT.
                            rlp.addRule(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN
                                    ? RelativeLayout.ALIGN_PARENT_END
                                    : RelativeLayout.ALIGN_PARENT_RIGHT);
                        } else if (params instanceof FrameLayout.LayoutParams) {
                            final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) params;
                            flp.gravity = Gravity.END;
                        }
                        break;
                    case POSITION_START:
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        if (params instanceof RelativeLayout.LayoutParams) {
                            final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) params;
                            rlp.addRule(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN
                                    ? RelativeLayout.ALIGN_PARENT_START
                                    : RelativeLayout.ALIGN_PARENT_LEFT);
                        } else if (params instanceof FrameLayout.LayoutParams) {
                            final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) params;
                            flp.gravity = Gravity.START;
                        }
                        break;
                    default:
                        break;
                }
            }
            // The fade-in is posted so it starts on a later pass of the UI thread, not inside
            // attach itself.
            post(new Runnable() {
                @Override
                public void run() {
                    animate().alpha(1);
                }
            });
        }


        @Override
        public void detach() {
            ViewParent parent = getParent();
            // instanceof is already false for null, so the view is removed only when its parent is
            // a ViewGroup.
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this);
            }
        }


        @Override
        public void show() {
            // The view is set to VISIBLE only when the fade to full alpha ends.
            animate()
                    .alpha(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            DotIndicatorView.this.setVisibility(View.VISIBLE);
                        }
                    });
        }


        @Override
        public void hide() {
            // After the fade-out the view becomes GONE, so it no longer takes up layout space.
            animate()
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            DotIndicatorView.this.setVisibility(View.GONE);
                        }
                    });
        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            postInvalidate();
        }


        @Override
        public void onPageSelected(int position) {
            // The index is stored so that onSizeChanged and setItemCount can put the dot back on
            // the right slot after the geometry changes.
            selectedIndex = position;
            selectedDotPos = firstDotPos + position * dotSpacing;

            postInvalidate();
        }


        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
