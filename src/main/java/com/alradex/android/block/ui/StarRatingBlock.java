/*
 * A rating-bar widget that takes part in the block framework by implementing UiBlock. Construction
 * reads the shared block attributes through UiBlockHelper, which yields the block id, then reads
 * its own star count, rating and step size. Position and size are plain percent and pixel fields
 * that callers set and read. Attaching to a window calls UiBlockHelper.updateScreenElements. The
 * dependency, click, context-menu and action-mode hooks are empty or return defaults, and messages
 * are queued on the activity's UI thread into a handler that reports them handled.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;

public class StarRatingBlock extends AppCompatRatingBar implements UiBlock {

    /**
     * Assigned from UiBlockHelper.setBaseAttributes during construction and returned by
     * getBlockId.
     */
    String blockId;

    /**
     * Geometry as percentages; these are only stored and returned here, and they appear in
     * toString.
     */
    float mXInPercent;
    float mYInPercent;
    float mWidthInPercent;
    float mHeightInPercent;
    /**
     * Pixel sizes, likewise only stored for callers; toString leaves them out.
     */
    int mWidthInPixels;
    int mHeightInPixels;

    /**
     * Set by setBlockManager; null until that is called.
     */
    BlockManager blockManager;

    public StarRatingBlock(Context context) {
        this(context, null);
    }

    public StarRatingBlock(Context context, AttributeSet attrs) {
        // Falls back to the platform rating bar style attribute, so a bar built with no explicit
        // style still gets standard rating bar theming.
        this(context, attrs, android.R.attr.ratingBarStyle);
    }

    public StarRatingBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // arrangeBlock runs after the superclass is built, so its star, rating and step values
        // replace whatever the base style set.
        arrangeBlock(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiBlockHelper.updateScreenElements(this);
    }

    /**
     * A subclass that overrides this runs inside the constructor, before its own field
     * initializers have run.
     */
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);
        final TypedArray a = context.getTheme().obtainStyledAttributes(
            attrs, R.styleable.StarRatingBlock, defStyleAttr, 0);

        // With no attributes the bar shows five empty stars and moves in steps of 0.1.
        setNumStars(a.getInt(R.styleable.StarRatingBlock_block_numStars, 5));
        setRating(a.getFloat(R.styleable.StarRatingBlock_block_rating, 0));
        setStepSize(a.getFloat(R.styleable.StarRatingBlock_block_stepSize, 0.1f));

        // The TypedArray is released here, so every value must be read before this call.
        a.recycle();
    }

    @Override
    public void onAttachedToActivity() {
    }

    @Override
    public int getViewId() {
        return getId();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setBlockManager(@NonNull BlockManager bundleBlockManager) {
        this.blockManager = bundleBlockManager;
    }

    @Override
    public BlockManager getBlockManager() {
        return blockManager;
    }

    @NonNull
    @Override
    public String getBlockId() {
        return blockId;
    }

    @Override
    public float getXInPercent() {
        return mXInPercent;
    }

    @Override
    public void setXInPercent(float xInPercent) {
        mXInPercent = xInPercent;
    }

    @Override
    public float getYInPercent() {
        return mYInPercent;
    }

    @Override
    public void setYInPercent(float yInPercent) {
        mYInPercent = yInPercent;
    }

    @Override
    public float getWidthInPercent() {
        return mWidthInPercent;
    }

    @Override
    public void setWidthInPercent(float widthInPercent) {
        mWidthInPercent = widthInPercent;
    }

    @Override
    public float getHeightInPercent() {
        return mHeightInPercent;
    }

    @Override
    public void setHeightInPercent(float heightInPercent) {
        mHeightInPercent = heightInPercent;
    }

    @Override
    public int getWidthInPixels() {
        return mWidthInPixels;
    }

    @Override
    public void setWidthInPixels(int widthInPixels) {
        mWidthInPixels = widthInPixels;
    }

    @Override
    public int getHeightInPixels() {
        return mHeightInPixels;
    }

    @Override
    public void setHeightInPixels(int heightInPixels) {
        mHeightInPixels = heightInPixels;
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundWithDrawable(Drawable bg) {
        // setBackground exists from API 16 (JELLY_BEAN) on; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(bg);
        } else {
            setBackgroundDrawable(bg);
        }
    }

    @Override
    public void setBackgroundWithColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundWithResource(int bgResId) {
        setBackgroundResource(bgResId);
    }

    @Override
    public void setDependency(UiBlock uiComponent) {
    }

    /**
     * setDependency keeps nothing, so this is always null.
     */
    @Override
    public
    @Nullable
    UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener onUiBlockClickListener) {
    }

    /**
     * Always false, because setOnUiBlockClickListener stores no listener.
     */
    @Override
    public boolean handleOnClickUiBlock() {
        return false;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback contextActionModeCallback) {
    }

    @Override
    public void unregisterContextActionMode() {
    }

    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler contextMenuHandler) {
    }

    @Override
    public void unregisterForContextMenu() {
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu) {
    }

    @Override
    public void onContextItemSelected(MenuItem item) {
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        final AlradexBaseActivity activity = message.getActivity();
        // A message that arrives while the activity is finishing is dropped without running.
        if (!activity.isFinishing()) {
            // runOnUiThread runs the task at once when called on the UI thread and posts it
            // otherwise.
            activity.runOnUiThread(new MessageTask(message));
        }
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void printInfo() {
        // Logs only when AlradexLog.DEBUG is set.
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        // For example, "com.alradex.android.block.ui.StarRatingBlock (rating1)" for a block id of
        // rating1.
        return String.format("%s (%s)", getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        // The rating is read live from the bar at the time of the call.
        return getClass().getName()
            + " <mBlockId=" + blockId
            + ", mViewId=" + getId()
            + ", mXInPercent=" + mXInPercent
            + ", mYInPercent=" + mYInPercent
            + ", mWidthInPercent=" + mWidthInPercent
            + ", mHeightInPercent=" + mHeightInPercent
            + ", mRating=" + getRating()
            + ">";
    }

    /**
     * Carries a message onto the UI thread; its handleMessage does no work and returns true.
     */
    private class MessageTask extends MessageHandler {

        private MessageTask(Message message) {
            super(message);
        }

        @Override
        protected boolean handleMessage(Message message) {
            return true;
        }

    }

}
