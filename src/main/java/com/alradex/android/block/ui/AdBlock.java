/*
 * Wraps an ad view in a frame block and places an error label over it. The label is shown when the
 * block's new size leaves too little room for the ad and the showError attribute allows it. The ad
 * view is built from the same XML attributes and default style as the block. Loading and listener
 * calls are passed straight through to that view.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.util.AdUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdBlock extends FrameBlock {

    private AdView adView;
    private TextView errorView;
    private boolean showError;

    public AdBlock(Context context) {
        this(context, null);
    }

    public AdBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super.arrangeBlock(context, attrs, defStyleAttr);

        // initialize specific attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdBlock,
                defStyleAttr, 0);
        // Defaults to true, so the error label appears unless the layout turns it off.
        showError = a.getBoolean(R.styleable.AdBlock_block_showError, true);
        a.recycle();

        // Create the adView.
        adView = createAdView(context, attrs, defStyleAttr);
        // The ad view is added before the error view, so the frame draws the error view on top of
        // the ad.
        addView(adView);

        errorView = createErrorView(context);
        addView(errorView);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The label is shown only when space is too small and showError is set. In every other
        // case it is hidden, and that includes every case where showError is false.
        if (!AdUtils.isEnoughSpaceToShowAd(getContext(), adView, w, h) && showError) {
            errorView.setVisibility(VISIBLE);
        }
        else {
            errorView.setVisibility(GONE);
        }
    }

    private AdView createAdView(Context context, AttributeSet attrs, int defStyle) {
        AdView newAdView = new AdView(context, attrs, defStyle);
        newAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return newAdView;
    }

    private TextView createErrorView(Context context) {
        TextView newErrorView = new TextView(context);
        newErrorView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Opaque background and text colours, so the label fully covers the ad beneath it.
        newErrorView.setBackgroundColor(0xFF000000);
        newErrorView.setTextColor(0xFFFFFFFF);
        newErrorView.setTextSize(14);
        newErrorView.setText(R.string.admob_error);
        // A single line, cut with an ellipsis at the end, so a long message cannot grow the block.
        newErrorView.setLines(1);
        newErrorView.setEllipsize(TextUtils.TruncateAt.END);
        newErrorView.setGravity(Gravity.CENTER);
        return newErrorView;
    }

    /**
     * Gets the internal adView field.
     */
    public AdView getAdView() {
        return adView;
    }

    /**
     * Maps the AdView calls.
     */
    public void loadAd(AdRequest request) {
        adView.loadAd(request);
    }

    /**
     * Maps the AdView calls.
     */
    public void setAdListener(AdListener adListener) {
        adView.setAdListener(adListener);
    }
}
