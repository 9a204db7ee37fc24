/*
 * Acts as a FrameLayout-based root container that is both a single UI block and a group of
 * sub-blocks. Construction gets the block id from UiBlockHelper.setBaseAttributes, then installs a
 * hierarchy listener so that each child addition or removal rebuilds the cached sub-block list.
 * onFinishInflate rebuilds that list once more after the XML children are in place. Geometry and
 * manager fields are plain holders that callers set. Click, dependency, context menu, action mode,
 * list and message calls are accepted but ignored or answered with fixed values.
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
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.view.EntireHierarchyTreeChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnHierarchyChangeListener itself so that it can hand itself to
 * EntireHierarchyTreeChangeListener.wrap as the receiver of child add and remove callbacks.
 */
public class FragmentRootBlock
        extends FrameLayout
        implements ViewGroup.OnHierarchyChangeListener, UiBlock, UiBlockGroup {

    /**
     * Stays null until setBlockManager is called; getBlockManager returns whatever was last
     * stored.
     */
    BlockManager blockManager;
    /**
     * Assigned once in arrangeBlock from the value setBaseAttributes returns, and read by
     * getBlockId, getSimpleInfo and toString.
     */
    String blockId;
    /**
     * The percent and pixel geometry fields start at 0 and change only through their public
     * setters; nothing in this class converts between the two units.
     */
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;
    int widthInPixels;
    int heightInPixels;
    /**
     * Starts as an empty list, so hasSubBlock and getSubBlockCount answer false and 0 before any
     * refresh. Each refresh replaces the whole reference instead of editing the list.
     */
    private List<UiBlock> subBlocks = new ArrayList<>();

    /**
     * Delegates to the three-argument constructor with no attributes and default style 0, so every
     * construction path runs arrangeBlock and then setupHierarchyListener.
     */
    public FragmentRootBlock(Context context) {
        this(context, null);
    }

    public FragmentRootBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FragmentRootBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // There is no isInEditMode check here, so attribute reading and listener setup also run in
        // layout previews. Because arrangeBlock is called from the constructor, a subclass
        // override runs before that subclass's own field initializers.
        arrangeBlock(context, attrs, defStyleAttr);
        setupHierarchyListener();
    }

    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passes this view along with the attribute set and style; the returned string becomes the
        // block id.
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.UiBlockGroup, defStyleAttr, 0
        );
        // Each TypedArray is recycled before the variable is reused for the next styleable set.
        a.recycle();

        a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.RootBlock, defStyleAttr, 0
        );
        a.recycle();
    }

    /**
     * Sets the wrapper returned by EntireHierarchyTreeChangeListener.wrap(this) as this
     * ViewGroup's hierarchy listener, so the callbacks below fire on child changes.
     */
    private void setupHierarchyListener() {
        setOnHierarchyChangeListener(
                EntireHierarchyTreeChangeListener.wrap(this)
        );
    }

    /**
     * After the framework's own attach work, passes this block to
     * UiBlockHelper.updateScreenElements on every attach to a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiBlockHelper.updateScreenElements(this);
    }

    /**
     * Runs once all XML children have been inflated, so the cache reflects the complete initial
     * child set even if earlier add callbacks saw a partial one.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        subBlocks = UiBlockHelper.getSubBlockList(this);
    }

    /**
     * No work is done when the block is attached to an activity.
     */
    @Override
    public void onAttachedToActivity() {
    }

    // ================================================================================
    // Implements Block

    @Override
    public int getViewId() {
        // Returns the Android view id, which is View.NO_ID (-1) when no id was assigned.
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
        // The @NonNull promise relies on setBaseAttributes having returned a non-null id during
        // construction.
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
        // setBackground exists from API 16 (JELLY_BEAN); older devices use the deprecated
        // setBackgroundDrawable, which does the same job.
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
        // Always null, matching setDependency, which discards its argument.
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(UiBlock.OnUiBlockClickListener l) {
        // not expected to set on this block
    }

    @Override
    public boolean handleOnClickUiBlock() {
        // Reports every click as not handled by this block.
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
    // Implements UiBlockGroup
    @Override
    public boolean hasSubBlock() {
        // True only when the most recent refresh produced at least one sub-block.
        return !subBlocks.isEmpty();
    }

    @Override
    public int getSubBlockCount() {
        return subBlocks.size();
    }

    /**
     * Reads the cached list, not the live children, so the result reflects the last add, remove or
     * inflate refresh. An out-of-range index returns null instead of throwing. For example, with
     * two sub-blocks, index 2 or -1 raises IndexOutOfBoundsException inside, which is logged only
     * in debug builds, and the caller gets null.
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
     * The fixed answers from here on describe a block with no list: isListSupportedBlock is false,
     * and the resource id, query type and checked counts are 0.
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
        // Returns null rather than an empty array, so callers must null-check before reading
        // positions.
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
    // Handler for Block message
    @Override
    public void handleMessage(@NonNull Message message) {
    }

    // ================================================================================
    // Implements ViewGroup.OnHierarchyChangeListener
    // for caching sub BlockManager GUI blocks

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Each child addition replaces subBlocks with a freshly built list, so the cache is
        // rebuilt once per change.
        subBlocks = UiBlockHelper.getSubBlockList(this);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        // Removal uses the same full rebuild, so the cache is recomputed after the child leaves.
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
        // Logs toString only when AlradexLog.DEBUG is set; otherwise it does nothing.
        if (AlradexLog.DEBUG) AlradexLog.d(toString());
    }

    @Override
    public String getSimpleInfo() {
        // Uses the runtime class name. For example, a block with id "main" gives
        // "com.alradex.android.block.ui.FragmentRootBlock (main)".
        return String.format("%s (%s)", this.getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        // Builds the debug text directly from the fields and getId(); geometry that was never set
        // prints as 0.0.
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
