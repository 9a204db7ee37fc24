/*
 * A floating action button that acts as a UiBlock: it reads its block id from layout attributes
 * when built and keeps layout geometry values for callers. Context-menu calls go to a
 * ContextMenuHandler that is registered with the block manager's activity. Incoming messages are
 * handed to FabMessageHandler on the UI thread, which handles no type yet, and several UiBlock
 * methods do nothing.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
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

public class FloatingActionButtonBlock extends FloatingActionButton implements UiBlock {
    /**
     * Only ever cleared, in unregisterContextActionMode; nothing in this class assigns an action
     * mode.
     */
    private ActionMode actionMode;
    private ContextMenuHandler contextMenuHandler;

    /**
     * Geometry fields kept for UiBlock callers; only toString reads them here.
     */
    BlockManager blockManager;
    String blockId;
    int widthInPixels;
    float widthInPercent;
    float xInPercent;
    int heightInPixels;
    float heightInPercent;

    float yInPercent;
    private ActionModeWrapper actionModeWrapper;

    public FloatingActionButtonBlock(Context context) {
        this(context, null);
    }

    public FloatingActionButtonBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike the shorter constructors, this one passes the caller's defStyleAttr through to
     * arrangeBlock.
     */
    public FloatingActionButtonBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arrangeBlock(context, attrs, defStyleAttr);
    }

    /**
     * After the superclass attach, UiBlockHelper refreshes the screen elements for this block.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiBlockHelper.updateScreenElements(this);
    }

    /**
     * Overridable hook; the base version only reads the block id from the attributes.
     */
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);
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
    public void setXInPercent(float percent) {
        xInPercent = percent;
    }

    @Override
    public float getYInPercent() {
        return yInPercent;
    }

    @Override
    public void setYInPercent(float percent) {
        yInPercent = percent;
    }

    @Override
    public float getWidthInPercent() {
        return widthInPercent;
    }

    @Override
    public void setWidthInPercent(float percent) {
        widthInPercent = percent;
    }

    @Override
    public float getHeightInPercent() {
        return heightInPercent;
    }

    @Override
    public void setHeightInPercent(float percent) {
        heightInPercent = percent;
    }

    @Override
    public int getWidthInPixels() {
        return widthInPixels;
    }

    @Override
    public void setWidthInPixels(int width) {
        widthInPixels = width;
    }

    @Override
    public int getHeightInPixels() {
        return heightInPixels;
    }

    @Override
    public void setHeightInPixels(int height) {
        heightInPixels = height;
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    /**
     * setBackground exists from API 16; older versions use the deprecated setBackgroundDrawable.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundWithDrawable(Drawable background) {
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(background);
        } else {
            setBackgroundDrawable(background);
        }
    }

    @Override
    public void setBackgroundWithColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundWithResource(int resId) {
        setBackgroundResource(resId);
    }

    /**
     * Dependencies, click listeners and registering an action mode have no behavior here; getters
     * report null or false.
     */
    @Override
    public void setDependency(UiBlock dependency) {

    }

    @Nullable
    @Override
    public UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener listener) {

    }

    @Override
    public boolean handleOnClickUiBlock() {
        return false;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {

    }

    /**
     * Clears the stored mode reference without finishing any mode.
     */
    @Override
    public void unregisterContextActionMode() {
        actionMode = null;
    }

    /**
     * The handler is always stored, but the view is registered with the activity only when a block
     * manager with an activity is present, so this must follow setBlockManager.
     */
    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler contextMenuHandler) {
        this.contextMenuHandler = contextMenuHandler;
        if (blockManager != null && blockManager.getActivity() != null) {
            blockManager.getActivity().registerForContextMenu(this);
        }
    }

    @Override
    public void unregisterForContextMenu() {
        contextMenuHandler = null;
        if (blockManager != null && blockManager.getActivity() != null) {
            blockManager.getActivity().unregisterForContextMenu(this);
        }
    }

    /**
     * Calls reach the handler only while one is registered; after unregisterForContextMenu they
     * are ignored.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        if (contextMenuHandler != null) {
            contextMenuHandler.createContextMenu(menu);
        }
    }

    @Override
    public void onContextItemSelected(MenuItem item) {
        if (contextMenuHandler != null) {
            contextMenuHandler.contextItemSelected(item);
        }
    }

    /**
     * Messages for a finishing activity are dropped; otherwise FabMessageHandler runs on the UI
     * thread. The message's activity is assumed non-null.
     */
    @Override
    public void handleMessage(@NonNull Message message) {
        AlradexBaseActivity activity = message.getActivity();

        if (!activity.isFinishing()) {
            activity.runOnUiThread(new FabMessageHandler(message));
        }
    }

    /**
     * Holds no handler or other resource, so there is nothing to release.
     */
    @Override
    public void cleanUp() {
    }

    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    /**
     * Produces, for example, "com.alradex.android.block.ui.FloatingActionButtonBlock (add)" for a
     * block id of "add".
     */
    @Override
    public String getSimpleInfo() {
        return String.format("%s (%s)", this.getClass().getName(), getBlockId());
    }

    /**
     * Lists the block id, view id and percent geometry; the pixel sizes are not included.
     */
    @Override
    public String toString() {
        return this.getClass().getName() + " <" +
                "mBlockId=" + blockId +
                ", mViewId=" + getId() +
                ", mXInPercent=" + xInPercent +
                ", mYInPercent=" + yInPercent +
                ", mWidthInPercent=" + widthInPercent +
                ", mHeightInPercent=" + heightInPercent + ">";
    }

    /**
     * No message type has a case yet, so handleMessage always returns false.
     */
    private class FabMessageHandler extends MessageHandler {
        private FabMessageHandler(Message message) {
            super(message);
        }

        @Override
        protected boolean handleMessage(Message message) {
            boolean handled = false;
            switch (message.getType()) {
                default:
                    break;
            }
            return handled;
        }
    }
}
