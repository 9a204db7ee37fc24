/*
 * Draws a page indicator as a row or column of small circles, where the selected circle grows and
 * the others fade. The outer class creates an ImageDotsView for a position and forwards margin
 * changes and the intro animation to the inherited indicatorView field, casting it to
 * ImageDotsView. When the size or item count changes, updateSize sets the view's own layout params
 * and caches its cross-axis size. refreshLayout then sizes a centered LinearLayout from that
 * cache, and updateDotViews makes its DotView children match itemCount. animateSelection scales
 * and fades each child: animated once a child is laid out, set directly before that.
 */
package com.alradex.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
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

import com.alradex.android.R;

/**
 * Every method that reaches into the view casts indicatorView, so that field must hold an
 * ImageDotsView when they run.
 */
public class IntroductionImageIndicator extends Indicator {

    public IntroductionImageIndicator(Context context) {
        super(context);
    }

    @Override
    protected ViewGroup getViewToAttach() {
        return super.getViewToAttach();
    }

    @Override
    public IndicatorView getIndicatorView(int position) {
        // A new view is built on each call; POSITION_TOP and POSITION_BOTTOM give a row, other
        // positions a column.
        return new ImageDotsView(getContext(), position);
    }

    /**
     * Steps the highlight across every dot once; the view schedules nothing unless it has already
     * been laid out.
     */
    public void showCeremony() {
        ((ImageDotsView)indicatorView).startIntroAnimation();
    }

    /**
     * Values below zero are ignored by setEdgeMargin.
     */
    @Override
    public void setMarginFromEdge(int margin) {
        ((ImageDotsView)indicatorView).setEdgeMargin(margin);
    }

    @Override
    public int getMarginFromEdge() {
        // The margin is stored as a float and truncated here.
        return (int) ((ImageDotsView)indicatorView).marginFromEdge;
    }

    /**
     * FrameLayout holding a LinearLayout of dot views. Positions 1 and 3 lay the dots out in a
     * row, and 0 and 2 lay them out in a column.
     */
    private static class ImageDotsView extends FrameLayout implements IndicatorView {

        /**
         * Milliseconds for each dot's scale and fade, also the gap between intro steps.
         */
        private static final long ANIMATION_DURATION = 120;

        private static final float SELECTED_SCALE = 2.0f;
        /**
         * Cross-axis factor for the view and the dot container, 0.3 above SELECTED_SCALE: with an
         * 8px diameter a grown dot is 16px and the band is 8 × 2.3 = 18.4, cast to 18.
         */
        private static final float SLOT_SCALE = SELECTED_SCALE + .3f;

        /**
         * Created by the first refreshLayout call, so it is null until a size or item-count
         * change.
         */
        private LinearLayout dotContainer;

        private int position;

        private int itemCount = 0;
        private float lastItemCount = 0.0f;

        private int selectedPage = -1;

        private float marginFromEdge;

        private float diameter;
        private float radius;

        private float slotSpacing;

        public ImageDotsView(Context context, int position) {
            super(context);

            this.position = position;

            // A radius of 4px gives diameter 8, slot spacing 24 and an edge margin of 24.
            radius = getResources().getDimensionPixelSize(R.dimen.introductionImageIndicatorRadius);
            diameter = radius * 2;

            slotSpacing = diameter * 3;

            // the distance from the edge is equal to a slot width.
            marginFromEdge = diameter *3 ;
        }

        /**
         * Defaults to position 3, which is the bottom.
         */
        public ImageDotsView(Context layoutContext) {
            this(layoutContext, POSITION_BOTTOM);
        }

        /**
         * Stores the value that getMarginFromEdge returns, then re-runs updateSize.
         */
        public void setEdgeMargin(int margin) {
            if(margin > -1) {
                marginFromEdge = margin;
                updateSize();
            }
        }

