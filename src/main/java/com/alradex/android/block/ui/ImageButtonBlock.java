/*
 * Defines an image button that acts as a UI block, with the same id, geometry, background, click
 * and context-menu handling as the image block but without image loading or transitions. When
 * constructed, it reads only the shared block attributes through the helper. Geometry values are
 * stored as other code sets them, and clicks and context-menu callbacks go to handlers set on the
 * button. Messages are passed to an inner handler on the UI thread, which reports every message as
 * not handled.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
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

@SuppressWarnings({"WeakerAccess", "unused"})
public class ImageButtonBlock extends AppCompatImageButton implements UiBlock {

    // Null until setBlockManager is called. Context-menu registration with the activity happens
    // only once this is set.
    BlockManager blockManager;

    String blockId;

    // These are stored exactly as the setters receive them and shown in toString; nothing here
    // computes them.
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;

    int widthInPixels;
    int heightInPixels;

    private ContextMenuHandler contextMenuHandler;
    private OnUiBlockClickListener onUiBlockClickListener;

    private int transitionDuration;
    private int transitionBackgroundColor;

    public ImageButtonBlock(Context context) {
        this(context, null, 0);
    }

    public ImageButtonBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Unlike the image block, no transition attributes are read from XML and there is no
    // initialize hook after arrangeBlock.
    public ImageButtonBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        arrangeBlock(context, attrs, defStyleAttr);
    }
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {

        // The helper applies the shared block attributes to this button and returns the id that
        // getBlockId later reports.
        this.blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Every attach to a window refreshes screen elements through the helper.
        UiBlockHelper.updateScreenElements(this);
    }
    @Override
    public void onAttachedToActivity() {
        // nothing to do here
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
        return this.blockManager;
    }

    @Override
    @NonNull
    public String getBlockId() {
        return this.blockId;
    }

    @Override
    public float getXInPercent() {
        return this.xInPercent;
    }

    @Override
    public void setXInPercent(float xInPercent) {
        this.xInPercent = xInPercent;
    }

    @Override
    public float getYInPercent() {
        return this.yInPercent;
    }

    @Override
    public void setYInPercent(float yInPercent) {
        this.yInPercent = yInPercent;
    }

    @Override
    public float getWidthInPercent() {
        return this.widthInPercent;
    }

    @Override
    public void setWidthInPercent(float widthInPercent) {
        this.widthInPercent = widthInPercent;
    }

    @Override
    public float getHeightInPercent() {
        return this.heightInPercent;
    }

    @Override
    public void setHeightInPercent(float heightInPercent) {
        this.heightInPercent = heightInPercent;
    }

    @Override
    public int getWidthInPixels() {
        return this.widthInPixels;
    }

    @Override
    public void setWidthInPixels(int widthInPixels) {
        this.widthInPixels = widthInPixels;
    }

    @Override
    public int getHeightInPixels() {
        return this.heightInPixels;
    }

    @Override
    public void setHeightInPixels(int heightInPixels) {
        this.heightInPixels = heightInPixels;
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    // API 16 and later use setBackground; older versions use setBackgroundDrawable.
    @Override
    public void setBackgroundWithDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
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

    // No dependency is kept: the argument is ignored and getDependency always returns null.
    @Override
    public void setDependency(UiBlock dependency) {
    }

    @Nullable
    @Override
    public UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener onUiBlockClickListener) {
        this.onUiBlockClickListener = onUiBlockClickListener;
    }

    // True from the listener means the regular click listener should be cancelled. Without a
    // listener the result is false.
    @Override
    public boolean handleOnClickUiBlock() {
        boolean cancelOnClickListener = false;

        if (onUiBlockClickListener != null) {
            cancelOnClickListener = onUiBlockClickListener.onUiBlockClick(this);
        }

        return cancelOnClickListener;
    }

    // Context action mode is not supported here; both of these calls do nothing.
    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {
    }

    @Override
    public void unregisterContextActionMode() {
    }

    // The handler is kept even when no activity is reachable. The view is registered with the
    // activity only when a block manager with an activity exists, so order matters: set the block
    // manager first.
    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler contextMenuHandler) {
        this.contextMenuHandler = contextMenuHandler;
        if (blockManager != null && blockManager.getActivity() != null) {
            blockManager.getActivity().registerForContextMenu(this);
        }
    }

    @Override
    public void unregisterForContextMenu() {
        this.contextMenuHandler = null;
        if (blockManager != null && blockManager.getActivity() != null) {
            blockManager.getActivity().unregisterForContextMenu(this);
        }
    }

    // Both context-menu callbacks do nothing after unregisterForContextMenu clears the handler.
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

    // A finishing activity drops the message; otherwise processing moves to the UI thread through
    // the inner handler.
    @Override
    public void handleMessage(@NonNull Message message) {
        AlradexBaseActivity activity = message.getActivity();
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new ImageButtonMessageHandler(message));
        }
    }
    private class ImageButtonMessageHandler extends MessageHandler {

        private ImageButtonMessageHandler(Message message) {
            super(message);
        }

        /**
         * No message type is acted on by this block, so every message comes back as not handled.
         */
        @Override
        protected boolean handleMessage(Message message) {
            return false;
        }
    }
    @Override
    public void cleanUp() {}

    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(this.toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        // Example: "com.alradex.android.block.ui.ImageButtonBlock (someId)".
        return String.format("%s (%s)", this.getClass().getName(), this.getBlockId());
    }

    // Prints the block id, view id, four geometry values and scale type, in that order. Pixel
    // sizes are not included.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(this.getClass().getName()).append(" <");
        sb.append("mBlockId=").append(blockId).append(", ");
        sb.append("mViewId=").append(getId()).append(", ");
        sb.append("mXInPercent=").append(xInPercent).append(", ");
        sb.append("mYInPercent=").append(yInPercent).append(", ");
        sb.append("mXInPercent=").append(widthInPercent).append(", ");
        sb.append("mHeightInPercent=").append(heightInPercent).append(", ");
        sb.append("mScaleType=").append(getScaleType());
        sb.append(">");

        return sb.toString();
    }
}
