package com.alradex.android.block.data;

import android.support.annotation.NonNull;

import com.alradex.android.block.ui.BaseListAdapter;

import java.util.List;

/**
 * {@link ListDataBinder} is an interface having methods that
 * manages {@link BaseListAdapter} related with a {@link DataBlock}.
 */
public interface ListDataBinder {

    /**
     * Sets a {@link BaseListAdapter} to this {@link DataBlock}.
     *
     * @param adapter a {@link BaseListAdapter} to this {@link DataBlock}.
     */
    void setAdapter(@NonNull BaseListAdapter adapter);

    /**
     * Gets a {@link BaseListAdapter}.
     *
     * @return a {@link BaseListAdapter} object.
     */
    BaseListAdapter getAdapter();

    /**
     * Sets a {@link List} of {@link BaseModel} items.
     *
     * @param itemList a {@link List} of {@link BaseModel} items.
     */
    void setItemList(List<BaseModel> itemList);

    /**
     * Invalidates the previously notified information with the new data.
     */
    void invalidate();
}
