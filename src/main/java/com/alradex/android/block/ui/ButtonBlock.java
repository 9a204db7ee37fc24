/*
 * A button that takes part in the block framework. The constructor reads the base block attributes
 * and the button text from XML, and the block manager set later links the button to its activity
 * and its data blocks. Once registered, a long click starts a contextual action mode through an
 * ActionModeWrapper around the caller's callback. When the mode ends, the wrapper calls
 * unregisterContextActionMode, so only one mode runs at a time. Messages are posted to the UI
 * thread and handled by MessageTask, which either loads a named data block or attaches a phone
 * extra for a call, and clicks go to an optional OnUiBlockClickListener.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.message.MessageType;
import com.alradex.android.net.NetworkRequest;

public class ButtonBlock extends AppCompatButton implements UiBlock {

    /**
     * Position and size values kept for the block layout code. This class only stores them and
     * prints them in toString.
     */
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;
    int widthInPixels;
    int heightInPixels;
    /**
     * Null until setBlockManager is called. Without it, both the long-click handler and
     * REQUEST_LOAD_DATA skip their work.
     */
    BlockManager blockManager;
    String blockId;
    // action mode instance that holds the relation to the context
    private ActionMode actionMode;
    // modified action mode callback for override
    private ActionModeWrapper actionModeWrapper;
    private ContextMenuHandler contextMenuHandler;
    /**
     * Optional. Without it, handleOnClickUiBlock reports every click as unhandled.
     */
    private OnUiBlockClickListener clickListener;

    public ButtonBlock(Context context) {
        this(context, null);
    }

    public ButtonBlock(Context context, AttributeSet attrs) {
        // Passes the theme's buttonStyle as the default style attribute, so the two-argument
        // constructor gives the look of a normal button.
        this(context, attrs, R.attr.buttonStyle);
    }

    public ButtonBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // There is no edit-mode check here, so attributes are also parsed in the layout editor.
        arrangeBlock(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiBlockHelper.updateScreenElements(this);
    }

    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyle) {
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyle);

        // initialize specific attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ButtonBlock, defStyle, 0);
        // If the attribute is missing, getText returns null and setText shows empty text.
        setText(a.getText(R.styleable.ButtonBlock_block_textResId));
        a.recycle();
    }

    @Override
    public void onAttachedToActivity() {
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
    public void setBlockManager(@NonNull BlockManager manager) {
        blockManager = manager;
    }

    @Override
    public BlockManager getBlockManager() {
        return blockManager;
    }

    @Override
    @NonNull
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
    public void setBackgroundWithDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(drawable);
        }
        else {
            setBackgroundDrawable(drawable);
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

    @Override
    public void setDependency(UiBlock dependency) {
        // not used.
    }

    @Override
    @Nullable
    public UiBlock getDependency() {
        return null;
    }

    @Override
    public void registerForContextActionMode(@NonNull final ActionMode.Callback callBack) {
        // the long click activates contextual action bar
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean handled = false;
                // Only one mode runs at a time. While actionMode is set, a long click is ignored
                // and reported as unhandled until unregisterContextActionMode clears it.
                if (actionMode == null) {
                    if (getBlockManager() != null) {
                        // The wrapper is created once and then reused. Only its wrapped callback
                        // is swapped on each long click.
                        if (actionModeWrapper == null) {
                            actionModeWrapper = new ActionModeWrapper(ButtonBlock.this);
                        }
                        actionModeWrapper.setWrapped(callBack);
                        AlradexBaseActivity activity = blockManager.getActivity();
                        if (activity != null) {
                            if (!activity.isFinishing()) {
                                // startActionMode returns null when the callback declines to
                                // create the mode. In that case actionMode stays null and the next
                                // long click tries again.
                                actionMode = activity.startActionMode(actionModeWrapper);
                            }
                        }
                        // The button is marked selected and the click is consumed whenever a block
                        // manager exists, whether or not a mode actually started.
                        setSelected(true);
                        handled = true;
                    }
                }
                return handled;
            }
        });
    }

    @Override
    public void unregisterContextActionMode() {
        // ActionModeWrapper.onDestroyActionMode calls this, which opens the long-click path again.
        actionMode = null;
    }

    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler handler) {
        contextMenuHandler = handler;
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

    @Override
    public void handleMessage(@NonNull Message message) {
        AlradexBaseActivity activity = message.getActivity();
        // Messages that arrive after the activity starts finishing are dropped. All others run on
        // the UI thread, whatever thread handleMessage was called on.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new MessageTask(message));
        }
    }

    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean handleOnClickUiBlock() {
        boolean isHandled = false;
        if (clickListener != null) {
            isHandled = clickListener.onUiBlockClick(this);
        }
        return isHandled;
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(this.toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        return String.format("%s (%s)", getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        return getClass().getName() + " <"
                + "mBlockId=" + blockId
                + ", mViewId=" + this.getId()
                + ", mXInPercent=" + xInPercent
                + ", mYInPercent=" + yInPercent
                + ", mWidth=" + widthInPercent
                + ", mHeight=" + heightInPercent
                + ", mLabel=" + getText()
                + ", mTextColor=" + getTextColors()
                + ", mTextSize=" + getTextSize()
                + ">";
    }

    /**
     * Message handling that runs on the UI thread. It returns true when this task treats the
     * message as handled.
     */
    private class MessageTask extends MessageHandler {

        private MessageTask(Message message) {
            super(message);
        }

        @Override
        protected boolean handleMessage(Message message) {
            boolean isHandled = false;
            int messageType = message.getType();
            switch (messageType) {
                case MessageType.REQUEST_LOAD_DATA:
                    if (blockManager != null) {
                        Object argument = message.getArgumentAtIndex(0);
                        // Argument 0 must be a String data block id; any other value skips the
                        // load.
                        if (argument != null && argument instanceof String) {
                            // As in the default handler, the data block id is followed by its pipeline id.
                            Object pipelineId = message.getArgumentAtIndex(1);
                            // An optional argument 1 is the pipeline id. A value that is not a
                            // String is passed as null.
                            DataBlock dataBlock = blockManager.getDataBlock((String) argument,
                                    pipelineId instanceof String ? (String) pipelineId : null);
                            if (dataBlock != null) {
                                // Starts a load query with no extra parameters. The message counts
                                // as handled even when no manager or block was found.
                                dataBlock.query(NetworkRequest.QUERY_TYPE_LOAD, null);
                            }
                        }
                    }
                    isHandled = true;
                    break;
                case MessageType.CALL:
                    Object argument = message.getArgumentAtIndex(0);
                    // For example, argument 0 "12345" is stored under the extra key phone and
                    // false is returned. A missing argument or one that is not a String returns
                    // true and adds no extra.
                    if (argument != null && argument instanceof String) {
                        Bundle extras = new Bundle();
                        extras.putString("phone", String.valueOf(argument));
                        message.setExtras(extras);
                    }
                    else {
                        isHandled = true;
                    }
                    break;
            }
            // Any other message type leaves the flag false.
            return isHandled;
        }
    }
}