        /**
         * Shared by onSizeChanged and setItemCount, both of which run updateSize first because the
         * container's cross axis is read from cachedWidth or cachedHeight.
         */
        private void refreshLayout() {
            // create and attach the dotContainer if necessary.
            if (dotContainer == null) {
                dotContainer = new LinearLayout(getContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dotContainer.setLayoutParams(layoutParams);
                addView(dotContainer);
            }

            // update size of the dotContainer.
            FrameLayout.LayoutParams dotContainerLayoutParams = (FrameLayout.LayoutParams) dotContainer.getLayoutParams();
            dotContainerLayoutParams.gravity = Gravity.CENTER;
            if (isHorizontal()) {
                dotContainer.setOrientation(LinearLayout.HORIZONTAL);
                // Example: 5 items with 24px slots give a 120px row, and a cachedHeight of 18
                // gives 18 × 2.3 = 41.4, cast to 41.
                dotContainerLayoutParams.width = (int) (itemCount * slotSpacing);
                dotContainerLayoutParams.height = (int) (cachedHeight * SLOT_SCALE);
            } else {
                dotContainer.setOrientation(LinearLayout.VERTICAL);
                dotContainerLayoutParams.width = (int) (cachedWidth * SLOT_SCALE);
                dotContainerLayoutParams.height = (int) (itemCount * slotSpacing);
            }

            // update dot views
            updateDotViews();

            // show dotContainer if there's more than one item
            dotContainer.setVisibility(itemCount > 1 ? VISIBLE : GONE);
        }

        /**
         * Adds or removes only the difference between itemCount and the child count, so kept
         * DotViews keep their current scale and alpha.
         */
        private void updateDotViews() {
            if (itemCount == 0) {
                dotContainer.removeAllViews();
            }
            // add dotViews if there are insufficient ones
            else if (itemCount > dotContainer.getChildCount()) {
                int difference = itemCount - dotContainer.getChildCount();
                for (int i = 0; i < difference; i++) {
                    dotContainer.addView(createDotView());
                }
            }
            // remove dotViews if there are redundant ones
            else if (itemCount < dotContainer.getChildCount()) {
                // make sure we don't stumble on any errors.
                try{
                    // Removes from the last index down so the indices still to be removed stay
                    // valid; 7 children and 4 items removes 6, 5, then 4.
                    for (int i = dotContainer.getChildCount() - 1; i >= itemCount; i--) {
                        dotContainer.removeViewAt(i);
                    }
                }
                catch(IndexOutOfBoundsException e) {
                    // On failure the container is emptied and the method runs again from an empty
                    // container, which rebuilds the children.
                    dotContainer.removeAllViews();
                    updateDotViews();
                    return;
                }
            }

            // make sure dotViews are laid out correctly.
            for (int i = 0; i < dotContainer.getChildCount(); i++) {
                View dotView = dotContainer.getChildAt(i);
                LinearLayout.LayoutParams dotViewLayoutParams = (LinearLayout.LayoutParams) dotView.getLayoutParams();
                // A main-axis size of 0 lets the weight of 1 set by createDotView split the
                // container evenly: 120px over 5 children gives 24px slots. The cross axis fills
                // the container.
                dotViewLayoutParams.width = isHorizontal() ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
                dotViewLayoutParams.height = isHorizontal() ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
            }

            postInvalidate();
        }

        private View createDotView() {
            int dotDiameter =  (int) diameter + 1;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotDiameter, dotDiameter);
            layoutParams.weight = 1;
            // Half the diameter, so each dot draws at the resource radius before scaling;
            // createDotView's 9×9 params are replaced by updateDotViews, and only the weight
            // lasts.
            View dotView = new DotView(getContext(), diameter / 2);
            dotView.setLayoutParams(layoutParams);

            return dotView;
        }

        /**
         * Posts one animateSelection per dot, with step i at (i + 1) × 120 ms. With 3 items, dots
         * 0, 1 and 2 are selected at 120, 240 and 360 ms, and the method returns (3 + 1) × 120 =
         * 480. If the view is not laid out, nothing is posted and the result is 0.
         */
        private long startIntroAnimation() {
                long duration = 0;

                if (ViewCompat.isLaidOut(this)) {
                    for (int i = 0; i < itemCount; i++) {
                        final int index = i;

                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animateSelection(index);
                            }
                        }, (i + 1) * ANIMATION_DURATION);
                    }

