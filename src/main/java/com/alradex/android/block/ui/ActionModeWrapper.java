/*
 * Sits between the activity's contextual action mode and a callback supplied by a UI block. It
 * forwards each action mode callback to the wrapped one and adds its own behaviour around it. When
 * the wrapped callback creates the mode and the menu has a search item, it builds a SearchView:
 * text changes run searches on the data block tied to the UI block, and closing the view stops
 * them. Clicks go to the wrapped callback first, and only the ones it leaves unhandled reach the
 * built-in add, delete, share and search handling. setWrapped must be called before the mode
 * starts, because the callbacks dereference wrappedCallback.
 */
package com.alradex.android.block.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.DataBlock;

public class ActionModeWrapper implements SearchView.OnQueryTextListener, ActionMode.Callback {

    /**
     * The block the action mode belongs to. It supplies the context, the block id and the block
     * manager used for search and delete, and it is told when the mode ends.
     */
    final UiBlock uiBlock;
    /**
     * Set through setWrapped. The callback methods use it without a null check, so
     * hasWrappedCallback lets callers check it first.
     */
    ActionMode.Callback wrappedCallback;
    /**
     * Data block of the latest search. Non-null means a search may be running, and both onClose
     * and onDestroyActionMode use it to decide whether to stop that search.
     */
    private DataBlock searchBlock;
    private MenuItem searchMenuItem;
    private SearchView searchView;

    public ActionModeWrapper(@NonNull UiBlock block) {
        uiBlock = block;
    }

    public void setWrapped(ActionMode.Callback callback) {
        wrappedCallback = callback;
    }

    public boolean hasWrappedCallback() {
        return wrappedCallback != null;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The data block is looked up again on every text change rather than cached. If none is
        // found, the change is still reported as consumed.
        DataBlock dataBlock = uiBlock.getBlockManager().findDataBlockForUiBlockId(uiBlock.getBlockId());
        if (dataBlock != null) {
            searchBlock = dataBlock;
            // The UI block's id is passed so the search is tied to this block. The third argument
            // is passed as null.
            searchBlock.search(newText, uiBlock.getBlockId(), null);
        }
        return true;
    }

    @Nullable
    public MenuItem getSearchMenuItem() {
        return searchMenuItem;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The search view is set up only when the wrapped callback creates the mode. Returning
        // false here stops the mode from starting, as the ActionMode contract defines.
        if (wrappedCallback.onCreateActionMode(mode, menu)) {
            MenuItem itemSearch = menu.findItem(R.id.action_search);
            // A menu without the search item skips the search setup, so searchView and
            // searchMenuItem stay null.
            if (itemSearch != null) {
                searchView = new SearchView(uiBlock.getContext());
                // Spans the full width when it is later installed as the mode's custom view.
                searchView.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Clearing searchBlock here means onDestroyActionMode will not stop the
                        // search a second time. Returning false lets SearchView carry out its
                        // default close handling.
                        if (searchBlock != null) {
                            searchBlock.stopSearching();
                            searchBlock = null;
                        }
                        return false;
                    }
                });
                searchMenuItem = itemSearch;
            }
            return true;
        }
        return false;
    }

    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/");
        return shareIntent;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // returns the wrapped callback's result
        return wrappedCallback.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Short-circuit: the built-in handling runs only when the wrapped callback returns false,
        // so the callback can take over add, delete, share or search.
        return wrappedCallback.onActionItemClicked(mode, item) || handleActionItem(mode, item);
    }

    protected boolean handleActionItem(ActionMode mode, MenuItem item) {
        // Starts as true so the add and delete branches count as handled. The share, search and
        // unknown-id branches reset it to false.
        boolean isHandled = true;
        int itemId = item.getItemId();
        if (R.id.action_add == itemId) {
            if (AlradexLog.DEBUG) {
                AlradexLog.d("action add.");
            }
        }
        else if (R.id.action_delete == itemId) {
            if (AlradexLog.DEBUG) {
                AlradexLog.d("action delete.");
            }
            // The mode is closed only when a deletion actually happened. If the delete fails, the
            // mode stays open and the selection is kept.
            if (deleteSelectedItems()) {
                mode.finish();
            }
        }
        else if (R.id.action_share == itemId) {
            if (AlradexLog.DEBUG) {
                AlradexLog.d("action share, but not supported for list view.");
            }
            isHandled = false;
        }
        else if (R.id.action_search == itemId) {
            if (AlradexLog.DEBUG) {
                AlradexLog.d("action search.");
            }
            // Hides the search item, installs the search view as the mode's custom view and
            // expands it at once. The click is still reported as unhandled.
            searchMenuItem.setVisible(false);
            mode.setCustomView(searchView);
            searchView.onActionViewExpanded();
            isHandled = false;
        }
        else {
            isHandled = false;
        }
        return isHandled;
    }

    /**
     * Deletes the checked positions from the UI block's data block. It returns false when there is
     * no manager, no data block, the block is not a group, or delete returns null.
     */
    private boolean deleteSelectedItems() {
        boolean isDeleted = false;
        BlockManager blockManager = uiBlock.getBlockManager();
        if (blockManager != null) {
            DataBlock dataBlock = blockManager.findDataBlockForUiBlock(uiBlock);
            if (dataBlock != null && uiBlock instanceof UiBlockGroup) {
                if (dataBlock.delete(null, ((UiBlockGroup) uiBlock).getCheckedItemPositions()) != null) {
                    isDeleted = true;
                }
            }
        }
        return isDeleted;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Stops a live search, removes the custom view and shows the search item again. After
        // onClose has cleared searchBlock, this step is skipped.
        if (searchBlock != null) {
            searchBlock.stopSearching();
            mode.setCustomView(null);
            searchMenuItem.setVisible(true);
        }
        // For ButtonBlock this clears its actionMode, so its next long click can start a new mode.
        // The UI block is told before the wrapped callback sees the end of the mode.
        uiBlock.unregisterContextActionMode();
        wrappedCallback.onDestroyActionMode(mode);
    }
}
