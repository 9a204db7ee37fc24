/*
 * Shows the current page as centered white text like "3 / 5" in a strip as tall as
 * numberIndicatorHeight. setItemCount resets the text to page one and fades the strip in when
 * there are items, or out when there are none. onPageSelected rewrites the text, and show and hide
 * fade it, changing visibility at the start or end of the fade.
 */
package com.alradex.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alradex.android.R;

/**
 * Shows "current / total" text across the bottom. The position is ignored, margin changes have
 * no effect, and the margin always reads 0.
 */
public class NumberIndicator extends Indicator {

    public NumberIndicator(Context context) {
        super(context);
    }

    @Override
    public IndicatorView getIndicatorView(int position) {
        return new PageNumberView(getContext());
    }

    @Override
    public void setMarginFromEdge(int margin) {

    }

    @Override
    public int getMarginFromEdge() {
        return 0;
    }

    /**
     * Its state is the text it shows, plus itemCount kept only to format the total.
     */
    private static class PageNumberView extends AppCompatTextView implements IndicatorView {

        private int itemCount = 0;

        public PageNumberView(Context context) {
            super(context);

            setGravity(Gravity.CENTER);
            setBackgroundResource(R.color.decorGroupBg);
            setTextColor(Color.WHITE);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // These generic params are adapted by attach once the parent has added the view.
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.numberIndicatorHeight)));
        }

        @Override
        public void setItemCount(int count) {
            itemCount = count;
            // Each count change sets the text to "1 / count"; with a count of 0 it reads "1 / 0"
            // while fading out.
            onPageSelected(0);
            // The listener is cleared before cancel so that a pending show or hide listener does
            // not fire on the cancelled fade. The new fade changes alpha only, so a view made GONE
            // by hide stays GONE.
            animate().setListener(null);
            animate().cancel();
            animate().alpha(itemCount > 0 ? 1.0f : 0.0f).start();
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void attach(ViewGroup viewGroup) {
            // Added above the other children, then stretched across and pinned to the bottom when
            // the parent is a RelativeLayout or a FrameLayout.
            viewGroup.addView(this);
            viewGroup.bringChildToFront(this);

            // reposition
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM;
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
            // Becomes visible when the fade-in starts, so a GONE view shows again.
            animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void hide() {
            // Becomes GONE only once alpha reaches 0.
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
            // Position is 0-based, so page index 2 of 5 shows "3 / 5".
            setText(String.format("%s / %s", (position + 1), itemCount));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
