/*
 * A Toolbar that also acts as a UI block: it keeps the block id and the geometry values set
 * through the block interface, and leaves toolbar drawing and behaviour to the Toolbar base.
 * Construction reads the shared block attributes through UiBlockHelper, and attachment to a window
 * refreshes screen elements through the same helper. Incoming messages are posted to the owning
 * activity's UI thread wrapped in a MessageTask, which reads the message type and returns false.
 * Click, dependency, action-mode and context-menu hooks do nothing here.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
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

/**
 * UI component at the top of an activity.
 * Wraps from {@link Toolbar} class.
 */
public class ToolbarBlock extends Toolbar implements UiBlock {

    /**
     * Package-visible geometry and identity fields; the percent and pixel values change only
     * through the interface setters and are printed by toString.
     */
    String blockId;
    int widthInPixels;
    int heightInPixels;
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;
    BlockManager blockManager;

    public ToolbarBlock(Context context) {
        this(context, null);
    }

    public ToolbarBlock(Context context, AttributeSet attrs) {
        // Passing the toolbarStyle theme attribute makes the theme's toolbar style apply to
        // toolbars inflated from XML.
        this(context, attrs, R.attr.toolbarStyle);
    }

    public ToolbarBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Unlike SwipeRefreshBlock, attributes are read even in the layout editor.
        arrangeBlock(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on each attachment to a window, after the base Toolbar has finished its own attach
        // work.
        UiBlockHelper.updateScreenElements(this);
    }

    /**
     *
     * @param context Context
     * @param attrs Attributes defined from XML layout file
     * @param defStyleAttr A default value for styles
     *
     * @see R.styleable#ToolbarBlock
     */
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        // The block id comes from the shared base attributes applied by UiBlockHelper.
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);
        TypedArray array = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.ToolbarBlock, defStyleAttr, 0);
        array.recycle();
    }

    @Override
    public void onAttachedToActivity() {
        // do nothing
    }

    @Override
    public int getViewId() {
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
    public float getYInPercent() {
        return yInPercent;
    }

    @Override
    public void setYInPercent(float percentage) {
        yInPercent = percentage;
    }

    @Override
    public float getXInPercent() {
        return xInPercent;
    }

    @Override
    public void setXInPercent(float percentage) {
        xInPercent = percentage;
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
    public void setBackgroundWithDrawable(Drawable drawable) {
        // setBackground exists from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(drawable);
        } else {
            //noinspection deprecation
            setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void setBackgroundWithColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundWithResource(int resourceId) {
        setBackgroundResource(resourceId);
    }

    @Override
    public void setDependency(UiBlock uiBlock) {
        // do nothing
    }

    @Nullable
    @Override
    public UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener listener) {
        // do nothing
    }

    @Override
    public boolean handleOnClickUiBlock() {
        return false;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {
        // do nothing
    }

    @Override
    public void unregisterContextActionMode() {
        // do nothing
    }

    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler listener) {
        // do nothing
    }

    @Override
    public void unregisterForContextMenu() {
        // do nothing
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        // do nothing
    }

    @Override
    public void onContextItemSelected(MenuItem item) {
        // do nothing
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        // Messages are dropped when no block manager is set, no activity is returned, or the
        // activity is finishing. Otherwise runOnUiThread runs the task at once on the UI thread,
        // or queues it from any other thread.
        if (blockManager != null) {
            AlradexBaseActivity activity = blockManager.getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new ToolbarBlock.MessageTask(message));
            }
        }
    }

    @Override
    public void cleanUp() {
        // do nothing
    }

    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        // Produces the class name followed by the block id in parentheses, for example
        // "com.alradex.android.block.ui.ToolbarBlock (toolbar)".
        return String.format("%s (%s)", this.getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        return this.getClass().getName() +
                " <mBlockId=" + blockId +
                ", mViewId=" + this.getId() +
                ", mXInPercent=" + xInPercent +
                ", mYInPercent=" + yInPercent +
                ", mWidthInPercent=" + widthInPercent +
                ", mHeightInPercent=" + heightInPercent +
                ">";
    }

    /**
     * Message handler for ToolbarBlock
     */
    private class MessageTask extends MessageHandler {
        /**
         * Carries the message into MessageHandler, which passes it back to handleMessage when the
         * task runs.
         */
        private MessageTask(Message message) {
            super(message);
        }

        @Override
        protected boolean handleMessage(Message message) {
            // The type is read but not acted on, and every message gets false.
            message.getType();
            return false;
        }
    }
}
