/*
 * A RecyclerView grid layout manager that turns off predictive item animations and otherwise
 * behaves as the stock GridLayoutManager.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * GridLayoutManager without predictive item animations.
 */
public class NpaGridLayoutManager extends GridLayoutManager {

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
