package com.alradex.android.block.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.alradex.android.AlradexLog;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;

/**
 * Base UI block implementation based on {@link android.view.View}.
 */

public class ViewBlock extends View implements UiBlock {
    /**
     * Base block drawn as a plain View. The percent and pixel geometry is only stored here; in
     * this class only toString reads the percent values.
     */
    BlockManager blockManager;

    // The block identifier.
    String blockId;
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;
    int widthInPixels;
    int heightInPixels;

    private OnUiBlockClickListener clickListener;

    public ViewBlock(Context context) {
        this(context, null);
    }

    public ViewBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This runs from the View constructor, before any subclass field initializers. A subclass
        // override such as ViewCountBlock's must not depend on its own initialized fields, and a
        // field initializer in a subclass would overwrite what its override set.
        arrangeBlock(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so a block that is detached and attached again is updated again.
        UiBlockHelper.updateScreenElements(this);
    }

    /**
     * Load the base block attributes found in the block's layout file.
     */
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyle) {
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyle);
    }

    /**
     * @see UiBlock#onAttachedToActivity()
     */
    @Override
    public void onAttachedToActivity() {
    }

    /**
     * @see UiBlock#getViewId()
     */
    @Override
    public int getViewId() {
        return getId();
    }

    /**
     * @see UiBlock#getView()
     */
    @Override
    public View getView() {
        return this;
    }

    /**
     * @see UiBlock#setBlockManager(BlockManager)
     */
    @Override
    public void setBlockManager(@NonNull BlockManager manager) {
        this.blockManager = manager;
    }

    /**
     * @see UiBlock#getBlockManager()
     */
    @Override
    public BlockManager getBlockManager() {
        return blockManager;
    }

    /**
     * Returns the block identifier.
     *
     * @return The block identifier.
     */
    @NonNull
    @Override
    public String getBlockId() {
        return blockId;
    }

    /**
     * @see UiBlock#getXInPercent()
     */
    @Override
    public float getXInPercent() {
        return xInPercent;
    }

    /**
     * @see UiBlock#setXInPercent(float)
     */
    @Override
    public void setXInPercent(float xInPercent) {
        this.xInPercent = xInPercent;
    }

    /**
     * @see UiBlock#getYInPercent()
     */
    @Override
    public float getYInPercent() {
        return yInPercent;
    }

    /**
     * @see UiBlock#setYInPercent(float)
     */
    @Override
    public void setYInPercent(float yInPercent) {
        this.yInPercent = yInPercent;
    }

    /**
     * @see UiBlock#getWidthInPercent()
     */
    @Override
    public float getWidthInPercent() {
        return widthInPercent;
    }

    /**
     * @see UiBlock#setWidthInPercent(float)
     */
    @Override
    public void setWidthInPercent(float widthInPercent) {
        this.widthInPercent = widthInPercent;
    }

    /**
     * @see UiBlock#getHeightInPercent()
     */
    @Override
    public float getHeightInPercent() {
        return heightInPercent;
    }

    /**
     * @see UiBlock#setHeightInPercent(float)
     */
    @Override
    public void setHeightInPercent(float heightInPercent) {
        this.heightInPercent = heightInPercent;
    }

    /**
     * @see UiBlock#getWidthInPixels()
     */
    @Override
    public int getWidthInPixels() {
        return widthInPixels;
    }

    /**
     * @see UiBlock#setWidthInPixels(int)
     */
    @Override
    public void setWidthInPixels(int widthInPixels) {
        this.widthInPixels = widthInPixels;
    }

    /**
     * @see UiBlock#getHeightInPixels()
     */
    @Override
    public int getHeightInPixels() {
        return heightInPixels;
    }

    /**
     * @see UiBlock#setHeightInPixels(int)
     */
    @Override
    public void setHeightInPixels(int heightInPixels) {
        this.heightInPixels = heightInPixels;
    }

    /**
     * @see UiBlock#getBackgroundDrawable()
     */
    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    /**
     * @see UiBlock#setBackgroundWithDrawable(Drawable)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundWithDrawable(Drawable background) {
        // setBackground exists from API 16. Older releases need the deprecated
        // setBackgroundDrawable, which is why the deprecation warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(background);
        } else {
            setBackgroundDrawable(background);
        }
    }

    /**
     * @see UiBlock#setBackgroundWithColor(int)
     */
    @Override
    public void setBackgroundWithColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * @see UiBlock#setBackgroundWithResource(int)
     */
    @Override
    public void setBackgroundWithResource(int resourceId) {
        setBackgroundResource(resourceId);
    }

    /**
     * @see UiBlock#setDependency(UiBlock)
     */
    @Override
    public void setDependency(UiBlock dependency) {

    }

    /**
     * @see UiBlock#getDependency()
     */
    @Nullable
    @Override
    public UiBlock getDependency() {
        // Dependencies are not kept: setDependency ignores its argument, so this always returns
        // null.
        return null;
    }

    /**
     * @see UiBlock#setOnUiBlockClickListener(OnUiBlockClickListener)
     */
    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * @see UiBlock#handleOnClickUiBlock()
     */
    @Override
    public boolean handleOnClickUiBlock() {
        // Returns false when no listener is set. Otherwise the listener's result decides whether
        // the click counts as handled.
        return clickListener != null && clickListener.onUiBlockClick(this);
    }

    /**
     * @see UiBlock#registerForContextActionMode(ActionMode.Callback)
     */
    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callback) {

    }

    /**
     * @see UiBlock#unregisterContextActionMode()
     */
    @Override
    public void unregisterContextActionMode() {

    }

    /**
     * @see UiBlock#registerForContextMenu(ContextMenuHandler)
     */
    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler handler) {

    }

    /**
     * @see UiBlock#unregisterForContextMenu()
     */
    @Override
    public void unregisterForContextMenu() {

    }

    /**
     * @see UiBlock#onCreateContextMenu(ContextMenu)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu) {

    }

    /**
     * @see UiBlock#onContextItemSelected(MenuItem)
     */
    @Override
    public void onContextItemSelected(MenuItem item) {

    }

    /**
     * @see UiBlock#handleMessage(Message)
     */
    @Override
    public void handleMessage(@NonNull Message message) {
        AlradexBaseActivity activity = message.getActivity();
        // The message must carry a non-null activity. A message that arrives while that activity
        // is finishing is dropped. Otherwise the work is posted to the UI thread, so this method
        // may be called from any thread.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new UiMessageHandler(message));
        }
    }

    /**
     * Clean up of data and resources used by this block.
     */
    @Override
    public void cleanUp() {

    }

    /**
     * Helper method that prints the block's information for debugging purposes.
     */
    @Override
    public void printInfo() {
        // Logs nothing unless AlradexLog.DEBUG is set, so toString is not built in other builds.
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    /**
     * Get simple information about this block. This information includes block
     * class name and identifier.
     *
     * @return Simple information about this block.
     */
    @Override
    public String getSimpleInfo() {
        // For example, a block with id "header" gives "com.alradex.android.block.ui.ViewBlock
        // (header)". Subclasses report their own class name.
        return String.format("%s (%s)", getClass().getName(), getBlockId());
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // The pixel sizes are left out; only the id, view id and percent geometry are printed.
        return getClass().getName() + " <" +
                "mBlockId=" + blockId + ", " +
                "mViewId=" + getId() + ", " +
                "mXInPercent=" + xInPercent + ", " +
                "mYInPercent=" + yInPercent + ", " +
                "mWidthInPercent=" + widthInPercent + ", " +
                "mHeightInPercent=" + heightInPercent + ">";
    }

    /**
     * Posted through runOnUiThread, so MessageHandler is a Runnable, and handleMessage below runs
     * on the main thread.
     */
    private class UiMessageHandler extends MessageHandler {
        private UiMessageHandler(Message message) {
            super(message);
        }

        @Override
        protected boolean handleMessage(Message message) {
            mMessage.getType();
            return false;
        }

    }

}
