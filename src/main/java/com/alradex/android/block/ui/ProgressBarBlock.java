/*
 * Wraps a content-loading progress bar as a UI block with no sub-blocks. The two-argument
 * constructor reads the base block attributes through UiBlockHelper, which yields the block id,
 * and onAttachedToWindow passes the view to UiBlockHelper.updateScreenElements. Position and size
 * values are plain fields behind accessors, and the dependency, click, menu and message members
 * are no-ops or return fixed values.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.alradex.android.AlradexLog;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;

public class ProgressBarBlock extends ContentLoadingProgressBar implements UiBlock {


    /**
     * Set through setBlockManager and handed back by getBlockManager; nothing in this class calls
     * it.
     */
    BlockManager blockManager;
    String blockId;
    /**
     * The four percent values and two pixel sizes are stored only through the setters below and
     * read by the getters and toString; this class does not apply them to its own layout.
     */
    float yInPercent;
    float xInPercent;
    float widthInPercent;
    float heightInPercent;
    int widthInPixels;
    int heightInPixels;

    public ProgressBarBlock(Context context) {
        // Goes through the two-argument constructor with null attributes, so arrangeBlock still
        // runs and the block id comes from setBaseAttributes with no XML values.
        this(context, null );
    }

    public ProgressBarBlock(Context context, AttributeSet attrs) {
        // ContentLoadingProgressBar has no constructor taking a style attribute, so arrangeBlock
        // below is given 0 as defStyleAttr.
        super(context, attrs);
        arrangeBlock(context, attrs, 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, after the superclass has done its own attach work.
        UiBlockHelper.updateScreenElements(this);
    }

    private void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        // Private, so unlike the layout blocks' arrangeBlock it cannot be overridden; the returned
        // value is the id getBlockId reports.
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);
    }

    /**
     * UiBlock
     */

    @Override
    public void onAttachedToActivity() {

    }

    @Override
    public int getViewId() {
        // Returns the Android view id, which is View.NO_ID unless an id was set in XML or code.
        return this.getId();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setBlockManager(@NonNull BlockManager blockManager) {
        this.blockManager = blockManager;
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
        return xInPercent;
    }

    @Override
    public void setXInPercent(float xInPercent) {
        this.xInPercent = xInPercent;
    }

    @Override
    public float getYInPercent() {
        return yInPercent;
    }

    @Override
    public void setYInPercent(float yInPercent) {
        this.yInPercent = yInPercent;
    }

    @Override
    public float getWidthInPercent() {
        return widthInPercent;
    }

    @Override
    public void setWidthInPercent(float widthInPercent) {
        this.widthInPercent = widthInPercent;
    }

    @Override
    public float getHeightInPercent() {
        return heightInPercent;
    }

    @Override
    public void setHeightInPercent(float heightInPercent) {
        this.heightInPercent = heightInPercent;
    }

    @Override
    public int getWidthInPixels() {
        return widthInPixels;
    }

    @Override
    public void setWidthInPixels(int widthInPixels) {
        this.widthInPixels = widthInPixels;
    }

    @Override
    public int getHeightInPixels() {
        return heightInPixels;
    }

    @Override
    public void setHeightInPixels(int heightInPixels) {
        this.heightInPixels = heightInPixels;
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    @Override
    public void setBackgroundWithDrawable(Drawable backgroundDrawable) {
        // setBackground exists only from API 16 (Jelly Bean); older releases take the deprecated
        // setBackgroundDrawable, which sets the same background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(backgroundDrawable);
        } else {
            setBackgroundDrawable(backgroundDrawable);
        }
    }

    @Override
    public void setBackgroundWithColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundWithResource(int resid) {
        setBackgroundResource(resid);
    }

    /**
     * Discards the argument, so getDependency below returns null whatever was passed here.
     */
    @Override
    public void setDependency(UiBlock uiBlock) {

    }

    @Nullable
    @Override
    public UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener onUiBlockClickListener) {

    }

    /**
     * Always returns false, and no click listener is kept because setOnUiBlockClickListener
     * discards its argument.
     */
    @Override
    public boolean handleOnClickUiBlock() {
        return false;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {

    }

    @Override
    public void unregisterContextActionMode() {

    }

    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler handler) {

    }

    @Override
    public void unregisterForContextMenu() {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {

    }

    @Override
    public void onContextItemSelected(MenuItem item) {

    }

    /**
     * Messages delivered to this block are dropped.
     */
    @Override
    public void handleMessage(@NonNull Message message) {

    }

    @Override
    public void cleanUp() {

    }

    //============================================================================
    @Override
    public void printInfo() {
        // toString is built only when debug logging is on.
        if (AlradexLog.DEBUG) {
            AlradexLog.d(this.toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        // For example, "com.alradex.android.block.ui.ProgressBarBlock (loading)" for a block whose
        // id is "loading".
        return String.format("%s (%s)", this.getClass().getName(), this.getBlockId());
    }

    @Override
    public String toString() {
        // Lists the block id, view id and the four percent values; pixel sizes are left out. For
        // id "loading" and view id 9 the output starts
        // "com.alradex.android.block.ui.ProgressBarBlock <mBlockId=loading, mViewId=9, ".
        return this.getClass().getName() + " <" +
                "mBlockId=" + blockId +
                ", mViewId=" + this.getId() +
                ", mXInPercent=" + xInPercent +
                ", mYInPercent=" + yInPercent +
                ", mXInPercent=" + widthInPercent +
                ", mHeightInPercent=" + heightInPercent +
                ">";
    }

}
