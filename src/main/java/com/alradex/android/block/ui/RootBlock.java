/*
 * A FrameLayout that serves as the top-level container block and keeps an ordered cache of its
 * child UiBlocks. On construction outside the layout editor it takes its block id from
 * UiBlockHelper.setBaseAttributes and registers a hierarchy listener. The cache is rebuilt after
 * inflation and on each child add or remove, and getSubBlockAt reads from it. Percent and pixel
 * geometry are plain fields written by callers through the setters. Incoming messages are posted
 * to the block manager's activity on the UI thread, and most list, choice, click and context-menu
 * operations do nothing or return fixed values.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.view.EntireHierarchyTreeChangeListener;

import java.util.ArrayList;
import java.util.List;

public class RootBlock extends FrameLayout implements ViewGroup.OnHierarchyChangeListener, UiBlock, UiBlockGroup {

    /**
     * Set only through setBlockManager and null until then; handleMessage drops every message
     * while it is null.
     */
    BlockManager blockManager;

    /**
     * Filled by arrangeBlock; stays null when the view is built in the layout editor, because
     * arrangeBlock is skipped there.
     */
    String blockId;

    /**
     * Nothing in this class computes the percent values: callers write them through the setters,
     * and toString prints them.
     */
    float xInPercent;

    float yInPercent;

    float widthInPercent;

    float heightInPercent;

    /**
     * Pixel sizes are stored for callers only, and unlike the percent values they are left out of
     * toString.
     */
    int widthInPixels;

    int heightInPixels;

    /**
     * Starts empty, so hasSubBlock and getSubBlockCount answer false and 0 before inflation
     * finishes; it is replaced wholesale, never edited in place.
     */
    private List<UiBlock> subBlocks = new ArrayList<>();

    public RootBlock(Context context) {
        this(context, null);
    }

    public RootBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here with defStyleAttr 0. In the layout editor, block setup
     * and the hierarchy listener are both skipped.
     */
    public RootBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            arrangeBlock(context, attrs, defStyleAttr);
            initHierarchyListener();
        }
    }

    @SuppressWarnings("SameParameterValue")
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        // The helper is given this view and the XML attributes, and returns the id that getBlockId
        // reports.
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);

        TypedArray groupArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UiBlockGroup, defStyleAttr, 0);
        groupArray.recycle();

        TypedArray rootArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RootBlock, defStyleAttr, 0);
        rootArray.recycle();
    }

    private void initHierarchyListener() {
        // setOnHierarchyChangeListener replaces any listener set before, so this must stay the
        // only place that installs one.
        setOnHierarchyChangeListener(EntireHierarchyTreeChangeListener.wrap(this));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Called after super so the view is already attached when the helper runs; it runs on
        // every attach, not just the first.
        UiBlockHelper.updateScreenElements(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // XML children exist only at this point, so the list is rebuilt here from the view rather
        // than kept as the constructor's empty list.
        subBlocks = UiBlockHelper.getSubBlockList(this);
    }

    @Override
    public void onAttachedToActivity() {
        // Do Nothing
    }

    @Override
    public int getViewId() {
        // This is the Android view id, separate from the string block id.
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
    public void setXInPercent(float x) {
        xInPercent = x;
    }

    @Override
    public float getYInPercent() {
        return yInPercent;
    }

    @Override
    public void setYInPercent(float y) {
        yInPercent = y;
    }

    @Override
    public float getWidthInPercent() {
        return widthInPercent;
    }

    @Override
    public void setWidthInPercent(float width) {
        widthInPercent = width;
    }

    @Override
    public float getHeightInPercent() {
        return heightInPercent;
    }

    @Override
    public void setHeightInPercent(float height) {
        heightInPercent = height;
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

    @Override
    public void setBackgroundWithDrawable(Drawable drawable) {
        // setBackground exists from API 16; older releases use the deprecated
        // setBackgroundDrawable for the same effect.
        if (Build.VERSION.SDK_INT >= 16) {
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
        // Do Nothing
    }

    @Nullable
    @Override
    public UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener l) {
        // Do Nothing
    }

    @Override
    public boolean handleOnClickUiBlock() {
        return false;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {
        // Do Nothing
    }

    @Override
    public void unregisterContextActionMode() {
        // Do Nothing
    }

    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler handler) {
        // Do Nothing
    }

    @Override
    public void unregisterForContextMenu() {
        // Do Nothing
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu) {
        // Do Nothing
    }

    @Override
    public void onContextItemSelected(MenuItem item) {
        // Do Nothing
    }
    
    @Override
    public boolean hasSubBlock() {
        return !subBlocks.isEmpty();
    }

    /**
     * Returns the number of the direct subView (item of {@link com.alradex.android.block.ui.UiBlock}) of this {@link RootBlock}.
     *
     * @return the number of the direct subView (item of {@link com.alradex.android.block.ui.UiBlock}) of this {@link RootBlock}.
     */
    @Override
    public int getSubBlockCount() {
        return subBlocks.size();
    }

    @Override
    public UiBlock getSubBlockAt(int index) {
        // Any index outside 0..size-1, negative ones included, is caught and turned into null. For
        // example, with two sub blocks index 2 returns null and logs the exception message only
        // when AlradexLog.DEBUG is set.
        UiBlock subBlock = null;
        try {
            subBlock = subBlocks.get(index);
        }
        catch (IndexOutOfBoundsException e) {
            if (AlradexLog.DEBUG) {
                AlradexLog.e(e.getMessage());
            }
        }
        return subBlock;
    }

    @Override
    public void addBlock(UiBlock block) {
        // Do nothing.
    }

    @Override
    public int getListItemViewResourceId() {
        return 0;
    }

    @Override
    public void setListBlockAdapter(BaseListAdapter adapter) {
        // Do nothing.
    }

    @Override
    public boolean isListSupportedBlock() {
        return false;
    }

    @Override
    public int getQueryType() {
        return 0;
    }

    @Override
    public void setQueryType(int queryType) {
        // NONE SUPPORTED
    }

    @Override
    public boolean canScrollUp() {
        return false;
    }

    @Override
    public int getCheckedItemCount() {
        return 0;
    }

    @Override
    public int getCheckedItemPosition() {
        return 0;
    }

    @Override
    public SparseBooleanArray getCheckedItemPositions() {
        return null;
    }

    @Override
    public boolean isItemChecked(int position) {
        return false;
    }

    @Override
    public int setAllItemChecked(boolean checked) {
        return 0;
    }

    @Override
    public void clearChoices() {
        // Do nothing
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        // Without a manager there is no activity to post to, so the message is dropped silently.
        if (blockManager == null) {
            return;
        }

        AlradexBaseActivity activity = blockManager.getActivity();
        // Nothing is posted while the activity is finishing. Otherwise runOnUiThread runs the
        // handler at once when already on the UI thread, and queues it when not.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new RootBlockMessageHandler(message));
        }
    }

    @Override public void onChildViewAdded(View parent, View child) {
        // The parent and child arguments are ignored: for adds and removes alike, the whole list
        // is rebuilt from this view.
        subBlocks = UiBlockHelper.getSubBlockList(this);
    }

    @Override public void onChildViewRemoved(View parent, View child) {
        subBlocks = UiBlockHelper.getSubBlockList(this);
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
        // Gives, for example, "com.alradex.android.block.ui.RootBlock (main)" for block id "main".
        return String.format("%s (%s)", this.getClass().getName(), getBlockId());
    }

    public String toString() {
        // With no id set, getId() gives View.NO_ID, so a block "main" prints as
        // "com.alradex.android.block.ui.RootBlock <mBlockId=main, mViewId=-1, mXInPercent=0.0,
        // ...>".
        return getClass().getName() + " <mBlockId=" + blockId
                + ", mViewId=" + getId()
                + ", mXInPercent=" + xInPercent
                + ", mYInPercent=" + yInPercent
                + ", mWidthInPercent=" + widthInPercent
                + ", mHeightInPercent=" + heightInPercent
                + ">";
    }

    /**
     * MessageHandler must be a Runnable, since handleMessage passes it to runOnUiThread. This
     * subclass only hands the message to that constructor and adds no behaviour of its own.
     */
    private class RootBlockMessageHandler extends MessageHandler {
        private RootBlockMessageHandler(@NonNull Message message) {
            super(message);
        }
    }
}
