/*
 * Bottom navigation bar for a web block. It inflates six action buttons plus a toggle, forwards
 * each click to a NavigatorCallback and shows a short label toast on long press. Back, forward and
 * reload get two-layer TransitionDrawables built here, which the setters cross-fade to show
 * enabled or reloading state. collapse and expand slide the whole bar down by one button height or
 * back to zero, flip the expanded flag at once and notify the callback when the slide ends.
 * isShown reports that flag rather than view visibility.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alradex.android.R;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

class WebBlockNavigator extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Cross-fade time in ms for the icon TransitionDrawables.
     */
    private static final int TRANSITION_DURATION = 100;
    /**
     * Slide time in ms for animated collapse and expand.
     */
    private static final long COLLAPSE_DURATION = 250L;

    /**
     * Implemented by the owner; every call is skipped while no callback is set.
     */
    interface NavigatorCallback {

        void onBackPressed();
        void onForwardPressed();
        void onReloadPressed();

        void onSharePressed();
        void onOpenPressed();
        void onExitPressed();

        /**
         * Called from the slide's end listener, including zero-duration slides.
         */
        void onNavigatorCollapsed();
        void onNavigatorExpanded();
    }

    private NavigatorCallback callback;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton reloadButton;
    private ImageButton shareButton;
    private ImageButton openButton;
    private ImageButton exitButton;

    public WebBlockNavigator(Context context) {
        // Delegates with no attributes and the default style, ending in the three-argument
        // constructor.
        this(context, null);
    }

    public WebBlockNavigator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebBlockNavigator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attaches the layout to this view, so the findViewById calls below search inside it.
        LayoutInflater.from(context).inflate(R.layout.web_block_navigator_layout, this, true);

        backButton = findViewById(R.id.navigation_back);
        // Replaces the layout's image with a TransitionDrawable; setBackEnabled casts to that
        // type, so it depends on this assignment.
        backButton.setImageDrawable(createBackIcon(context));
        backButton.setOnClickListener(this);
        backButton.setOnLongClickListener(this);

        forwardButton = findViewById(R.id.navigation_forward);
        forwardButton.setImageDrawable(createForwardIcon(context));
        forwardButton.setOnClickListener(this);
        forwardButton.setOnLongClickListener(this);

        reloadButton = findViewById(R.id.navigation_reload);
        reloadButton.setImageDrawable(createReloadIcon(context));
        reloadButton.setOnClickListener(this);
        reloadButton.setOnLongClickListener(this);

        // Share, open and exit keep the image from the layout and have no state cross-fade.
        shareButton = findViewById(R.id.navigation_share);
        shareButton.setOnClickListener(this);
        shareButton.setOnLongClickListener(this);

        openButton = findViewById(R.id.navigation_open);
        openButton.setOnClickListener(this);
        openButton.setOnLongClickListener(this);

        exitButton = findViewById(R.id.navigation_exit);
        exitButton.setOnClickListener(this);
        exitButton.setOnLongClickListener(this);

        // The toggle gets only a click listener, so it has no long-press label.
        findViewById(R.id.navigation_toggle).setOnClickListener(this);
    }

    public void setCallback(NavigatorCallback cb) {
        this.callback = cb;
    }

    public void setBackEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
        TransitionDrawable transitionDrawable = (TransitionDrawable) backButton.getDrawable();
        // Enabling snaps to the grey layer, then fades back to the normal arrow over 100 ms;
        // disabling fades from the normal arrow to grey.
        if (enabled) {
            transitionDrawable.startTransition(0);
            transitionDrawable.reverseTransition(TRANSITION_DURATION);
        } else {
            transitionDrawable.startTransition(TRANSITION_DURATION);
        }
    }

    public void setForwardEnabled(boolean enabled) {
        // Same cross-fade as setBackEnabled, applied to the forward icon.
        forwardButton.setEnabled(enabled);
        TransitionDrawable transitionDrawable = (TransitionDrawable) forwardButton.getDrawable();
        if (enabled) {
            transitionDrawable.startTransition(0);
            transitionDrawable.reverseTransition(TRANSITION_DURATION);
        } else {
            transitionDrawable.startTransition(TRANSITION_DURATION);
        }
    }

    public void setReloadingState(boolean isReloading) {
        TransitionDrawable transitionDrawable = (TransitionDrawable) reloadButton.getDrawable();
        // Reloading fades the refresh icon into the close icon; otherwise the icon snaps to close
        // and fades back to refresh.
        if (isReloading) {
            transitionDrawable.startTransition(TRANSITION_DURATION);
        } else {
            transitionDrawable.startTransition(0);
            transitionDrawable.reverseTransition(TRANSITION_DURATION);
        }
    }

    public void setOpenEnabled(boolean enabled) {
        openButton.setEnabled(enabled);
    }

    public void setExitEnabled(boolean enabled) {
        exitButton.setEnabled(enabled);
    }

    private Drawable createReloadIcon(@NonNull Context context) {
        TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
                ContextCompat.getDrawable(context, R.drawable.ic_refresh_black),
                ContextCompat.getDrawable(context, R.drawable.ic_close_black),
        });
        // Layer 0 shows at rest and layer 1 after startTransition; with cross-fade on, layer 0
        // fades out as layer 1 fades in instead of being drawn beneath it.
        drawable.setCrossFadeEnabled(true);
        return drawable;
    }

    private Drawable createBackIcon(@NonNull Context context) {
        // Layer 1 is the same arrow tinted grey through Utils.applyColorFilter and serves as the
        // disabled look.
        TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
                ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_black),
                Utils.applyColorFilter(context, R.drawable.ic_arrow_back_black, Color.GRAY),
        });
        drawable.setCrossFadeEnabled(true);
        return drawable;
    }

    private Drawable createForwardIcon(@NonNull Context context) {
        TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
                ContextCompat.getDrawable(context, R.drawable.ic_arrow_forward_black),
                Utils.applyColorFilter(context, R.drawable.ic_arrow_forward_black, Color.GRAY),
        });
        drawable.setCrossFadeEnabled(true);
        return drawable;
    }

    /**
     * Set at the start of each slide rather than its end, so toggling mid-slide reverses
     * direction.
     */
    private boolean expanded = true;

    @Override
    public boolean isShown() {
        return expanded;
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void collapse() {
        animateCollapse(true);
    }

    /**
     * With animated false the duration is 0, so the bar jumps down by
     * webBlockNavigatorButtonHeight pixels and the callback still fires from the end listener.
     */
    public void animateCollapse(boolean animated) {
        expanded = false;
        // ViewCompat.animate returns the view's single animator, so this listener replaces any set
        // by an earlier collapse or expand.
        ViewCompat.animate(this)
                .translationY(getContext().getResources().getDimensionPixelSize(R.dimen.webBlockNavigatorButtonHeight))
                .setDuration(animated ? COLLAPSE_DURATION : 0L)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        if (callback != null) {
                            callback.onNavigatorCollapsed();
                        }
                    }
                }).start();
    }

    public void expand() {
        animateExpand(true);
    }

    public void animateExpand(boolean animated) {
        expanded = true;
        // Brings the bar back to translation 0, its laid-out position.
        ViewCompat.animate(this)
                .translationY(0)
                .setDuration(animated ? COLLAPSE_DURATION : 0L)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        if (callback != null) {
                            callback.onNavigatorExpanded();
                        }
                    }
                }).start();
    }

    @Override
    public void onClick(View view) {
        // Each action checks the callback for null, so presses before setCallback do nothing,
        // while the toggle works without one.
        if (view.getId() == R.id.navigation_back) {
            if (callback != null) {
                callback.onBackPressed();
            }
        } else if (view.getId() == R.id.navigation_forward) {
            if (callback != null) {
                callback.onForwardPressed();
            }
        } else if (view.getId() == R.id.navigation_reload) {
            if (callback != null) {
                callback.onReloadPressed();
            }
        } else if (view.getId() == R.id.navigation_share) {
            if (callback != null) {
                callback.onSharePressed();
            }
        } else if (view.getId() == R.id.navigation_open) {
            if (callback != null) {
                callback.onOpenPressed();
            }
        } else if (view.getId() == R.id.navigation_exit) {
            if (callback != null) {
                callback.onExitPressed();
            }
        } else if (view.getId() == R.id.navigation_toggle) {
            toggle();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.navigation_back) {
            // Shows the pressed button's label as a short toast.
            ToastUtils.showToast(getContext(), R.string.web_block_back, Toast.LENGTH_SHORT);
        } else if (view.getId() == R.id.navigation_forward) {
            ToastUtils.showToast(getContext(), R.string.web_block_forward, Toast.LENGTH_SHORT);
        } else if (view.getId() == R.id.navigation_reload) {
            ToastUtils.showToast(getContext(), R.string.web_block_reload, Toast.LENGTH_SHORT);
        } else if (view.getId() == R.id.navigation_share) {
            ToastUtils.showToast(getContext(), R.string.web_block_share, Toast.LENGTH_SHORT);
        } else if (view.getId() == R.id.navigation_open) {
            ToastUtils.showToast(getContext(), R.string.web_block_open, Toast.LENGTH_SHORT);
        } else if (view.getId() == R.id.navigation_exit) {
            ToastUtils.showToast(getContext(), R.string.web_block_exit, Toast.LENGTH_SHORT);
        }

        // Always consumes the long press, so no click follows it.
        return true;
    }
}
