/*
 * A pull-to-refresh layout that, when swiped, re-queries data blocks and counts the requests it
 * issued so that the last reply turns the spinner off. Construction reads the block id, an
 * optional comma-separated list of data block ids and the indicator colour from XML. A hierarchy
 * listener then rebuilds the sub-block list whenever a child is added or removed, and binds the
 * first sub-block that is a group as the scroll target. onRefresh takes its targets from the first
 * non-empty source among configured ids looked up in the block manager, data blocks added
 * directly, and the data block behind the first sub-block. Replies arrive through onResponse and
 * onErrorResponse, which lower the shared pending count. setRefreshing notifies weakly held status
 * listeners before it changes the spinner.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.message.Message;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.util.Utils;
import com.alradex.android.view.EntireHierarchyTreeChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A UI component that supports swipe-down-to-refresh gesture for scrolling content. Wraps {@link UiBlockGroup}
 * instance as a child, and has references for {@link DataBlock}s in order to control network data.
 */
public class SwipeRefreshBlock extends SwipeRefreshLayout
        implements SwipeRefreshLayout.OnRefreshListener,
        ViewGroup.OnHierarchyChangeListener,
        UiBlock, UiBlockGroup,
        NetworkRequest.NetworkRequestListener {

    String blockId;
    int widthInPixels;
    int heightInPixels;
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;
    BlockManager blockManager;

    /**
     * Starts empty so the size queries work before inflation, and is replaced as a whole by
     * loadSubBlocks on inflation and on every child change.
     */
    private List<UiBlock> subBlocks = new ArrayList<>();

    /**
     * Scroll target consulted by canChildScrollUp; bindRefreshGroup overwrites it with the first
     * sub-block that implements UiBlockGroup.
     */
    private UiBlockGroup blockGroup;

    /**
     * Entries are either plain data block ids or manager keys built by DataBlockHelper.createKey;
     * when non-empty, this list takes precedence over dataBlocks in onRefresh.
     */
    private List<String> dataBlockIds;
    private List<DataBlock> dataBlocks;

    /**
     * Requests still unanswered in the current refresh: onRefresh resets it to 0, each issued
     * query raises it, and each reply lowers it, so any value below 1 ends the refresh.
     */
    private volatile int pendingRequestCount;

    /**
     * Backed by a WeakHashMap, so a listener held only here can be discarded by the garbage
     * collector and silently stops receiving callbacks.
     */
    private Set<OnRefreshStatusListener> refreshStatusListeners;

    public SwipeRefreshBlock(Context context) {
        this(context, null);
    }

    public SwipeRefreshBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor, attribute parsing and initialize are both skipped, so the listener
        // set stays null there.
        if (!isInEditMode()) {
            arrangeBlock(context, attrs, 0);
            initialize();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiBlockHelper.updateScreenElements(this);
    }

    /**
     *
     * @param context Context
     * @param attrs Attributes defined from XML layout file
     * @param defStyleAttr A default value for styles
     *
     * @see R.styleable#SwipeRefreshBlock
     */
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        // setBaseAttributes applies the shared block attributes to this view and returns the block
        // id.
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);

        TypedArray groupArr = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.UiBlockGroup, defStyleAttr, 0);
        groupArr.recycle();

        TypedArray array = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.SwipeRefreshBlock, defStyleAttr, 0);

        // The value is split on commas without trimming, so "news,weather" gives two ids, but
        // "news, weather" keeps a leading space that will never match; a missing or empty
        // attribute leaves the list null.
        String dataBlockIdAttr = array.getString(R.styleable.SwipeRefreshBlock_block_refreshDataBlockIds);
        if (!TextUtils.isEmpty(dataBlockIdAttr)) {
            dataBlockIds = new ArrayList<>();
            dataBlockIds.addAll(Arrays.asList(dataBlockIdAttr.split(",")));
        }

        // A single colour is used for the indicator: the attribute if it is set, otherwise the
        // theme's colorControlActivated, with black passed as the fallback.
        int defaultIndicatorColor = Utils.getAttrColor(context, R.attr.colorControlActivated, Color.BLACK);
        setColorSchemeColors(array.getColor(R.styleable.SwipeRefreshBlock_block_colorSchemeColors, defaultIndicatorColor));

        array.recycle();
    }

    protected void initialize() {
        refreshStatusListeners = Collections.newSetFromMap(new WeakHashMap<OnRefreshStatusListener, Boolean>());

        // This view is registered through the wrapper as the hierarchy listener, so
        // onChildViewAdded and onChildViewRemoved reload the sub-block list.
        setOnHierarchyChangeListener(EntireHierarchyTreeChangeListener.wrap(this));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the XML children exist, so the first sub-block list reflects the inflated
        // content.
        loadSubBlocks();
    }

    private void loadSubBlocks() {
        // The refresh listener is installed only when a group sub-block is found; without one, a
        // swipe never reaches onRefresh.
        subBlocks = UiBlockHelper.getSubBlockList(this);
        if (subBlocks != null) {
            bindRefreshGroup();
        }
    }

    private void bindRefreshGroup() {
        // Only the first group counts because of the break; later groups are ignored as scroll
        // targets.
        for (UiBlock ui : subBlocks) {
            if (ui instanceof UiBlockGroup) {
                setBlockGroup((UiBlockGroup) ui);
                setOnRefreshListener(this);
                break;
            }
        }
    }

    @Override
    public void onAttachedToActivity() {}

    @Override
    public int getViewId() {
        return this.getId();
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

    @Override
    public void handleMessage(@NonNull Message message) {
        // do nothing
    }

    @NonNull
    @Override
    public String getBlockId() {
        return blockId;
    }

    @Override
    public boolean hasSubBlock() {
        if (AlradexLog.DEBUG) AlradexLog.d("has? " + subBlocks);
        return !subBlocks.isEmpty();
    }

    @Override
    public int getSubBlockCount() {
        return subBlocks.size();
    }

    @Override
    public UiBlock getSubBlockAt(int index) {
        // An out-of-range index is logged and returns null instead of throwing; refreshSubBlock
        // relies on this when it asks for index 0 of an empty list.
        UiBlock ui = null;
        try {
            ui = subBlocks.get(index);
        } catch (IndexOutOfBoundsException e) {
            if (AlradexLog.DEBUG) {AlradexLog.e(e.getMessage());}
        }
        return ui;
    }

    /**
     * Sub-blocks come only from the view hierarchy through loadSubBlocks, so blocks passed here
     * are ignored.
     */
    @Override
    public void addBlock(UiBlock uiBlock) {
        // do nothing
    }

    @Override
    public int getListItemViewResourceId() {
        return 0;
    }

    @Override
    public void setListBlockAdapter(BaseListAdapter adapter) {
        // do nothing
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
        // do nothing
    }

    /**
     * This block's own upward scroll is reported as unavailable; the wrapped group's scroll is
     * checked in canChildScrollUp instead.
     */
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
    public int setAllItemChecked(boolean isChecked) {
        return 0;
    }

    @Override
    public void clearChoices() {
        // do nothing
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
        // setBackground exists from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(drawable);
        } else {
            //noinspection deprecation
            setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void setBackgroundWithColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundWithResource(int resourceId) {
        setBackgroundResource(resourceId);
    }

    @Override
    public void setDependency(UiBlock uiBlock) {
        // do nothing
    }

    @Nullable
    @Override
    public UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener listener) {
        // do nothing
    }

    @Override
    public boolean handleOnClickUiBlock() {
        return false;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {
        // do nothing
    }

    @Override
    public void unregisterContextActionMode() {
        // do nothing
    }

    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler listener) {
        // do nothing
    }

    @Override
    public void unregisterForContextMenu() {
        // do nothing
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        // do nothing
    }

    @Override
    public void onContextItemSelected(MenuItem item) {
        // do nothing
    }

    public void setBlockGroup(UiBlockGroup blockGroup) {
        this.blockGroup = blockGroup;
    }

    @Override
    public boolean canChildScrollUp() {
        // SwipeRefreshLayout asks this before starting a pull: true hands the gesture to the
        // content, while false lets the pull start a refresh. That happens when a refresh is
        // running, or when the group is missing, is not a View, is not visible, or is already at
        // its top.
        return !isRefreshing()
                && blockGroup != null && blockGroup instanceof View
                && ((View) blockGroup).getVisibility() == View.VISIBLE
                && blockGroup.canScrollUp();
    }

    @Override
    public void onRefresh() {
        // Clearing the count first keeps replies left over from an earlier refresh from being
        // mixed with this one.
        pendingRequestCount = 0;

        if (dataBlockIds != null && !dataBlockIds.isEmpty()) {
            queryDataBlockIds();
        } else if (dataBlocks != null && !dataBlocks.isEmpty()) {
            queryDataBlocks();
        } else {
            refreshSubBlock();
        }
    }

    /**
     * The list is created on first use and is consulted only when no data block ids are
     * configured.
     */
    public void addDataBlock(DataBlock dataBlock) {
        if (dataBlocks == null) {
            dataBlocks = new ArrayList<>();
        }
        dataBlocks.add(dataBlock);
    }

    /**
     * The pair is kept as the key the block manager stores the data block under.
     */
    public void addDataBlockId(String id, String pipelineId) {
        if (dataBlockIds == null) {
            dataBlockIds = new ArrayList<>();
        }
        // Stores the combined key, so queryDataBlockIds matches it against the key built from each
        // managed block's id and pipeline id.
        dataBlockIds.add(DataBlockHelper.createKey(id, pipelineId));
    }

    public void addDataBlockList(List<DataBlock> dataBlockList) {
        for (DataBlock dataBlock : dataBlockList) {
            addDataBlock(dataBlock);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Listeners are notified on every call, even if the state does not change; for example,
        // setRefreshing(false) while idle still fires onFinishRefresh.
        if (refreshing) {
            notifyStartRefresh();
        } else {
            notifyFinishRefresh();
        }
        super.setRefreshing(refreshing);
    }

    private void notifyStartRefresh() {
        for (OnRefreshStatusListener l : refreshStatusListeners) {
            if (l != null) {
                l.onStartRefresh();
            }
        }
    }

    private void notifyFinishRefresh() {
        for (OnRefreshStatusListener l : refreshStatusListeners) {
            if (l != null) {
                l.onFinishRefresh();
            }
        }
    }

    public void addOnRefreshStatusListener(OnRefreshStatusListener listener) {
        if (listener != null) {
            refreshStatusListeners.add(listener);
        }
    }

    @Override
    public void onResponse(int method, String url, Object response) {
        // With three queries issued the count goes 3, 2, 1, 0, and only the third reply stops the
        // spinner. The single query from refreshSubBlock leaves the count at 0, so its reply takes
        // it to -1, which also stops it.
        --pendingRequestCount;
        if (pendingRequestCount < 1) {
            setRefreshing(false);
        }
    }

    @Override
    public void onErrorResponse(int method, String url, Exception error) {
        // A failed request counts as answered, so errors cannot leave the spinner running.
        --pendingRequestCount;
        if (pendingRequestCount < 1) {
            setRefreshing(false);
        }
    }

    /**
     * A listed id names a data block by its id (whatever its pipeline) or by its manager key. Only
     * the blocks found are counted, so the refresh ends with their last response.
     */
    private void queryDataBlockIds() {
        if (blockManager != null) {
            // Every managed block is tested, so the id "news" matches a block of that id in every
            // pipeline, and each match adds one query; for example, two pipelines give a count of
            // 2.
            for (DataBlock db : blockManager.getDataBlockList()) {
                if (dataBlockIds.contains(db.getBlockId())
                        || dataBlockIds.contains(DataBlockHelper.createKey(db.getBlockId(), db.getPipelineId()))) {
                    // The count is raised before the query is issued, so the request is counted
                    // before any reply can lower it.
                    ++pendingRequestCount;
                    db.resetNetworkRequestInfo();
                    db.query(DataBlockHelper.getQueryType(db), this);
                }
            }
        }

        // With no block manager or no matching block, nothing was issued and the refresh ends at
        // once.
        if (pendingRequestCount < 1) {
            setRefreshing(false);
        }
    }

    private void queryDataBlocks() {
        if (blockManager != null) {
            // The count is set to the full list size before any query is issued; without a block
            // manager it stays 0 and the refresh ends below.
            pendingRequestCount = dataBlocks.size();
            for (DataBlock db : dataBlocks) {
                db.resetNetworkRequestInfo();
                db.query(DataBlockHelper.getQueryType(db), this);
            }
        }

        if (pendingRequestCount < 1) {
            setRefreshing(false);
        }
    }

    private void refreshSubBlock() {
        // Only the first sub-block is inspected; an empty list yields null here and falls through
        // to ending the refresh.
        UiBlock sub = getSubBlockAt(0);
        if (blockManager != null && sub != null) {
            // Web containers only reload and then reach the final setRefreshing(false), so the
            // spinner does not wait for the page.
            if (sub instanceof WebBlockContainer) {
                ((WebBlockContainer) sub).reload();
            } else if (sub instanceof WebBlock) {
                ((WebBlock) sub).reload();
            } else if (sub instanceof ScrollBlock) {
                // For a scroll wrapper, the queries go to the sub-blocks of its first child, and
                // only when that child is a group.
                UiBlock child = ((ScrollBlock) sub).getSubBlockAt(0);
                if (child != null && child instanceof UiBlockGroup) {
                    queryGroupBlocks((UiBlockGroup) child);
                }
            } else if (sub instanceof ArrayBlock) {
                queryGroupBlocks((ArrayBlock) sub);
            } else if (sub instanceof FrameBlock) {
                queryGroupBlocks((FrameBlock) sub);
            } else {
                // When the sub-block is a RecyclerBlock and this view's own parent is a
                // MapListBlock, the data block is looked up for that parent instead.
                if (sub instanceof RecyclerBlock) {
                    ViewParent parent = getParent();
                    if (parent != null && parent instanceof MapListBlock) {
                        sub = (MapListBlock) parent;
                    }
                }
                DataBlock db = blockManager.findDataBlockForUiBlock(sub);
                if (db != null) {
                    db.resetNetworkRequestInfo();
                    db.query(DataBlockHelper.getQueryType(db), this);
                    // Returning here keeps the spinner on until the reply comes back through
                    // onResponse or onErrorResponse.
                    return;
                }
            }
        }

        // Reached after web reloads, after group queries and whenever no data block was found, so
        // in each of those cases the spinner stops here without waiting for replies.
        setRefreshing(false);
    }

    private void queryGroupBlocks(UiBlockGroup uiBlockGroup) {
        if (blockManager != null) {
            // Only direct sub-blocks are checked; each one with a data block adds one to the count
            // reset in onRefresh.
            for (int i = 0; i < uiBlockGroup.getSubBlockCount(); i++) {
                UiBlock sub = uiBlockGroup.getSubBlockAt(i);
                if (sub != null) {
                    DataBlock db = blockManager.findDataBlockForUiBlock(sub);
                    if (db != null) {
                        ++pendingRequestCount;
                        db.resetNetworkRequestInfo();
                        db.query(DataBlockHelper.getQueryType(db), this);
                    }
                }
            }
        }
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Adding or removing a child rebuilds the sub-block list and may rebind the scroll target.
        loadSubBlocks();
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        loadSubBlocks();
    }

    @Override
    public void cleanUp() {
        // do nothing
    }

    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        // Produces the class name followed by the block id in parentheses, for example
        // "com.alradex.android.block.ui.SwipeRefreshBlock (refresh)".
        return String.format("%s (%s)", this.getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        return this.getClass().getName() +
                " <mBlockId=" + blockId +
                ", mViewId=" + this.getId() +
                ", mXInPercent=" + xInPercent +
                ", mYInPercent=" + yInPercent +
                ", mWidthInPercent=" + widthInPercent +
                ", mHeightInPercent=" + heightInPercent +
                ">";
    }

    /**
     * Implemented by observers of the spinner; they are called from setRefreshing, before the
     * layout's state changes.
     */
    public interface OnRefreshStatusListener {
        /**
         * Callback to whether the SwipeRefreshLayout starts to refresh.
         */
        void onStartRefresh();

        /**
         * Callback for finishing refreshing the SwipeRefreshLayout
         */
        void onFinishRefresh();
    }
}
