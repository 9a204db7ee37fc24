/*
 * A ScrollView used as a block group. Outside the layout editor it takes its block id from
 * UiBlockHelper and turns on smooth scrolling at construction. Its child UiBlocks are cached once,
 * after inflation, and at that point the first of them must be a FrameBlock or inflation fails.
 * canScrollUp reports whether content lies above the top edge, using the support library from API
 * 14 and a child-position test before that. Messages, list, choice, click and context-menu
 * operations do nothing or return fixed values.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ScrollBlock extends ScrollView implements UiBlock, UiBlockGroup {

    /**
     * Only stored and returned; unlike in RootBlock, handleMessage here never uses it.
     */
    BlockManager blockManager;

    /**
     * Set by arrangeBlock; stays null when built in the layout editor.
     */
    String blockId;

    float xInPercent;

    float yInPercent;

    float widthInPercent;

    float heightInPercent;

    int widthInPixels;

    int heightInPixels;

    /**
     * There is no hierarchy listener here, so this list is filled only in onFinishInflate and does
     * not follow children added or removed in code later.
     */
    private List<UiBlock> subBlocks = new ArrayList<>();

    public ScrollBlock(Context context) {
        this(context, null);
    }

    public ScrollBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Smooth scrolling, like block setup, is enabled only outside edit mode.
     */
    public ScrollBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            arrangeBlock(context, attrs, defStyleAttr);
            enableSmoothScrolling();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiBlockHelper.updateScreenElements(this);
    }

    @SuppressWarnings("SameParameterValue")
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        // The returned id is what getBlockId and toString report.
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);

        TypedArray groupArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UiBlockGroup, 0, 0);
        groupArray.recycle();

        TypedArray scrollArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScrollBlock, 0, 0);
        scrollArray.recycle();
    }

    private void enableSmoothScrolling() {
        // Makes the ScrollView animate its own arrow-key scrolls instead of jumping.
        setSmoothScrollingEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        subBlocks = UiBlockHelper.getSubBlockList(this);
        // Must run after the list is built, because the check reads sub block 0.
        checkSingleFrameChild();
    }

    private void checkSingleFrameChild() {
        // Only the first sub block is checked, since ScrollView itself refuses a second direct
        // child. An empty list gives null here, and the check passes.
        UiBlock block = getSubBlockAt(0);
        if (block == null) {
            return;
        }
        // A first sub block of any other UiBlock type aborts inflation of this view with
        // IllegalStateException.
        if (!(block instanceof FrameBlock)) {
            throw new IllegalStateException("ScrollBlock can host only one direct FrameBlock as a child.");
        }
    }

    @Override
    public void onAttachedToActivity() {
        // Do Nothing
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
    public BlockManager getBlockManager() {
        return blockManager;
    }

    @Override
    public void setBlockManager(@NonNull BlockManager blockManager) {
        this.blockManager = blockManager;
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
        // Do nothing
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
    public void handleMessage(@NonNull Message message) {
        // Do nothing
    }

    @Override
    public boolean hasSubBlock() {
        return !subBlocks.isEmpty();
    }

    @Override
    public int getSubBlockCount() {
        return subBlocks.size();
    }

    @Nullable
    @Override
    public UiBlock getSubBlockAt(int index) {
        // Out-of-range indices, negative ones included, become null. For example, with one sub
        // block, index 1 returns null and logs "cannot find sub block at index 1".
        UiBlock subBlock = null;
        try {
            subBlock = subBlocks.get(index);
        } catch (IndexOutOfBoundsException e) {
            AlradexLog.d("cannot find sub block at index %d", index);
        }
        return subBlock;
    }

    @Override
    public void addBlock(UiBlock block) {
        // Do Nothing.
    }

    @Override
    public int getListItemViewResourceId() {
        // NONE SUPPORTED
        return 0;
    }

    @Override
    public void setListBlockAdapter(BaseListAdapter adapter) {
        // NONE SUPPORTED
    }

    @Override
    public boolean isListSupportedBlock() {
        return false;
    }

    @Override
    public int getQueryType() {
        // NONE SUPPORTED
        return 0;
    }

    @Override
    public void setQueryType(int queryType) {
        // NONE SUPPORTED
    }

    @Override
    public boolean canScrollUp() {
        boolean result = false;

        // From API 14 the support helper asks the view itself whether it can scroll in the
        // negative, upward direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result = ViewCompat.canScrollVertically(this, -1);
        } else if (getChildCount() > 0) {
            // Before API 14 the first child's top is compared with the top padding. With padding
            // 8, a child top of -40 gives true and a child top of 8 gives false; with no children
            // the result stays false.
            final int firstChildTop = getChildAt(0).getTop();
            if (firstChildTop < getPaddingTop()) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int getCheckedItemCount() {
        // NONE SUPPORTED
        return 0;
    }

    @Override
    public int getCheckedItemPosition() {
        // NONE SUPPORTED
        return 0;
    }

    @Override
    public SparseBooleanArray getCheckedItemPositions() {
        // NONE SUPPORTED
        return null;
    }

    @Override
    public boolean isItemChecked(int position) {
        // NONE SUPPORTED
        return false;
    }

    @Override
    public int setAllItemChecked(boolean checked) {
        // NONE SUPPORTED
        return 0;
    }

    @Override
    public void clearChoices() {
        // NONE SUPPORTED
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
        // Gives, for example, "com.alradex.android.block.ui.ScrollBlock (main)" for block id
        // "main".
        return String.format("%s (%s)", this.getClass().getName(), getBlockId());
    }

    public String toString() {
        // Same layout as RootBlock's output, for example "com.alradex.android.block.ui.ScrollBlock
        // <mBlockId=main, mViewId=-1, ...>"; pixel sizes are left out.
        return getClass().getName() + " <mBlockId=" + blockId
                + ", mViewId=" + getId()
                + ", mXInPercent=" + xInPercent
                + ", mYInPercent=" + yInPercent
                + ", mWidthInPercent=" + widthInPercent
                + ", mHeightInPercent=" + heightInPercent
                + ">";
    }
}
