/*
 * Wraps a CompoundButton as a UI block. It keeps a block id, percent and pixel geometry and the
 * owning BlockManager, and reports them through the UiBlock interface. Construction reads the
 * block id from XML attributes through arrangeBlock, and attaching to a window refreshes screen
 * elements. A long press can start a contextual action mode, and context menu events go to a
 * registered ContextMenuHandler. Incoming messages are moved onto the UI thread, where
 * REQUEST_LOAD_DATA loads a data block and CALL requests CALL_PHONE before dialing the button's
 * text.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.PermissionRequester;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.constants.PermissionConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.message.MessageType;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.util.ToastUtils;

public class CompoundButtonBlock extends CompoundButton implements UiBlock {
    /**
     * Read from XML attributes during construction; getBlockId returns it without any null check
     * despite its NonNull annotation.
     */
    String blockId;
    /**
     * Geometry fields are only stored and returned here; whatever lays the block out writes them
     * through the setters.
     */
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;
    int widthInPixels;
    int heightInPixels;
    /**
     * Stays null until setBlockManager is called, and while null both the long-press action mode
     * and context menu registration do nothing.
     */
    BlockManager blockManager;

    /**
     * Created on the first long press that starts an action mode and reused afterwards; only the
     * callback it wraps is replaced on each press.
     */
    private ActionModeWrapper actionModeWrapper;
    /**
     * Non-null while an action mode started here is considered live, which blocks further long
     * presses until unregisterContextActionMode clears it.
     */
    private ActionMode contextActionMode;
    private ContextMenuHandler contextMenuHandler;

    public CompoundButtonBlock(Context context) {
        this(context, null);
    }

    public CompoundButtonBlock(Context context, AttributeSet attrs) {
        // Falls back to the platform button style attribute, so a block declared without a style
        // still gets the standard button look.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CompoundButtonBlock(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Runs inside the constructor, so a subclass override executes before that subclass's own
        // field initializers have run.
        arrangeBlock(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Called after the superclass has attached the view, so the helper sees a view that
        // already belongs to a window.
        UiBlockHelper.updateScreenElements(this);
    }

    protected void arrangeBlock(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs,
                defStyleAttr);

    }

    @Override
    public void onAttachedToActivity() {
        // do nothing.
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
    public void setXInPercent(float x) {
        xInPercent = x;
    }

    @Override
    public float getYInPercent() {
        return yInPercent;
    }

    @Override
    public void setYInPercent(float y) {
        this.yInPercent = y;
    }

    @Override
    public float getWidthInPercent() {
        return widthInPercent;
    }

    @Override
    public void setWidthInPercent(float width) {
        this.widthInPercent = width;
    }

    @Override
    public float getHeightInPercent() {
        return heightInPercent;
    }

    @Override
    public void setHeightInPercent(float height) {
        this.heightInPercent = height;
    }

    @Override
    public int getWidthInPixels() {
        return widthInPixels;
    }

    @Override
    public void setWidthInPixels(int width) {
        this.widthInPixels = width;
    }

    @Override
    public int getHeightInPixels() {
        return heightInPixels;
    }

    @Override
    public void setHeightInPixels(int height) {
        this.heightInPixels = height;
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    @Override
    public void setBackgroundWithDrawable(Drawable drawable) {
        // setBackground exists only from API 16 (Jelly Bean); older devices go through the
        // deprecated setBackgroundDrawable, which does the same job.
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

    @Override
    public void setDependency(UiBlock uiBlock) {
        // checkbox does not support to have dependency.
    }

    @Nullable
    @Override
    public UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(UiBlock.OnUiBlockClickListener l) {
        // do nothing.
    }

    @Override
    public boolean handleOnClickUiBlock() {
        return false;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {
        // Replaces any long-click listener already on this view, and only the newest callBack is
        // used on later presses.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean result = false;
                // Returning false when a mode is already active or no manager is set lets the long
                // press fall through to other handling.
                if (contextActionMode == null && getBlockManager() != null) {
                    if (actionModeWrapper == null) {
                        actionModeWrapper = new ActionModeWrapper(CompoundButtonBlock.this);
                    }
                    actionModeWrapper.setWrapped(callBack);
                    AlradexBaseActivity activity = blockManager.getActivity();
                    // A finishing activity gets no action mode, but the view is still marked
                    // selected and the press is still consumed.
                    if (activity != null && !activity.isFinishing()) {
                        contextActionMode = activity.startActionMode(actionModeWrapper);
                    }
                    setSelected(true);
                    result = true;
                }
                return result;
            }
        });
    }

    @Override
    public void unregisterContextActionMode() {
        // Only forgets the mode so that the next long press can start a new one; it does not
        // finish a mode that is still showing.
        contextActionMode = null;
    }

    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler contextMenuHandler) {
        // The handler is stored even when no activity is reachable yet, but in that case the view
        // is not registered with the activity, so no context menu opens.
        this.contextMenuHandler = contextMenuHandler;
        if (blockManager != null && blockManager.getActivity() != null) {
            blockManager.getActivity().registerForContextMenu(this);
        }
    }

    @Override
    public void unregisterForContextMenu() {
        contextMenuHandler = null;
        // Clears the handler first so that a menu event arriving during unregistration is ignored
        // by the null checks below.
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
        // Work is posted to the UI thread because message handling can touch views; messages for a
        // finishing activity are dropped silently.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new UiMessageHandler(message));
        }
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        // For example, block id "call" gives "com.alradex.android.block.ui.CompoundButtonBlock
        // (call)".
        return String.format("%s (%s)", getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        // Note that mWidth and mHeight print the percent values, not the pixel sizes.
        StringBuilder buffer = new StringBuilder(getClass().getName());
        buffer.append(" <");
        buffer.append("mBlockId=").append(blockId)
                .append(", mViewId=").append(getId())
                .append(", mYInPercent=").append(yInPercent)
                .append(", mXInPercent=").append(xInPercent)
                .append(", mWidth=").append(widthInPercent)
                .append(", mHeight=").append(heightInPercent)
                .append(", mLabel=").append(getText())
                .append(", mTextColor=").append(getTextColors())
                .append(", mTextSize=").append(getTextSize())
        ;
        buffer.append(">");
        return buffer.toString();
    }

    /**
     * Dials the button's text once the CALL_PHONE permission result arrives; a denied permission
     * shows a toast instead of placing the call.
     */
    private final class CallPermissionCallback implements AlradexBaseActivity.PermissionCallback {

        private final AlradexBaseActivity activity;

        public CallPermissionCallback(@NonNull AlradexBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckPermission(AlradexBaseActivity activity, String permission, int requestCode, boolean granted) {
            if (granted) {
                try {
                    Intent i = new Intent(Intent.ACTION_CALL);
                    // The label is used as is, so text "555 0100" becomes the URI "tel:555 0100".
                    i.setData(Uri.parse("tel:" + getText()));
                    getContext().startActivity(i);
                } catch (SecurityException e) {
                    ToastUtils.showToast(getContext(), getContext().getString(R.string.permission_not_allowed_format, "CALL_PHONE"));
                    AlradexLog.e(e, "failed to call. seems we are not allowed to use CALL_PHONE permission.");
                }
            } else {
                ToastUtils.showToast(getContext(), getContext().getString(R.string.permission_not_allowed_format, "CALL_PHONE"));
                AlradexLog.d("failed to call. seems we are not allowed to use CALL_PHONE permission.");
            }
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread and returns whether the message type was acted
     * on; any other type returns false.
     */
    private class UiMessageHandler extends MessageHandler {

        private UiMessageHandler(Message message) {
            super(message);
        }

        @Override
        protected boolean handleMessage(Message message) {
            boolean handled = false;
            switch (message.getType()) {
                // queries the data block whose id is the first argument
                case MessageType.REQUEST_LOAD_DATA: {
                    if (blockManager != null) {
                        Object argument = message.getArgumentAtIndex(0);
                        if (argument != null && argument instanceof String) {
                            // As in the default handler, the data block id is followed by its pipeline id.
                            Object pipelineId = message.getArgumentAtIndex(1);
                            // A missing or non-string second argument looks up the data block with
                            // a null pipeline id.
                            DataBlock dataBlock = blockManager.getDataBlock((String) argument,
                                    pipelineId instanceof String ? (String) pipelineId : null);
                            if (dataBlock != null) {
                                // The query runs only when a matching data block exists; otherwise
                                // the request is dropped without any log.
                                dataBlock.query(NetworkRequest.QUERY_TYPE_LOAD, null);
                            }
                        }
                    }
                    // Reported as handled even when there is no manager, the argument is not a
                    // string, or no data block matched.
                    handled = true;
                    break;
                }

                // calls the phone number shown as this block's text
                case MessageType.CALL: {
                    Context context = getContext();
                    // A CALL with empty text or a non-activity context stays unhandled, so handled
                    // remains false for the caller.
                    if (context != null && context instanceof AlradexBaseActivity && !TextUtils.isEmpty(getText())) {
                        PermissionRequester.request(
                                (AlradexBaseActivity) context,
                                "android.permission.CALL_PHONE",
                                PermissionConstants.RequestCode.PERMISSION_REQUEST_CALL_PHONE,
                                new CallPermissionCallback((AlradexBaseActivity) context));
                        handled = true;
                    }
                    break;
                }
            }
            return handled;
        }
    }
}
