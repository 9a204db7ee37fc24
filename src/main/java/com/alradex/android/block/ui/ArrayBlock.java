/*
 * A LinearLayout that acts as a UI block container. It keeps a list of sub-blocks built by
 * UiBlockHelper and exposes them by index, but it turns down the roles of a clickable, action-mode
 * or list block. The constructor reads the base attributes and the block id and installs a
 * hierarchy listener, and each child add or remove then rebuilds the sub-block list.
 * onFinishInflate also rebuilds it once inflation is done. In the layout editor both constructor
 * steps are skipped. Context menus are the one optional feature, and they are handed to a
 * registered ContextMenuHandler.
 */
package com.alradex.android.block.ui;

import android.content.Context;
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
import android.widget.LinearLayout;

import com.alradex.android.AlradexLog;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.view.EntireHierarchyTreeChangeListener;

import java.util.ArrayList;
import java.util.List;

public class ArrayBlock extends LinearLayout implements ViewGroup.OnHierarchyChangeListener,
        UiBlock, UiBlockGroup {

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
    UiBlockAttributes attributes;
    /**
     * Null until setBlockManager is called. Context menu registration checks it before reaching
     * the activity.
     */
    BlockManager blockManager;
    /**
     * Assigned from the XML attributes by UiBlockHelper.setBaseAttributes in the constructor. Edit
     * mode skips that call, so there it stays null.
     */
    String blockId;
    /**
     * Empty until onFinishInflate. After that it is rebuilt on every child add or remove reported
     * to the hierarchy listener.
     */
    private List<UiBlock> subBlocks = new ArrayList<UiBlock>();
    /**
     * Receives context menu callbacks while it is registered. When it is null, menu events are
     * ignored.
     */
    private ContextMenuHandler contextMenuHandler;

    public ArrayBlock(Context context) {
        this(context, null);
    }

    public ArrayBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrayBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor, neither the base attributes nor the hierarchy listener are set up.
        if (!isInEditMode()) {
            arrangeBlock(context, attrs, defStyle);
            attachHierarchyListener();
        }
    }

    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyle) {
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyle);
    }

    private void attachHierarchyListener() {
        // The wrapper is given this block as the listener, so onChildViewAdded and
        // onChildViewRemoved below refresh subBlocks.
        setOnHierarchyChangeListener(EntireHierarchyTreeChangeListener.wrap(this));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Screen elements are refreshed each time the view is attached, after the superclass has
        // finished its own attach.
        UiBlockHelper.updateScreenElements(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Rebuilds the list from the fully inflated children. The result does not depend on the
        // per-child rebuilds the listener made while inflation was adding children.
        subBlocks = UiBlockHelper.getSubBlockList(this);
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
        // setBackground exists from API 16 onward. Older releases fall back to
        // setBackgroundDrawable, which does the same job.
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

    /**
     * This container takes no part in dependencies, clicks, action modes or lists. The UiBlock and
     * UiBlockGroup methods for those roles do nothing or return fixed values.
     */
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
    public void setOnUiBlockClickListener(OnUiBlockClickListener clickListener) {
        // not allowed to add listener
    }

    @Override
    public boolean handleOnClickUiBlock() {
        // not allowed to handle it
        return false;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback actionModeCallback) {
        // not allowed to use action mode
    }

    @Override
    public void unregisterContextActionMode() {
        // not allowed to use action mode
    }

    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler handler) {
        // The handler is stored first, so it is in place even when no activity can be reached yet.
        // The view is then registered with the activity, which routes its context menu events
        // here.
        contextMenuHandler = handler;
        // With no manager or no activity, only the handler is stored and the view is not
        // registered with any activity.
        if (blockManager != null && blockManager.getActivity() != null) {
            blockManager.getActivity().registerForContextMenu(this);
        }
    }

    @Override
    public void unregisterForContextMenu() {
        // The handler is cleared before unregistering, so any menu event that still arrives is
        // ignored.
        contextMenuHandler = null;
        if (blockManager != null && blockManager.getActivity() != null) {
            blockManager.getActivity().unregisterForContextMenu(this);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        // Events are dropped when no handler is registered.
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
        // do nothing
    }

    @Override
    public boolean hasSubBlock() {
        // Before onFinishInflate or any child change, subBlocks is empty.
        return !subBlocks.isEmpty();
    }

    @Override
    public int getSubBlockCount() {
        return subBlocks.size();
    }

    @Override
    public UiBlock getSubBlockAt(int position) {
        // A position out of range, including a negative one, is logged and gives null instead of
        // throwing.
        UiBlock result = null;
        try {
            result = subBlocks.get(position);
        }
        catch (IndexOutOfBoundsException e) {
            AlradexLog.e(e, "cannot find sub block at index ", position);
        }
        return result;
    }

    @Override
    public void addBlock(UiBlock uiBlock) {
        // do not allow to add block
    }

    @Override
    public int getListItemViewResourceId() {
        return 0;
    }

    @Override
    public void setListBlockAdapter(BaseListAdapter adapter) {
        // do not allow to set adapter
    }

    @Override
    public boolean isListSupportedBlock() {
        return false;
    }

    @Override
    public int getQueryType() {
        // Always 0, and setQueryType ignores its argument, so the query type cannot change.
        return 0;
    }

    @Override
    public void setQueryType(int queryType) {
        // do not allow to set
    }


    @Override
    public boolean canScrollUp() {
        // Fixed values with no list behind them: false for scrolling and checks, 0 for counts and
        // positions.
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
        // This block has no checked set, so it returns null rather than an empty array.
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
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Any add or remove reported by the listener replaces the whole list, so a block's index
        // from getSubBlockAt can shift after a change.
        subBlocks = UiBlockHelper.getSubBlockList(this);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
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
        // The full class name followed by the block id in parentheses. A null id is printed as
        // null.
        return String.format("%s (%s)", getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        // Debug text built by concatenation. The sub-block count shows the state of the latest
        // rebuild of subBlocks.
        return getClass().getName() + " <"
                + "mBlockId=" + blockId
                + ", mViewId=" + this.getId()
                + ", mXInPercent=" + xInPercent
                + ", mYInPercent=" + yInPercent
                + ", mXInPercent=" + widthInPercent
                + ", mHeightInPercent=" + heightInPercent
                + ", mOrientation=" + this.getOrientation()
                + ", mSubBlockCount=" + this.getSubBlockCount()
                + ">";
    }
}
