/*
 * A FloatingActionButton that reads its own fabSize attribute and adjusts its margins on API
 * levels below 21. There, whenever its height changes, it compares the height with the standard
 * FAB size for that fabSize. It then splits the difference between the top and bottom margin.
 */
package com.alradex.android.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.alradex.android.R;

final class FloatingMenuButton extends FloatingActionButton {

    private int fabSize;

    public FloatingMenuButton(Context context) {
        this(context, null);
    }

    public FloatingMenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("PrivateResource")
    public FloatingMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads fabSize from the same styleable and default style the parent uses, falling back to
        // 0 (SIZE_NORMAL), so that getSizeDimension agrees with the superclass's size.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton,
                defStyleAttr, R.style.Widget_Design_FloatingActionButton);

        fabSize = a.getInt(R.styleable.FloatingActionButton_fabSize, 0);

        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (Build.VERSION.SDK_INT < 21) {
            // Example: a height of 66px against a 56px normal size gives a trim of 5, so the top
            // and bottom margins each shrink by 5. A height smaller than the standard size gives a
            // negative trim, which grows the margins.
            int marginTrim = (h - getSizeDimension()) / 2;
            // Cast without a check, so the parent's layout params must be MarginLayoutParams or
            // this throws ClassCastException.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
            params.topMargin -= marginTrim;
            params.bottomMargin -= marginTrim;
            setLayoutParams(params);
        }

    }

    @SuppressLint("PrivateResource")
    private int getSizeDimension() {
        // Any value other than SIZE_MINI maps to the normal size.
        switch (fabSize) {
            case FloatingActionButton.SIZE_MINI:
                return getResources().getDimensionPixelSize(R.dimen.design_fab_size_mini);
            case FloatingActionButton.SIZE_NORMAL:
            default:
                return getResources().getDimensionPixelSize(R.dimen.design_fab_size_normal);
        }
    }

}
