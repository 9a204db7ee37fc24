/*
 * Extends the action-mode wrapper for list multi-selection. It handles select-all and deselect-all
 * itself and passes other menu items and check-state changes to the wrapped callback. Long-clicks
 * are turned off while the mode is active, and all checks are cleared when it ends. The block must
 * be a UiBlockGroup and the wrapped callback a MultiChoiceModeListener, because later methods cast
 * to both.
 */
package com.alradex.android.block.ui;

import android.support.annotation.NonNull;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;

/**
 * An class that forwards actions from {@link AbsListView.MultiChoiceModeListener} to the wrapped callback
 * after or before its own action.
 */
public class MultiChoiceModeWrapper extends ActionModeWrapper implements AbsListView.MultiChoiceModeListener{
    public MultiChoiceModeWrapper(@NonNull UiBlock uiBlock) {
        super(uiBlock);
        // Checked here because the other methods cast uiBlock to UiBlockGroup.
        if (!(uiBlock instanceof UiBlockGroup)) {
            throw new IllegalArgumentException("uiBlock MUST be an instance of UIBlockGroup.");
        }
    }

    @Override
    public void setWrapped(ActionMode.Callback wrapped) {
        // onItemCheckedStateChanged casts the wrapped callback, so null or any other callback type
        // is rejected.
        if (wrapped == null || !(wrapped instanceof AbsListView.MultiChoiceModeListener)) {
            throw new IllegalArgumentException("wrapped MUST be an instance of MultiChoiceModeListener.");
        }
        super.setWrapped(wrapped);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean handled = false;
        // Long-clicks are turned off only when super reports the mode as created.
        if (super.onCreateActionMode(mode, menu)) {
            handled = true;
            uiBlock.getView().setLongClickable(false); // prevent multi-select from being activated again.
        }

        return handled;
    }

    @Override
    protected boolean handleActionItem(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // Both selection actions are consumed here and never reach the wrapped callback.
        if ((R.id.action_select_all) == itemId) {
            if (AlradexLog.DEBUG) AlradexLog.d("action select all.");
            ((UiBlockGroup) uiBlock).setAllItemChecked(true);
            handled = true;
        } else if ((R.id.action_deselect_all) == itemId) {
            if (AlradexLog.DEBUG) AlradexLog.d("action deselect all.");
            ((UiBlockGroup) uiBlock).setAllItemChecked(false);
            handled = true;
        } else {
            handled = super.handleActionItem(mode, item);
        }

        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // After the parent's cleanup, every item is unchecked and the choices are cleared;
        // requestLayout then lets the rows reflect the reset state.
        super.onDestroyActionMode(mode);
        ((UiBlockGroup) uiBlock).setAllItemChecked(false);

        ((UiBlockGroup) uiBlock).clearChoices();
        uiBlock.getView().requestLayout();

        uiBlock.getView().setLongClickable(true); // stop consuming long-clicks.
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        ((AbsListView.MultiChoiceModeListener) wrappedCallback).onItemCheckedStateChanged(mode, position, id, checked);
        int selectedCount = ((UiBlockGroup) uiBlock).getCheckedItemCount();
        if (selectedCount == 0) {
            mode.finish();
        }
    }
}
