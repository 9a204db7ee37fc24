/*
 * Acts as a general FrameLayout block that is both a single UI block and a group of sub-blocks.
 * Construction splits into two protected hooks. arrangeBlock gets the block id from
 * UiBlockHelper.setBaseAttributes, and initialize installs the hierarchy listener that rebuilds
 * the cached sub-block list on each child addition or removal. Both hooks are skipped in
 * layout-editor preview. onFinishInflate refreshes the cache after XML children exist. Attaching
 * to a window passes the block to UiBlockHelper.updateScreenElements. Click, dependency, context
 * menu, list and message calls are ignored or answered with fixed values.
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
import android.widget.FrameLayout;

import com.alradex.android.AlradexLog;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.view.EntireHierarchyTreeChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnHierarchyChangeListener so that initialize can pass this object to
 * EntireHierarchyTreeChangeListener.wrap as the receiver of child change callbacks.
 */
public class FrameBlock extends FrameLayout
        implements
        ViewGroup.OnHierarchyChangeListener,
        UiBlock, UiBlockGroup {

    /**
     * Stays null until setBlockManager stores a manager.
     */
    BlockManager blockManager;
    /**
     * Assigned in arrangeBlock; in edit mode arrangeBlock is skipped, so the id stays null there.
     */
    String blockId;
    /**
     * Geometry fields start at 0 and change only through their public setters; nothing here
     * converts percentages to pixels or back.
     */
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;
    int widthInPixels;
    int heightInPixels;
    /**
     * Package-visible, unlike the root block's private list, so other code in this package can
     * read or replace it. Starts empty, so count and presence checks give 0 and false before any
     * refresh.
     */
    List<UiBlock> subBlocks = new ArrayList<>();

    /**
     * Delegates to the three-argument constructor with null attributes and style 0, so all paths
     * share the edit-mode check below.
     */
    public FrameBlock(Context context) {
        this(context, null);
    }

    public FrameBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In a layout preview, both hooks are skipped: there is no block id and no hierarchy
        // listener, although onFinishInflate still refreshes the cache once.
        if (!isInEditMode()) {
            // arrangeBlock must run before initialize so that the id exists before child callbacks
            // can fire. Subclass overrides run from the constructor, before their own field
            // initializers.
            arrangeBlock(context, attrs, defStyleAttr);
            initialize();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // The framework's attach runs first; the helper is then given this block on every attach.
        super.onAttachedToWindow();
        UiBlockHelper.updateScreenElements(this);
    }

    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        // Overridable hook whose only job here is to store the id returned for this view and its
        // attributes.
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);
    }

    protected void initialize() {
        // Overridable hook that sets the wrapper as the hierarchy listener; overrides that skip
        // super lose automatic cache refreshes.
        setOnHierarchyChangeListener(
                EntireHierarchyTreeChangeListener.wrap(this)
        );
    }

    @Override
    protected void onFinishInflate() {
        // Rebuilds the cache once all XML children are in place, so the initial set is complete
        // regardless of earlier per-child callbacks.
        super.onFinishInflate();
        subBlocks = UiBlockHelper.getSubBlockList(this);
    }

    /**
     * Nothing happens when the block is attached to an activity.
     */
    @Override
    public void onAttachedToActivity() {
    }

    // ================================================================================
    // Implements Block

    @Override
    public int getViewId() {
        // Returns the Android view id, which is View.NO_ID (-1) if none was set.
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
        // The @NonNull promise depends on arrangeBlock having run; in edit mode this returns null.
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
        // setBackground was added in API 16 (JELLY_BEAN); earlier devices use the deprecated
        // method with the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(drawable);
        } else {
            //noinspection deprecation
            this.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void setBackgroundWithColor(int color) {
        this.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundWithResource(int resid) {
        this.setBackgroundResource(resid);
    }

    @Override
    public void setDependency(UiBlock uiBlock) {
        // can't assign dependency in this block
    }

    @Override
    @Nullable
    public UiBlock getDependency() {
        // Always null, since setDependency ignores its argument.
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(UiBlock.OnUiBlockClickListener l) {
        // not expected to set on this block
    }

    @Override
    public boolean handleOnClickUiBlock() {
        // Returns false, so clicks are never consumed by this block.
        return false;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {
        // Context Action Mode registration is prohibited from this block
    }

    @Override
    public void unregisterContextActionMode() {
        // Context Action Mode registration is prohibited from this block
    }

    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler handler) {
        // ContextMenuHandler registration is prohibited from this block
    }

    @Override
    public void unregisterForContextMenu() {
        // ContextMenuHandler registration is prohibited from this block
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        // handling context menu is prohibited for this block
    }

    @Override
    public void onContextItemSelected(MenuItem item) {
        // handling context menu item callback is prohibited for this block
    }

    // ================================================================================
    // Handler for Block message
    @Override
    public void handleMessage(@NonNull Message message) {
    }

    // ================================================================================
    // Implements UiBlockGroup
    @Override
    public boolean hasSubBlock() {
        // True only if the last refresh produced at least one sub-block.
        return !subBlocks.isEmpty();
    }

    @Override
    public int getSubBlockCount() {
        return subBlocks.size();
    }

    /**
     * Works on the cached list. For example, with three sub-blocks, index 3 or -1 makes ArrayList
     * throw IndexOutOfBoundsException, which is caught and logged only in debug builds, and null
     * is returned instead.
     */
    @Override
    public UiBlock getSubBlockAt(int index) {
        UiBlock block = null;
        try {
            block = subBlocks.get(index);
        } catch (IndexOutOfBoundsException e) {
            if (AlradexLog.DEBUG) AlradexLog.e(e.getMessage());
        }
        return block;
    }

    // ================================================================================
    // for UiBlockGroup that is not adopted for this class ...

    @Override
    public void addBlock(UiBlock block) {
    }

    /**
     * From here on, fixed values report a block with no list support: ids, query type and counts
     * are 0, and checks are false.
     */
    @Override
    public int getListItemViewResourceId() {
        return 0;
    }

    @Override
    public void setListBlockAdapter(BaseListAdapter adapter) {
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
        // Null rather than an empty array, so callers need a null check.
        return null;
    }

    @Override
    public boolean isItemChecked(int position) {
        return false;
    }

    @Override
    public int setAllItemChecked(boolean value) {
        return 0;
    }

    @Override
    public void clearChoices() {
    }

    // ================================================================================
    // Implements ViewGroup.OnHierarchyChangeListener
    // for caching sub BlockManager GUI blocks

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Every addition triggers a full rebuild of the cache from
        // UiBlockHelper.getSubBlockList(this).
        subBlocks = UiBlockHelper.getSubBlockList(this);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        // Removal triggers the same full rebuild, so the cache is recomputed once the child is
        // gone.
        subBlocks = UiBlockHelper.getSubBlockList(this);
    }

    // ================================================================================
    // use this method before destroy this block object, for example onActivityDestroy()
    // to avoid memory leakage.

    @Override
    public void cleanUp() {

    }

    @Override
    public void printInfo() {
        // Logs toString only when AlradexLog.DEBUG is true.
        if (AlradexLog.DEBUG) AlradexLog.d(toString());
    }

    @Override
    public String getSimpleInfo() {
        // Uses the runtime class. For example, a FrameBlock with id "header" gives
        // "com.alradex.android.block.ui.FrameBlock (header)".
        return String.format("%s (%s)", this.getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        // Debug text is built straight from the fields and getId(), so values that were never set
        // print as 0.0 and the id may print as null in edit mode.
        return getClass().getName()
                + " <mBlockId=" + blockId
                + ", mViewId=" + getId()
                + ", mXInPercent=" + xInPercent
                + ", mYInPercent=" + yInPercent
                + ", mXInPercent=" + widthInPercent
                + ", mHeightInPercent=" + heightInPercent
                + ">";
    }
}
