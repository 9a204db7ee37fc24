/*
 * Wraps a coordinator layout as a UI block that is also a block group, tracking the UI blocks
 * among its children. Outside the layout editor, construction reads the base block attributes,
 * which yield the block id, and installs a hierarchy listener built from this object, so each
 * child addition or removal rebuilds the sub-block list; onFinishInflate rebuilds it again once
 * inflation ends. Attaching to a window passes the view to UiBlockHelper.updateScreenElements.
 * Position and size values are plain fields behind accessors, and the menu, click, dependency and
 * list members are no-ops or return fixed values.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.view.EntireHierarchyTreeChangeListener;

import java.util.ArrayList;
import java.util.List;

public class PlaygroundBlock extends CoordinatorLayout implements ViewGroup.OnHierarchyChangeListener, UiBlock, UiBlockGroup {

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
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;
    int widthInPixels;
    int heightInPixels;
    /**
     * Starts as an empty list, so hasSubBlock and getSubBlockCount work before inflation; each
     * rebuild replaces the list object rather than editing it.
     */
    private List<UiBlock> subBlocks = new ArrayList<>();


    public PlaygroundBlock(Context context) {
        this(context, null);
    }

    /**
     * Passes defStyleAttr 0, so no default style attribute is looked up.
     */
    public PlaygroundBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * isInEditMode is true inside layout editor previews; there no block attributes are read,
     * blockId stays null and no hierarchy listener is installed, while the superclass still builds
     * the view.
     */
    public PlaygroundBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!this.isInEditMode()) {
            arrangeBlock(context, attrs, defStyleAttr);
            setupHierarchyListener();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, after the superclass has done its own attach work.
        UiBlockHelper.updateScreenElements(this);
    }

    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {

        // setBaseAttributes receives this view and the raw attributes and returns the block id
        // that getBlockId later reports.
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);

        TypedArray groupAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UiBlockGroup, 0, 0);
        groupAttrs.recycle();

        TypedArray playgroundAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlaygroundBlock, 0, 0);
        playgroundAttrs.recycle();
    }

    private void setupHierarchyListener() {
        // Installs the listener returned by wrapping this object, so onChildViewAdded and
        // onChildViewRemoved below can rebuild subBlocks; it replaces any hierarchy listener set
        // earlier on this view.
        setOnHierarchyChangeListener(EntireHierarchyTreeChangeListener.wrap(this));
    }

    /**
     * sub-blocks are included before parent's onFinishInflate().
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Also runs in edit mode, so editor previews still get a sub-block list even though no
        // listener was installed.
        subBlocks = UiBlockHelper.getSubBlockList(this);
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
        // Stores the reference without checks; @NonNull is only a lint hint.
        this.blockManager = blockManager;
    }

    @Override
    public BlockManager getBlockManager() {
        return blockManager;
    }

    @NonNull
    @Override
    public String getBlockId() {
        // Returns whatever setBaseAttributes gave back in the constructor, or null in edit mode
        // where it was never called.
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

    //============================================================================
    /**
     * UiBlockGroup
     */

    @Override
    public boolean hasSubBlock() {
        // Relies on subBlocks having started as an empty list, so no null check is made here or in
        // getSubBlockCount.
        return !subBlocks.isEmpty();
    }

    @Override
    public int getSubBlockCount() {
        return subBlocks.size();
    }

    /**
     * An index outside 0 to size minus 1 yields null instead of throwing, and the exception
     * message is logged only when AlradexLog.DEBUG is on. With three sub-blocks, index 3 or -1
     * returns null.
     */
    @Override
    public UiBlock getSubBlockAt(int index) {
        UiBlock subBlock = null;
        try {
            subBlock = subBlocks.get(index);
        } catch (IndexOutOfBoundsException e) {
            if (AlradexLog.DEBUG) {
                AlradexLog.e(e.getMessage());
            }
        }
        return subBlock;
    }

    /**
     * Adds nothing; the sub-block list changes only through the child-change callbacks and
     * onFinishInflate.
     */
    @Override
    public void addBlock(UiBlock block) {

    }

    /**
     * The list and checked-item members from here to clearChoices return fixed values (0, false or
     * null) or discard their arguments, so this block reports no list, no query type and no
     * checked items.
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

    //============================================================================
    /**
     * ViewGroup.OnHierarchyChangeListener
     */

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Ignores both arguments and rescans this view's children, so after each call the list
        // matches the current tree; removal below does the same.
        subBlocks = UiBlockHelper.getSubBlockList(this);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        subBlocks = UiBlockHelper.getSubBlockList(this);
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
        // For example, "com.alradex.android.block.ui.PlaygroundBlock (main)" for a block whose id
        // is "main".
        return String.format("%s (%s)", this.getClass().getName(), this.getBlockId());
    }

    @Override
    public String toString() {
        // Lists the block id, view id and the four percent values; pixel sizes are left out. For
        // id "main" and view id 3 the output starts "com.alradex.android.block.ui.PlaygroundBlock
        // <mBlockId=main, mViewId=3, ".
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
