/*
 * A frame block that holds a list block and an empty-state view that is created only when first
 * needed. The empty view is inflated and added on first use and brought to the front on every
 * access. showEmptyView and hideEmptyView fade it in or out, and its message is set through the
 * text view inside it.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alradex.android.R;

public class ListBlockContainer extends FrameBlock {

    private View emptyView;

    public ListBlockContainer(Context context) {
        this(context, null);
    }

    public ListBlockContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListBlockContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEmptyMessage(String message) {
        // A null or empty message leaves the current text unchanged, while any other message
        // creates the empty view if needed. The inflated layout must contain a TextView with id
        // text1.
        if (!TextUtils.isEmpty(message)) {
            TextView textView = getEmptyView().findViewById(android.R.id.text1);
            textView.setText(message);
        }
    }

    private View getEmptyView() {
        if (emptyView == null) {
            emptyView = createEmptyView();

            // Added only once; later calls reuse the same view.
            addView(emptyView);
        }
        // Raised above the other children so it draws over the list.
        emptyView.bringToFront();
        // Before KitKat, bringToFront does not relayout or redraw by itself, so both are requested
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            emptyView.requestLayout();
            emptyView.invalidate();
        }

        return emptyView;
    }

    private View createEmptyView() {
        // Inflated with this as parent only for its layout params; getEmptyView adds it as a
        // child.
        return LayoutInflater.from(getContext()).inflate(R.layout.list_block_empty_view, this, false);
    }

    void showEmptyView() {
        final View emptyView = getEmptyView();
        // The view is made visible when the fade to full opacity starts, so the fade can be seen.
        ViewCompat.animate(emptyView).alpha(1.0f).setListener(new ViewPropertyAnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(View view) {
                emptyView.setVisibility(VISIBLE);
            }

        }).start();
    }

    void hideEmptyView() {
        final View emptyView = getEmptyView();
        ViewCompat.animate(emptyView).alpha(0.0f).setListener(new ViewPropertyAnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(View view) {
                emptyView.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(View view) {
                emptyView.setVisibility(GONE);
            }

        }).start();
    }

    /**
     * Returns the first child block that supports lists, or null if there is none.
     */
    @Nullable
    public UiBlock getListBlock() {
        UiBlock listBlock = null;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // A child that reports list support must also be a UiBlock, or the cast below throws.
            if (child instanceof UiBlockGroup) {
                UiBlockGroup uiBlockGroup = (UiBlockGroup) child;
                if (uiBlockGroup.isListSupportedBlock()) {
                    listBlock = (UiBlock) child;
                    break;
                }
            }
        }
        return listBlock;
    }
}
