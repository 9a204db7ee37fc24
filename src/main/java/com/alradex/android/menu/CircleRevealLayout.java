package com.alradex.android.menu;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.alradex.android.R;

/**
 * 창 전체를 덮는 원형 레이어의 레이아웃
 */
class CircleRevealLayout extends FrameLayout {

    private static final long DEFAULT_SHOW_DURATION = 300;
    private static final long DEFAULT_DISMISS_DURATION = 300;

    /**
     * Origin of both the reveal circle and the dismiss scale; fixed for the life of the layout.
     */
    private final float pivotX;
    private final float pivotY;

    /**
     * Diagonal value of the view
     */
    private float maxRadius;

    private MenuListener listener;

    private View circleView;

    /**
     * Becomes true only from the show and dismiss animation callbacks, so it stays false while the
     * show animation runs.
     */
    private boolean shown;
    /**
     * True from the start of a dismiss until its animation ends or is cancelled.
     */
    private boolean dismissing;

    /**
     * Initialize a CircleRevealLayout
     *
     * @param context Context of the application
     * @param pivotX  X-Position to a starting point of the reveal animation
     * @param pivotY  Y-Position to a starting point of the reveal animation
     */
    CircleRevealLayout(@NonNull Context context, float pivotX, float pivotY) {
        super(context, null);

        this.pivotX = pivotX;
        this.pivotY = pivotY;
        maxRadius = 0;
        shown = false;
        dismissing = false;

        /* instantiate child view */
        circleView = new CircleView(getContext());

        /* set styles of this layout */
        // 메뉴 elevation 바로 아래에 위치시킨다.
        ViewCompat.setTranslationZ(this,
                context.getResources().getDimensionPixelSize(R.dimen.floatingMenuElevation) - 1);


        /* add a child to this layout */
        addView(circleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        /* set default behaviors of this layout */
        setClickable(true);

        /* hide this layout */
        setVisibility(GONE);
    }

    /**
     * Fetch touch events from child views;
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;
        if (shown && !dismissing) {
            // MotionEvent reports input details from the touch screen and other input controls.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (listener != null) {
                        listener.onTouchDown();
                    }
                    break;

                default:
                    result = super.onInterceptTouchEvent(ev);
                    break;
            }
        }
        return result;
    }

    /**
     * @return Distance from the center to the farthest corner of the view.
     */
    private float getMaxRadius() {
        // Width and height are 0 before layout, so the value is recomputed until it becomes
        // positive.
        if (maxRadius <= 0) {
            // Full diagonal, for example 1080 x 1920 gives about 2203. This reaches every corner
            // from any pivot inside the view.
            maxRadius = (float) Math.sqrt(
                    Math.pow(getWidth(), 2) + Math.pow(getHeight(), 2));
        }
        return maxRadius;
    }

    // ## methods for child view ##

    /**
     * Draw a solid circle that covers the whole view.
     */
    class CircleView extends View {

        private Paint paint;

        CircleView(Context context) {
            super(context);
        }

        /**
         *  View.onDraw()
         *  단순히 circle 그리는 함수인데, 색상이 얼핏 보이는 radial gradient Filter가 있음.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawCircle(pivotX, pivotY, getMaxRadius(), getPaint());
        }

        /**
         * Instantiate a paint if it is null.
         * @return  a paint that will be used to draw the circle.
         */
        private Paint getPaint() {
            // Built lazily on first draw, so the gradient radius and the blur use the size the
            // view has at that moment.
            if (paint == null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new RadialGradient(
                        /* centerX */
                        pivotX,
                        /* centerY */
                        pivotY,
                        /* radius */
                        getMaxRadius() * 2f,
                        /* colors */
                        ContextCompat.getColor(getContext(), R.color.blackLight),
                        ContextCompat.getColor(getContext(), R.color.blackLight),
                        /* tileMode */
                        Shader.TileMode.MIRROR));
                // The blur radius equals the diagonal, which softens the circle's edge across the
                // whole view.
                paint.setMaskFilter(new BlurMaskFilter(getMaxRadius(), BlurMaskFilter.Blur.NORMAL));
            }
            return paint;
        }
    }

    // ## methods for state events ##

    /**
     * Set a listener to notify when this layout is shown.
     * @param listener listener for show, dismiss and touch-down events
     */
    void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * @return {@code true} if the layout is being dismissed, {@code false}, otherwise.
     */
    boolean isDismissing() {
        return dismissing;
    }

    // ## methods for control states ##

    /**
     * Set states and show this layout with the reveal effect.
     */
    void show() {
        animateShow(0, DEFAULT_SHOW_DURATION);
    }

    /**
     * Animate this layout and notify the event to registered listener by using custom animation.
     * @param delay start delay.
     * @param duration in milliseconds
     */
    void animateShow(long delay, long duration) {
        /* ready for animation */
        dismissing = false;
        shown = false;
        ViewCompat.setScaleX(circleView, 1);
        ViewCompat.setScaleY(circleView, 1);
        ViewCompat.setAlpha(circleView, 0.0f);

        /* show this layout */
        setVisibility(VISIBLE);

        /* animate reveal effect */
        ViewCompat.animate(circleView)
                .alpha(1.0f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setInterpolator(new DecelerateInterpolator(1.8f))
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        shown = true;
                        if (listener != null) {
                            listener.onShow();
                        }
                    }

                    // A cancelled show still ends in the shown state and still notifies onShow.
                    @Override
                    public void onAnimationCancel(View view) {
                        shown = true;
                        if (listener != null) {
                            listener.onShow();
                        }
                    }
                })
                .start();
    }

    /**
     * Dismiss the layout.
     */
    void dismiss() {
        animateDismiss(0, DEFAULT_DISMISS_DURATION);
    }

    /**
     * Animate this layout and notify the event to registered listener by using custom animation.
     * @param delay start delay.
     * @param duration in milliseconds
     */
    void animateDismiss(long delay, long duration) {
        // View.isShown() checks the visibility of this view and its ancestors, not the shown
        // field. A layout that is GONE or INVISIBLE does nothing here.
        if (!isShown()) {
            return;
        }

        /* ready for animation */
        dismissing = true;
        shown = false;
        // Scaling grows from the reveal point instead of from the view's centre.
        ViewCompat.setPivotX(circleView, pivotX);
        ViewCompat.setPivotY(circleView, pivotY);

        ViewCompat.animate(circleView)
                .setStartDelay(delay)
                .setDuration(duration)
                .alpha(0.0f)
                // 버블처럼 이쁘게 터져나간다.
                .scaleX(2f)
                .scaleY(2f)
                .setInterpolator(new DecelerateInterpolator(1.5f))
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        dismissing = false;
                        shown = true;
                        // Ends INVISIBLE, not GONE. End and cancel behave the same way.
                        setVisibility(CircleRevealLayout.INVISIBLE);
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                        dismissing = false;
                        shown = true;
                        setVisibility(CircleRevealLayout.INVISIBLE);
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                })
                .start();
    }

    // ## listener ##

    interface MenuListener {
        void onShow();

        void onDismiss();

        void onTouchDown();
    }
}