                    duration = (itemCount + 1) * ANIMATION_DURATION;
                }

                return duration;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // This order is required: refreshLayout reads the cross-axis size that updateSize
            // caches in this same pass.
            updateSize();
            refreshLayout();
        }

        @Override
        public void setItemCount(int itemCount) {

            // A repeated count returns here, so the highlight is not reset to dot 0; every real
            // change ends by selecting dot 0.
            if (lastItemCount == itemCount) return;

            lastItemCount = itemCount;
            this.itemCount = itemCount;

            updateSize();
            refreshLayout();

            animateSelection(0);
        }

        // positions 1 (top) and 3 (bottom) lay the dots out in a row
        private boolean isHorizontal() {
            return position == POSITION_TOP
                    || position == POSITION_BOTTOM;
        }

        /**
         * Written by updateSize and read by refreshLayout. On the main axis they hold the measured
         * size, which is 0 before the first measure; on the cross axis they hold the layout param.
         */
        private int cachedWidth;
        private int cachedHeight;

        private void updateSize() {
            float indicatorLength = diameter * SLOT_SCALE;
            // The main axis matches the parent and the cross axis is diameter × 2.3; new
            // MarginLayoutParams are created only when the view has none yet.
            int widthLayoutParam = isHorizontal() ? ViewGroup.LayoutParams.MATCH_PARENT : (int)indicatorLength;
            int heightLayoutParam = isHorizontal() ? (int)indicatorLength : ViewGroup.LayoutParams.MATCH_PARENT;
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = widthLayoutParam;
                layoutParams.height = heightLayoutParam;
            } else {
                setLayoutParams(new MarginLayoutParams(widthLayoutParam, heightLayoutParam));
            }

            cachedWidth = isHorizontal() ? getMeasuredWidth() : widthLayoutParam;
            cachedHeight = !isHorizontal() ? getMeasuredHeight() : heightLayoutParam;
        }

        /**
         * The selected dot goes to scale 2 and full opacity, the others to scale 1 and alpha 0.2.
         * A laid-out dot animates over 120 ms. A dot that is not laid out has any pending
         * animation cancelled and takes the end values at once.
         */
        private void animateSelection(int selectedPageIndex) {
            try {
                for (int i = 0; i < dotContainer.getChildCount(); i++) {
                    final View dotView = dotContainer.getChildAt(i);
                    final float scale = i == selectedPageIndex ? SELECTED_SCALE : 1.0f;
                    final float alpha = i == selectedPageIndex ? 1.0f : 0.2f;
                    if(ViewCompat.isLaidOut(dotView)) {
                        dotView.animate()
                                .scaleX(scale)
                                .scaleY(scale)
                                .alpha(alpha)
                                .setInterpolator(new DecelerateInterpolator(1.8f))
                                .setDuration(ANIMATION_DURATION);
                    }
                    else {
                        dotView.animate().cancel();
                        dotView.setScaleX(scale);
                        dotView.setScaleY(scale);
                        dotView.setAlpha(alpha);
                    }
                }
            }
            catch(NullPointerException e) {
                // the view has not been laid out yet.
                if (dotContainer != null) {
                    // If dotContainer is still null, the call ends with no change; an exception
                    // thrown while the container exists triggers a resync of its children instead.
                    updateDotViews();
                }
            }

        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void attach(ViewGroup viewGroup) {
            // The view is added above the parent's other children, then stretched along its main
            // axis and pinned to its edge.
            viewGroup.addView(this);
            viewGroup.bringChildToFront(this);

            // reposition according to position.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // Read after addView, because the parent may swap the params for its own type when
            // adding the view; parents other than RelativeLayout and FrameLayout get only the size
            // change.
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
            ViewParent viewParent = getParent();
            if (viewParent != null && viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(this);
            }
        }

        @Override
        public void show() {
            // Visibility is restored when the fade starts, so a view made GONE by hide appears
            // again as its alpha rises to 1.
            animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }
            });
        }

        @Override
        public void hide() {
            animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            selectedPage = position;

            animateSelection(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Paints one filled circle in the indicator color taken from resources.
     */
    private static class DotView extends View {
        private final float radius;
        private final Paint paint;

        public DotView(Context context) {
            this(context, 0);
        }

        public DotView(Context context, float radius) {
            super(context);
            this.radius = radius;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setColor(ResourcesCompat.getColor(getResources(), R.color.introductionImageIndicatorColor, null));

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Centered on the measured size with integer halving, so a 24px slot centers at 12;
            // the radius stays fixed whatever the view's size.
            canvas.drawCircle(getMeasuredWidth()/2, getMeasuredHeight()/2, radius, paint);
        }
    }

}
