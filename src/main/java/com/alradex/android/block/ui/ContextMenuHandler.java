/*
 * Creates context menus for list-based UI blocks from a menu resource and handles their delete and
 * share actions against the data block bound to that UI block. Static helpers route activity-level
 * menu callbacks to the view itself, to a ContextMenuListener, or to the enclosing UiBlock. An
 * instance ties an activity, the target uid that finds a BlockManager, and a UI block id that
 * finds its DataBlock. Protected hooks let subclasses supply their own share intent and title
 * resources.
 */
package com.alradex.android.block.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.block.data.JsonDataBlock;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.data.StringDataBlock;
import com.alradex.android.util.Utils;

public class ContextMenuHandler {

    private static final String TITLE_KEY = "title";

    protected final AlradexBaseActivity mActivity;
    protected final String mTargetUid;
    protected final String mUiBlockId;
    private final int menuResId;


    /**
     * Only views implementing ContextMenuListener build their own menu; any other view gets no
     * items added here.
     */
    public static void handleOnCreateContextMenu(Activity activity, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof ContextMenuListener) {
            ((ContextMenuListener) v).onCreateContextMenu(menu);
        }
    }

    /**
     * Only adapter-backed menus carry a target view, so selections from other menu info types are
     * logged and left unhandled.
     */
    public static boolean handleOnContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        View targetView = null;
        if (menuInfo == null) {
        } else if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            targetView = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
        }

        boolean result = false;
        if (targetView == null) {
            AlradexLog.w("targetView is empty. cannot handle selected context item.");
        } else if (targetView instanceof ContextMenuListener) {
            ((ContextMenuListener) targetView).onContextItemSelected(item);
            result = true;
        } else {
            // A child row that is not itself a listener hands the event to the nearest enclosing
            // UiBlock; true means the event was dispatched.
            UiBlock parent = UiBlockHelper.findParent(targetView);
            if (parent != null) {
                parent.onContextItemSelected(item);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns null when no BlockManager is registered under targetUid or when none of its data
     * blocks is bound to uiBlockId.
     */
    private static DataBlock findDataBlock(String targetUid, String uiBlockId) {
        BlockManager blockManager = BlockManager.find(targetUid);
        if (blockManager != null) {
            return blockManager.findDataBlockForUiBlockId(uiBlockId);
        } else {
            return null;
        }
    }

    public ContextMenuHandler(@NonNull AlradexBaseActivity activity, @NonNull String targetUid, @NonNull String uiBlockId, int menuResId) {
        this.mActivity = activity;
        this.mTargetUid = targetUid;
        this.mUiBlockId = uiBlockId;
        this.menuResId = menuResId;
    }

    /**
     * Only the delete and share item ids are recognised; every other id returns false.
     */
    public boolean contextItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            result = deleteSelectedItem(item);
        } else if (itemId == R.id.action_share) {
            result = shareSelectedItem(item);
        }
        return result;
    }

    /**
     * A menuResId of 0 or less leaves the menu untouched; otherwise it is cleared first so items
     * from an earlier inflation are not duplicated.
     */
    public void createContextMenu(@NonNull ContextMenu menu) {
        if (this.menuResId > 0) {
            menu.clear();
            mActivity.getMenuInflater().inflate(menuResId, menu);
        }
    }

    /**
     * Returns null unless the menu came from an AdapterView with a target view and non-negative
     * position and id, so for example position -1 (no row) gives null.
     */
    private SelectedItemInfo createSelectedItemInfo(@NonNull MenuItem item) {
        SelectedItemInfo result = null;
        if (item.getMenuInfo() != null) {
            ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                View targetView = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
                int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                long id = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;

                AlradexLog.d("targetView: %s, id: %d, position: %d", targetView, id, position);
                if (targetView != null && position > -1 && id > -1) {
                    result = new SelectedItemInfo(targetView, id, position);
                }
            }
        }
        return result;
    }

    private boolean deleteSelectedItem(MenuItem item) {
        SelectedItemInfo selectedItemInfo = createSelectedItemInfo(item);
        if (selectedItemInfo == null) {
            AlradexLog.w("ContextMenuInfo is empty. cannot handle selected context item.");
        } else {
            DataBlock dataBlock = findDataBlock(mTargetUid, mUiBlockId);
            if (dataBlock != null) {
                // List blocks take a sparse array of checked positions, so the selected row at
                // position 3 becomes {3: true} and only that row is deleted.
                if (dataBlock instanceof JsonListDataBlock) {
                    SparseBooleanArray checkedItems = new SparseBooleanArray(1);
                    checkedItems.put(selectedItemInfo.position, true);
                    dataBlock.delete(null, checkedItems);
                } else if (dataBlock instanceof JsonDataBlock) {
                } else if (dataBlock instanceof StringDataBlock) {
                }
            }
        }
        // Returns false in every path, even after a delete was requested.
        return false;
    }

    private boolean shareSelectedItem(MenuItem item) {
        boolean result = false;
        SelectedItemInfo selectedItemInfo = createSelectedItemInfo(item);
        if (selectedItemInfo == null) {
            AlradexLog.w("ContextMenuInfo is empty. cannot handle selected context item.");
        } else {
            DataBlock dataBlock = findDataBlock(mTargetUid, mUiBlockId);
            if (dataBlock != null) {
                Intent intent;

                // A subclass-built intent takes priority, and the generic intent built from the
                // item's "title" field is used only when the hook returns null.
                BaseModel selectedItem = DataBlockHelper.getItem(dataBlock, selectedItemInfo.position);
                intent = getShareIntent(selectedItem);
                if (intent == null) {
                    int shareTitleResourceId = getShareTitleResourceId();
                    // A title resource id of 0 means no share title is passed.
                    String shareTitle = shareTitleResourceId > 0? mActivity.getString(shareTitleResourceId) : null;
                    intent = DataBlockHelper.createShareIntent(dataBlock, selectedItemInfo.position, TITLE_KEY, shareTitle);
                }

                if (intent != null) {
                    Utils.share(mActivity, intent, getShareChooserListTitleResourceId());
                }
            }
            // True once the selected row is resolved, even when no data block was found and
            // nothing was shared.
            result = true;
        }
        return result;
    }

    /**
     * Subclass hook; returning null selects the default share intent.
     */
    protected Intent getShareIntent(BaseModel selectedItem) {
        return null;
    }

    /**
     * Subclass hook; 0 means no title resource.
     */
    protected int getShareTitleResourceId() {
        return 0;
    }
    /**
     * Subclass hook for the chooser title resource, passed unchanged to Utils.share.
     */
    protected int getShareChooserListTitleResourceId() { return 0; }

    /**
     * Implemented by views that handle their own context menu, and used for both dispatch paths in
     * the static helpers above.
     */
    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu);
        void onContextItemSelected(MenuItem item);
    }


    /**
     * Snapshot of the row picked from an adapter context menu; only position is used by delete and
     * share.
     */
    private static final class SelectedItemInfo {
        private final long id;
        private final int position;
        private final View targetView;
        private SelectedItemInfo(@NonNull View targetView, long id, int position) {
            this.id = id;
            this.position = position;
            this.targetView = targetView;
        }
    }
}
