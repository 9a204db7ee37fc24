/*
 * A dropdown Spinner used as a list-capable block. Construction reads the block id, a list item
 * layout, a dropdown item layout and an optional popup background from XML, then registers the
 * block as its own item-selection listener. Each selection is stored in one reused
 * ListSelectedItem before MessageHelper.sendMessage is called with this block. Messages that reach
 * handleMessage are posted to the block manager's activity on the UI thread while that activity is
 * not finishing. setListBlockAdapter acts only on a SpinnerBlockAdapter, and sub-block and choice
 * operations return fixed values.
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
import android.widget.AdapterView;
import android.widget.Spinner;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.message.MessageHelper;

public class SpinnerBlock extends Spinner implements AdapterView.OnItemSelectedListener, UiBlock, UiBlockGroup {

    /**
     * Null until setListBlockAdapter's caller or the block system calls setBlockManager;
     * handleMessage drops messages while it is null.
     */
    BlockManager blockManager;

    /**
     * Set by arrangeBlock from UiBlockHelper.setBaseAttributes and reported by getBlockId,
     * getSimpleInfo and toString.
     */
    String blockId;

    float xInPercent;

    float yInPercent;

    float widthInPercent;

    float heightInPercent;

    int widthInPixels;

    int heightInPixels;

    /**
     * Layout resource from block_itemView, or 0 when the attribute is absent; returned by
     * getListItemViewResourceId.
     */
    int listItemViewResId;

    /**
     * Layout resource from block_dropDownItemView, or 0 when the attribute is absent; exposed only
     * through getDropDownItemViewResourceId.
     */
    int dropDownItemViewResId;

    /**
     * Created on the first selection and overwritten in place on every later one, so it holds only
     * the latest selection.
     */
    private ListSelectedItem selectedItem;

    public SpinnerBlock(Context context) {
        this(context, null);
    }

    public SpinnerBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Unlike the container blocks, setup runs in the layout editor too. Passing MODE_DROPDOWN
     * fixes the mode, so android:spinnerMode in XML has no effect here.
     */
    public SpinnerBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, Spinner.MODE_DROPDOWN);
        arrangeBlock(context, attrs, defStyle);
        registerItemSelectedListener();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiBlockHelper.updateScreenElements(this);
    }

    @SuppressWarnings("SameParameterValue")
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);

        // Assign UiBlockGroup specific attributes from XML
        TypedArray groupArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UiBlockGroup, 0, 0);
        // getResourceId gives the default 0 when the attribute is missing or is not a resource
        // reference.
        listItemViewResId = groupArray.getResourceId(R.styleable.UiBlockGroup_block_itemView, 0);
        groupArray.recycle();

        // Assign SpinnerBlock specific attributes from XML
        TypedArray spinnerArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpinnerBlock, 0, 0);
        dropDownItemViewResId = spinnerArray.getResourceId(R.styleable.SpinnerBlock_block_dropDownItemView, 0);
        // noinspection ConstantConditions
        final Drawable popupBackgroundDrawable = spinnerArray.getDrawable(R.styleable.SpinnerBlock_block_popupBackground);
        // The spinner's default popup background is replaced only when the attribute is given.
        if (popupBackgroundDrawable != null) {
            setPopupBackgroundWithDrawable(popupBackgroundDrawable);
        }
        spinnerArray.recycle();
    }

    private void registerItemSelectedListener() {
        // From here on onItemSelected runs for every selection, including the one a Spinner makes
        // on its own when items first appear.
        setOnItemSelectedListener(this);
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

    public void setPopupBackgroundWithDrawable(Drawable drawable) {
        // setPopupBackgroundDrawable exists from API 16; on older releases the drawable is dropped
        // without effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setPopupBackgroundDrawable(drawable);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (AlradexLog.DEBUG) {
            AlradexLog.d("parent: %s, view: %s, position: %d, id: %d", parent, view, position, id);
        }

        // Created lazily, so no item exists until the first selection.
        if (selectedItem == null) {
            selectedItem = new ListSelectedItem();
        }
        // Each setter returns the item, which is what makes the chain possible; all four values
        // are taken from the callback as given.
        selectedItem.setParent(parent).setView(view).setPosition(position).setId(id);

        // Called only after the item holds the new selection.
        MessageHelper.sendMessage(this);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do Nothing
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        // Without a manager there is no activity to post to, so the message is dropped silently.
        if (blockManager == null) {
            return;
        }

        AlradexBaseActivity activity = blockManager.getActivity();
        // Nothing is posted while the activity is finishing; otherwise the handler runs on the UI
        // thread, at once if already there.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new SpinnerBlockMessageHandler(message));
        }
    }

    @Override
    public boolean hasSubBlock() {
        // NONE SUPPORTED
        return false;
    }

    /**
     * Returns -1 while hasSubBlock returns false, so a loop from 0 to this count runs no times.
     */
    @Override
    public int getSubBlockCount() {
        // NONE SUPPORTED
        return -1;
    }

    @Override
    public UiBlock getSubBlockAt(int index) {
        // NONE SUPPORTED
        return null;
    }

    @Override
    public void addBlock(UiBlock block) {
        // NONE SUPPORTED
    }

    @Override
    public int getListItemViewResourceId() {
        return listItemViewResId;
    }

    @Override
    public void setListBlockAdapter(BaseListAdapter adapter) {
        // A null adapter, or any adapter that is not a SpinnerBlockAdapter, is ignored and the
        // current adapter stays. The block is set on the adapter before the adapter is attached,
        // so the adapter already knows its block when the spinner first uses it.
        if (adapter != null) {
            if (adapter instanceof SpinnerBlockAdapter) {
                adapter.setUiBlock(this);
                setAdapter((SpinnerBlockAdapter) adapter);
            }
        }
    }

    @Override
    public boolean isListSupportedBlock() {
        // True even though checked-item calls stay unsupported; only adapter and item-layout
        // support is meant.
        return true;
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
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result = ViewCompat.canScrollVertically(this, -1);
        } else if (getChildCount() > 0) {
            // Before API 14 upward content exists when an item before the first shown one exists,
            // or when the first shown child starts above the top padding; for example,
            // getFirstVisiblePosition() of 3 gives true whatever the child's top.
            if (this.getFirstVisiblePosition() > 0 || getChildAt(0).getTop() < this.getPaddingTop()) {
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

    public int getDropDownItemViewResourceId() {
        // 0 when block_dropDownItemView was not given in XML.
        return dropDownItemViewResId;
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
        return String.format("%s (%s)", this.getClass().getName(), getBlockId());
    }

    public String toString() {
        // Unlike the container blocks, also prints the adapter, which is null until
        // setListBlockAdapter attaches one.
        return getClass().getName() + " <mBlockId=" + blockId
                + ", mViewId=" + getId()
                + ", mXInPercent=" + xInPercent
                + ", mYInPercent=" + yInPercent
                + ", mWidthInPercent=" + widthInPercent
                + ", mHeightInPercent=" + heightInPercent
                + ", mAdapter=" + this.getAdapter()
                + ">";
    }

    /**
     * Overrides handleMessage to read the message type and return false for every message.
     */
    private class SpinnerBlockMessageHandler extends MessageHandler {
        private SpinnerBlockMessageHandler(Message message) {
            super(message);
        }

        @Override
        protected boolean handleMessage(Message message) {
            message.getType();
            return false;
        }
    }
}
