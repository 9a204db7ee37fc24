/*
 * Draws its image as a circle: the current drawable becomes a bitmap, which is wrapped in a
 * clamped BitmapShader and painted as a filled circle, with an optional background fill under it
 * and a stroked border ring on top. Every image setter, and every change to size, padding, border
 * width or overlay, runs refreshBitmap or setupShader. Those recompute the square and circle
 * bounds, the radii and the shader matrix that center-crops the bitmap into the circle, so onDraw
 * only draws circles. setupShader calls made before initialize has run are held back by
 * pendingUpdate and replayed there. Network URLs are loaded with Glide, and anything else shows
 * the placeholder.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.util.ImageUtils;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class CircleImageBlock extends NetworkImageBlock {

    private static final ImageView.ScaleType DEFAULT_SCALE_TYPE = ImageView.ScaleType.CENTER_CROP;
    private static final boolean DEFAULT_BORDER_OVERLAY = false;
    private static final int DEFAULT_BORDER_WIDTH = 0;
    private static final int DEFAULT_BORDER_COLOR = 0xFF000000;
    private static final int DEFAULT_FILL_COLOR = 0;
    /**
     * Side in pixels of the bitmap made from a ColorDrawable, which has no intrinsic size; the
     * shader then scales this small bitmap up so the solid color fills the circle.
     */
    private static final int COLOR_DRAWABLE_SIZE = 2;

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * circleBounds is where the image and fill circles are drawn, while squareBounds is the
     * largest centered square inside the padding and is used for the border ring and the outline;
     * setupShader refills both.
     */
    private final RectF circleBounds = new RectF();
    private final RectF squareBounds = new RectF();

    private int borderColor;
    private int borderWidth;
    private int circleBackgroundColor;
    private boolean borderOverlay;
    /**
     * Radius of the image and fill circles, derived from circleBounds in setupShader.
     */
    private float circleRadius;
    /**
     * Size of the bitmap the shader was last built from, which updateShaderMatrix uses to pick the
     * scale and offset.
     */
    private int bitmapWidth;
    private int bitmapHeight;

    private Bitmap bitmap;
    /**
     * Set by initialize; until then setupShader only records pendingUpdate and returns.
     */
    private boolean initialized;
    private BitmapShader shader;
    /**
     * Radius of the border stroke's center line, kept half a border width inside squareBounds so
     * the whole stroke stays within the square.
     */
    private float borderRadius;
    /**
     * When true no bitmap is kept, and onDraw falls back to the plain ImageView drawing.
     */
    private boolean disableCircularTransformation;
    private ColorFilter colorFilter;
    private boolean pendingUpdate;

    private final Matrix shaderMatrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint fillPaint = new Paint();


    public CircleImageBlock(Context context) {
        this(context, null);
    }

    public CircleImageBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super.arrangeBlock(context, attrs, defStyleAttr);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CircleImageBlock, defStyleAttr, 0);

        borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageBlock_block_borderWidth, DEFAULT_BORDER_WIDTH);
        borderColor = a.getColor(R.styleable.CircleImageBlock_block_borderColor, DEFAULT_BORDER_COLOR);
        borderOverlay = a.getBoolean(R.styleable.CircleImageBlock_block_borderOverlay, DEFAULT_BORDER_OVERLAY);

        // circleBackgroundColor wins over fillColor when both are set; with neither, the field
        // keeps its default int of 0, which onDraw treats as no fill.
        if (a.hasValue(R.styleable.CircleImageBlock_block_circleBackgroundColor))
            circleBackgroundColor = a.getColor(R.styleable.CircleImageBlock_block_circleBackgroundColor, DEFAULT_FILL_COLOR);
        else if (a.hasValue(R.styleable.CircleImageBlock_block_fillColor))
            circleBackgroundColor = a.getColor(R.styleable.CircleImageBlock_block_fillColor, DEFAULT_FILL_COLOR);

        a.recycle();
    }

    /**
     * Only network URLs are loaded, through Glide, with the placeholder shown while loading and
     * the listener told of the result; any other string just shows the placeholder resource.
     */
    @Override
    public void setImageUrl(String url, RequestListener<Drawable> listener) {

        if (URLUtil.isNetworkUrl(url)) {
            Context context = getContext();
            String targetUrl = url;

            if (ImageUtils.isTypeOf(context, targetUrl, "gif")) { // GIF 이미지는 Thumbnail 처리함
                targetUrl = ImageUtils.getThumbnailUrl(context, targetUrl);
            }

            RequestOptions options = new RequestOptions()
                    .placeholder(placeholderResId);

            ImageUtils.getGlideRequestManager(context).load(targetUrl).apply(options).listener(listener).into(this);
            return;
        }

        setImageResource(placeholderResId);
    }

    /**
     * Fixes the scale type and installs the circular outline on Lollipop and later. It then
     * replays one setupShader if any was asked for before this point; every later setupShader runs
     * at once.
     */
    @Override
    protected void initialize() {
        setScaleType(DEFAULT_SCALE_TYPE);
        initialized = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CircleOutlineProvider vop = new CircleOutlineProvider();
            setOutlineProvider(vop);
        }

        if (pendingUpdate) {
            setupShader();
            pendingUpdate = false;
        }
    }

    /**
     * Rebuilds the bitmap from the current drawable, or drops it when the circular transformation
     * is off, and then rebuilds the shader and bounds from it.
     */
    private void refreshBitmap() {

        if (disableCircularTransformation)
            bitmap = null;
        else
            bitmap = drawableToBitmap(getDrawable());

        setupShader();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

        if (cf == colorFilter) {
            return;
        }

        colorFilter = cf;
        imagePaint.setColorFilter(colorFilter);

        invalidate();
    }

    public boolean isBorderOverlay() {
        return borderOverlay;
    }

    public void setBorderOverlay(boolean borderOverlay) {

        if (borderOverlay == this.borderOverlay)
            return;

        this.borderOverlay = borderOverlay;
        setupShader();
    }

    public boolean isDisableCircularTransformation() {
        return disableCircularTransformation;
    }

    public void setDisableCircularTransformation(boolean disableCircularTransformation) {

        if (this.disableCircularTransformation == disableCircularTransformation)
            return;

        this.disableCircularTransformation = disableCircularTransformation;
        // Turning the transformation back on needs a fresh bitmap from the drawable, so the bitmap
        // is rebuilt rather than the view only being redrawn.
        refreshBitmap();
    }

    /**
     * Each image setter rebuilds the bitmap so the circle follows the new drawable.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        refreshBitmap();
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
        refreshBitmap();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        refreshBitmap();
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    private void updateColorFilter() {

        if (imagePaint != null)
            imagePaint.setColorFilter(colorFilter);
    }

    /**
     * A BitmapDrawable hands back its own bitmap, while other drawables are rendered onto a new
     * ARGB_8888 bitmap at their intrinsic size; a null drawable or a failed creation gives null.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable == null)
            return null;

        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable)drawable).getBitmap();

        Bitmap result = null;

        try {
            int width, height;

            if (drawable instanceof ColorDrawable) {
                width = COLOR_DRAWABLE_SIZE;
                height = COLOR_DRAWABLE_SIZE;
            } else {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
            }

            // Bitmap.createBitmap throws when a side is zero or less, as with drawables whose
            // intrinsic size is -1; the catch then leaves result null, so no circle is drawn.
            Bitmap created = Bitmap.createBitmap(width, height, BITMAP_CONFIG);
            Canvas canvas = new Canvas(created);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            result = created;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Order matters here: the bounds and radii must be set before updateShaderMatrix, which scales
     * the bitmap into circleBounds.
     */
    private void setupShader() {

        if (!initialized) {
            pendingUpdate = true;
            return;
        }

        // Skipped only when both sides are zero, as before the first layout; onSizeChanged calls
        // this again once a size is known.
        if (getWidth() == 0 && getHeight() == 0)
            return;

        // Without a bitmap only a redraw is requested, and onDraw then draws nothing.
        if (bitmap == null) {
            invalidate();
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        imagePaint.setAntiAlias(true);
        imagePaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(circleBackgroundColor);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        squareBounds.set(getSquareBounds());
        // The stroke is centered on its path, so subtracting borderWidth keeps it inside the
        // square: a 100 px square with a 10 px border gives a radius of 45, with the stroke
        // covering 40 to 50 px from the center.
        borderRadius = Math.min((squareBounds.height() - borderWidth) / 2.0f, (squareBounds.width() - borderWidth) / 2.0f);

        circleBounds.set(squareBounds);
        // Without overlay, the image circle shrinks to sit inside the ring: the same 100 px square
        // is inset by 10 px on each side to 80 px, giving circleRadius 40, which meets the
        // stroke's inner edge. With overlay, circleRadius stays 50 and the ring covers the image's
        // outer edge.
        if (!borderOverlay && borderWidth > 0)
            circleBounds.inset(borderWidth, borderWidth);

        circleRadius = Math.min(circleBounds.height() / 2.0f, circleBounds.width() / 2.0f);

        updateColorFilter();
        updateShaderMatrix();

        invalidate();
    }

    /**
     * Returns the largest square that fits inside the padding, centered along the longer axis; a
     * 200 x 100 view with no padding gives minSize 100, x 50 and y 0, so the square runs from 50,0
     * to 150,100.
     */
    private RectF getSquareBounds() {

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        int minSize = Math.min(availableWidth, availableHeight);

        float x = (availableWidth - minSize) / 2f + getPaddingLeft();
        float y = (availableHeight - minSize) / 2f + getPaddingTop();

        return new RectF(x, y, x + minSize, y + minSize);
    }

    /**
     * Scales the bitmap uniformly so it covers circleBounds on both axes and centers the excess,
     * as center crop does. A 200 x 100 bitmap in a 50 x 50 circle takes the first branch, since
     * 200*50 > 50*100, so scale is 50/100 = 0.5 and dx is (50 - 100)/2 = -25, cutting 25 px of
     * scaled width from each side.
     */
    private void updateShaderMatrix() {

        float scale;
        float dx = 0.0f;
        float dy = 0.0f;

        shaderMatrix.set(null);

        if (bitmapWidth * circleBounds.height() > circleBounds.width() * bitmapHeight) {
            scale = circleBounds.height() / (float) bitmapHeight;
            dx = (circleBounds.width() - bitmapWidth * scale) * 0.5f;
        }
        else {
            scale = circleBounds.width() / (float) bitmapWidth;
            dy = (circleBounds.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // The offset is made whole by adding 0.5 and casting to int, then moved to the circle's
        // corner, because the shader works in view coordinates.
        shaderMatrix.postTranslate(
                (int) (dx + 0.5f) + circleBounds.left,
                (int) (dy + 0.5f) + circleBounds.top
        );
        shader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {

        AlradexBaseActivity activity = msg.getActivity();
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new MessageTask(msg));
        }

    }

    private class MessageTask extends MessageHandler {
        private MessageTask(Message msg) {
            super(msg);
        }

        @Override
        protected boolean handleMessage(Message msg) {
            return super.handleMessage(msg);
        }
    }

    @Override
    public ImageView.ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    /**
     * Any scale type is replaced by CENTER_CROP, with a debug log when another one was asked for;
     * getScaleType reports the same constant.
     */
    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {

        if (scaleType != DEFAULT_SCALE_TYPE && AlradexLog.DEBUG) {
            AlradexLog.d("%s is not allowed for CircleImageBlock.", scaleType);
        }

        super.setScaleType(DEFAULT_SCALE_TYPE);
    }

    /**
     * Draws the fill, then the image, then the border, so the ring lies on top of the image;
     * nothing is drawn while no bitmap exists.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {

        if (disableCircularTransformation) {
            super.onDraw(canvas);
            return;
        }

        if (bitmap == null) {
            return;
        }

        // A color of 0 means no fill circle.
        if (circleBackgroundColor != 0)
            canvas.drawCircle(circleBounds.centerX(), circleBounds.centerY(), circleRadius, fillPaint);

        canvas.drawCircle(circleBounds.centerX(), circleBounds.centerY(), circleRadius, imagePaint);

        if (borderWidth > 0)
            canvas.drawCircle(squareBounds.centerX(), squareBounds.centerY(), borderRadius, borderPaint);
    }

    /**
     * Ignored, so the view's bounds are never adjusted to the image.
     */
    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) { }

    /**
     * Size and padding changes move the square, so the bounds, radii and shader matrix are all
     * recomputed.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setupShader();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        setupShader();
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        setupShader();
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Only the paint color changes, so a redraw is enough; setBorderWidth below needs setupShader
     * because the radii depend on the width.
     */
    public void setBorderColor(@ColorInt int borderColor) {

        if (borderColor == this.borderColor)
            return;

        this.borderColor = borderColor;
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    public int getCircleBackgroundColor() {
        return circleBackgroundColor;
    }

    public void setCircleBackgroundColor(@ColorInt int circleBackgroundColor) {

        if (circleBackgroundColor == this.circleBackgroundColor)
            return;

        this.circleBackgroundColor = circleBackgroundColor;
        fillPaint.setColor(circleBackgroundColor);
        invalidate();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {

        if (borderWidth == this.borderWidth)
            return;

        this.borderWidth = borderWidth;
        setupShader();
    }

    /**
     * Gives the view a round outline matching squareBounds, so shadows follow the circle instead
     * of the view's rectangle.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class CircleOutlineProvider extends ViewOutlineProvider {

        @Override
        public void getOutline(View view, Outline outline) {
            Rect bounds = new Rect();
            squareBounds.roundOut(bounds);
            // A corner radius of half the side turns the rounded rectangle into a circle.
            outline.setRoundRect(bounds, bounds.width() / 2.0f);
        }
    }

    @Override
    public void cleanUp() { }

    @Override
    public void printInfo() {

        if (AlradexLog.DEBUG)
            AlradexLog.d(toString());
    }

    @Override
    public String getSimpleInfo() {
        return String.format("%s (%s)", getClass().getName(), getBlockId());
    }

    /**
     * Lists the base block's id, position and size percentages for the debug output of printInfo.
     */
    @Override
    public String toString() {

        return getClass().getName() +
                " <mBlockId=" + blockId +
                ", mViewId=" + getId() +
                ", mXInPercent=" + xInPercent +
                ", mYInPercent=" + yInPercent +
                ", mWidthInPercent=" + widthInPercent +
                ", mHeightInPercent=" + heightInPercent +
                ", mScaleType=" + getScaleType() +
                ">";
    }
}
