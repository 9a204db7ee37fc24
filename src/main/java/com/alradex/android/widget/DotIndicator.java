/*
 * Shows one dot per pager page, enlarging the dot of the selected page. DotIndicator only builds a
 * DotIndicatorView for the requested edge and casts the base class's indicatorView to it for its
 * extra calls. That view is a thin strip along the edge, the full length of its parent and about
 * 1.9 dot diameters thick, holding a centred LinearLayout whose dots share its length by equal
 * weight. Count changes add or remove dots at the end, selection scales dots through short
 * animations, and each dot draws a blurred shadow circle under a solid one.
 */
package com.alradex.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;

public class DotIndicator extends Indicator {

    /**
     * Draws one dot: a translucent blurred circle one pixel wider than the dot, then the solid dot
     * over it, both centred in the view's measured size.
     */
    private static class ShadowDotView extends View {

        private final Paint dotPaint;
        private final Paint shadowPaint;
        private final float dotRadius;
        private final float shadowRadius;

        public ShadowDotView(Context context) {
            this(context, 0);
        }

        public ShadowDotView(Context context, float radius) {
            super(context);
            this.dotRadius = radius;
            this.shadowRadius = radius + 1f;
            dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setAntiAlias(true);
            dotPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.dotIndicator, null));

            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setAntiAlias(true);
            shadowPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.blackLight, null));
            // Alpha 60 of 255 keeps the shadow faint; the blur spreads it by the dot radius around
            // the circle's edge.
            shadowPaint.setAlpha(60);
            shadowPaint.setMaskFilter(new BlurMaskFilter(dotRadius, BlurMaskFilter.Blur.NORMAL));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Integer division: a 17 px wide view centres at 8, not 8.5.
            float cx = getMeasuredWidth() / 2;
            float cy = getMeasuredHeight() / 2;

            // shadow
            canvas.drawCircle(cx, cy, shadowRadius, shadowPaint);
            // dot indicator
            canvas.drawCircle(cx, cy, dotRadius, dotPaint);
        }
    }

    private static class DotIndicatorView extends FrameLayout implements IndicatorView {
        private static final long animationDelayMs = 120;
        private static final float selectedScale = 1.6F;
        private static final float containerScale = 1.9000001F;

        /**
         * All derived from one dimension: radius 4 px gives dotSize 8, dotSpan 16 and edgeMargin
         * 24.
         */
        private float dotRadius, dotSize, dotSpan, edgeMargin;
        private int itemCount = 0;
        /**
         * A float compared with int counts in setItemCount; starting at 0 means a first count of 0
         * changes nothing.
         */
        private float lastItemCount = 0;
        private int selectedPosition = -1;
        private int position;
        private LinearLayout dotContainer;
        /**
         * Strip size used by layoutContainer: the cross-axis thickness from updateLayoutParams and
         * the long axis from the measured size, which is 0 before the first measure.
         */
        private int indicatorWidth, indicatorHeight;

        public DotIndicatorView(Context context) {
            this(context, POSITION_BOTTOM);
        }

        public DotIndicatorView(Context context, int position) {
            super(context);
            this.position = position;
            dotRadius = getResources().getDimensionPixelSize(R.dimen.dotIndicatorRadius);
            dotSize = dotRadius * 2f;
            dotSpan = dotSize * 2f;
            edgeMargin = dotSize * 3f;
        }

        public void setEdgeMargin(int edgeMargin) {
            // Negative values are ignored; 0 is accepted and removes the margin on the indicator's
            // edge.
            if (edgeMargin > -1) {
                this.edgeMargin = edgeMargin;
                updateLayoutParams();
            }
        }

        /**
         * Builds the dot container on first use and resizes it: along the strip it is itemCount *
         * dotSpan, across it 1.9 times the strip thickness. With 5 dots and span 16 a horizontal
         * container is 80 px wide.
         */
        private void layoutContainer() {

            if (dotContainer == null) {
                dotContainer = new LinearLayout(getContext());
                dotContainer.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                addView(dotContainer);
            }

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dotContainer.getLayoutParams();
            lp.gravity = Gravity.CENTER;

            if (isHorizontal()) {
                dotContainer.setOrientation(LinearLayout.HORIZONTAL);
                lp.width = (int) (itemCount * dotSpan);
                lp.height = (int) (indicatorHeight * containerScale);
            } else {
                dotContainer.setOrientation(LinearLayout.VERTICAL);
                lp.width = (int) (indicatorWidth * containerScale);
                lp.height = (int) (itemCount * dotSpan);
            }

            updateDots();

            // A single page or none shows no dots.
            dotContainer.setVisibility(itemCount > 1 ? VISIBLE : GONE);
        }

        /**
         * Brings the child count to itemCount by appending new dots or removing from the end, so
         * existing dots keep their index.
         */
        private void updateDots() {

            if (itemCount == 0) {
                dotContainer.removeAllViews();
            } else if (itemCount > dotContainer.getChildCount()) {

                final int diff = itemCount - dotContainer.getChildCount();

                for (int i = 0; i < diff; i++) {
                    dotContainer.addView(createDot());
                }
            } else if (itemCount < dotContainer.getChildCount()) {

                try {
                    for (int i = dotContainer.getChildCount() - 1; i >= itemCount; i--) {
                        dotContainer.removeViewAt(i);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // If removal goes out of range, all dots are dropped and the method reruns,
                    // which then appends itemCount fresh dots.
                    dotContainer.removeAllViews();
                    updateDots();
                    return;
                }
            }

            for (int i = 0; i < dotContainer.getChildCount(); i++) {
                View child = dotContainer.getChildAt(i);
                LinearLayout.LayoutParams childLp = (LinearLayout.LayoutParams) child.getLayoutParams();
                // Main-axis size 0 with the weight 1 from createDot lets the container split its
                // length equally, and -1 is MATCH_PARENT across it: 80 px over 5 dots gives 16 px
                // each, one dotSpan.
                childLp.width = isHorizontal() ? 0 : -1;
                childLp.height = isHorizontal() ? -1 : 0;
            }

            postInvalidate();
        }

        private View createDot() {
            // The square size set here lasts only until updateDots replaces the main and cross
            // sizes; the weight is what stays.
            final int width = (int) dotSize + 1;
            final int height = (int) dotSize + 1;

            LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(width, height);
            containerLp.weight = 1f;

            // dotSize / 2 equals dotRadius, so each drawn dot has the dimension's radius.
            ShadowDotView indicator = new ShadowDotView(getContext(), dotSize / 2f);
            indicator.setLayoutParams(containerLp);

            return indicator;
        }

        /**
         * Runs the selection highlight across the dots one by one, dot i at (i + 1) * 120 ms, and
         * returns the delay after which the sweep is over: 5 dots give 720 ms. Before the view is
         * laid out nothing is scheduled and 0 is returned.
         */
        private long animateIn() {

            long delay = 0;

            if (ViewCompat.isLaidOut(this)) {

                for (int i = 0; i < itemCount; i++) {
                    final int dotIndex = i;
                    postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    animateSelection(dotIndex);
                                }
                            }, ((i + 1) * animationDelayMs));
                }

                delay = (itemCount + 1) * animationDelayMs;
            }

            return delay;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
            // Strip length comes from the measured size, so params and container are recomputed
            // once a size is known.
            super.onSizeChanged(w, h, oldWidth, oldHeight);
            updateLayoutParams();
            layoutContainer();
        }

        @Override
        public void setItemCount(int count) {

            // Repeating the current count does nothing; a new count rebuilds the strip and resets
            // the highlight to the first dot.
            if (lastItemCount != count) {
                lastItemCount = count;
                this.itemCount = count;
                updateLayoutParams();
                layoutContainer();
                animateSelection(0);
            }
        }

        private boolean isHorizontal() {
            // Top and bottom strips run horizontally, start and end strips vertically.
            return position == POSITION_TOP || position == POSITION_BOTTOM;
        }

        private void updateLayoutParams() {
            // Strip thickness: dotSize 8 gives 15 px after truncation; the long side matches the
            // parent.
            final float sizeFloat = dotSize * containerScale;

            int width = isHorizontal() ? FrameLayout.LayoutParams.MATCH_PARENT : (int) sizeFloat;
            int height = isHorizontal() ? (int) sizeFloat : FrameLayout.LayoutParams.MATCH_PARENT;

            ViewGroup.LayoutParams lp = getLayoutParams();

            if (lp != null) {
                lp.width = width;
                lp.height = height;
            } else {
                // With no params yet, a MarginLayoutParams is created so the edge margin can be
                // stored before the view has a parent.
                lp = new ViewGroup.MarginLayoutParams(width, height);
                setLayoutParams(lp);
            }

            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;

                // Only the margin on the indicator's own edge is set; the other three are left as
                // they are.
                switch (position) {
                    case POSITION_START:
                        marginLp.leftMargin = (int) edgeMargin;
                        break;
                    case POSITION_END:
                        marginLp.rightMargin = (int) edgeMargin;
                        break;
                    case POSITION_TOP:
                        marginLp.topMargin = (int) edgeMargin;
                        break;
                    case POSITION_BOTTOM:
                        marginLp.bottomMargin = (int) edgeMargin;
                        break;
                }
            }

            indicatorWidth = isHorizontal() ? getMeasuredWidth() : width;
            indicatorHeight = isHorizontal() ? height : getMeasuredHeight();

            AlradexLog.d("width: %s, height: %s", indicatorWidth, indicatorHeight);
        }

        private void animateSelection(int position) {

            try {
                for (int i = 0; i < dotContainer.getChildCount(); i++) {
                    View dot = dotContainer.getChildAt(i);

                    // Scale 1.6 for the selected dot and 1 for the rest, so a new selection also
                    // shrinks the previous dot.
                    float toScale = i == position ? selectedScale : 1;

                    // Laid-out dots animate over 120 ms; dots not yet laid out drop any running
                    // animation and take the scale at once.
                    if (ViewCompat.isLaidOut(dot)) {
                        dot.animate().scaleX(toScale).scaleY(toScale)
                                .setInterpolator(new DecelerateInterpolator(1.8f)).setDuration(animationDelayMs);
                    } else {
                        dot.animate().cancel();
                        dot.setScaleX(toScale);
                        dot.setScaleY(toScale);
                    }
                }
            } catch (NullPointerException e) {
                // Rebuild the dots when a child of dotContainer is missing.
                if (dotContainer != null) {
                    updateDots();
                }
            }
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void attach(ViewGroup pager) {
            // Added as the last child of pager and brought to front so it draws over the pages.
            pager.addView(this);
            pager.bringChildToFront(this);

            // Read after addView so these are the params the parent holds; only RelativeLayout and
            // FrameLayout params get an edge rule or gravity, others just the MATCH_PARENT length.
            ViewGroup.LayoutParams lp = getLayoutParams();

            if (lp != null) {
                switch (position) {
                    case Indicator.POSITION_START:
                        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;

                        // ALIGN_PARENT_START exists only from API 17, so older releases align
                        // left.
                        if (lp instanceof RelativeLayout.LayoutParams) {
                            ((RelativeLayout.LayoutParams) lp).addRule(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_LEFT);
                        } else if (lp instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) lp).gravity = Gravity.START | Gravity.LEFT;
                        }

                        break;
                    case Indicator.POSITION_END:
                        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;

                        if (lp instanceof RelativeLayout.LayoutParams) {
                            ((RelativeLayout.LayoutParams) lp).addRule(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT);
                        } else if (lp instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) lp).gravity = Gravity.END | Gravity.RIGHT;
                        }

                        break;
                    case Indicator.POSITION_TOP:
                        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;

                        if (lp instanceof RelativeLayout.LayoutParams) {
                            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        } else if (lp instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) lp).gravity = Gravity.TOP;
                        }

                        break;
                    case Indicator.POSITION_BOTTOM:
                        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;

                        if (lp instanceof RelativeLayout.LayoutParams) {
                            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        } else if (lp instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) lp).gravity = Gravity.BOTTOM;
                        }

                        break;
                }
            }
        }

        @Override
        public void detach() {
            ViewParent pager = getParent();

            // Does nothing while the view has no ViewGroup parent.
            if (pager != null && pager instanceof ViewGroup) {
                ((ViewGroup) pager).removeView(this);
            }
        }

        @Override
        public void show() {

            // Visibility turns VISIBLE when the fade-in starts, so a view left GONE by hide()
            // reappears.
            animate().alpha(1.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
        }

        @Override
        public void hide() {

            // GONE is set only after the fade-out ends.
            animate().alpha(0.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(GONE);
                }
            });
        }

        /**
         * Dots change only on page selection, not while a page is dragged.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            animateSelection(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }//static class DotIndicatorView

    public DotIndicator(Context context) {
        super(context);
    }

    @Override
    public IndicatorView getIndicatorView(int position) {
        return new DotIndicatorView(getContext(), position);
    }

    /**
     * Needs initialize() first, since indicatorView is assigned there.
     */
    public void showCeremony() {
        ((DotIndicatorView) indicatorView).animateIn();
    }

    @Override
    public void setMarginFromEdge(int marginFromEdge) {
        ((DotIndicatorView) indicatorView).setEdgeMargin(marginFromEdge);
    }

    @Override
    public int getMarginFromEdge() {
        // Truncates the stored float margin to whole pixels.
        return (int) ((DotIndicatorView) indicatorView).edgeMargin;
    }
}//class
