package com.alradex.android.block.ui;

import android.util.SparseBooleanArray;

/**
 * Interface for containers or ViewGroup deriving groups
 *
 */
public interface UiBlockGroup {

    /**
     * Used for determining the availability of sub instances.
     * @return true if the instance has sub instances
     */
    boolean hasSubBlock();

    /**
     * Get the number of sub instances.
     * @return the number of sub instances
     */
    int getSubBlockCount();

    /**
     * Get an sub instance at the index of an instance list.
     * @return the instance at the requested index if exists. otherwise null.
     */
    UiBlock getSubBlockAt(int index);

    /**
     * Adds an UiBlock component to the container.
     * @param uiBlock an UiBlock instance
     */
    void addBlock(UiBlock uiBlock);

    /**
     * Gets the resource ID for list item layout.
     * @return a resource ID for list item layout
     */
    int getListItemViewResourceId();

    /**
     * Sets an adapter for list blocks
     * @param adapter the adapter for its materials
     */
    void setListBlockAdapter(BaseListAdapter adapter);

    /**
     * Used for determining the availability for list components
     */
    boolean isListSupportedBlock();

    /**
     * Gets the query type of {@link com.alradex.android.block.data.DataBlock} binding to the UI
     */
    int getQueryType();

    /**
     * Sets the query type of {@link com.alradex.android.block.data.DataBlock} binding to the UI
     */
    void setQueryType(int queryType);

    /**
     * To indicate the availability of scrolling towards UP
     */
    boolean canScrollUp();

    // checked-item state for list blocks

    int getCheckedItemCount();
    /**
     * Groups without list support answer with neutral values, such as 0 or false.
     */
    int getCheckedItemPosition();
    /**
     * May return null. SwipeRefreshBlock does so because it tracks no checked items.
     */
    SparseBooleanArray getCheckedItemPositions();
    boolean isItemChecked(int position);
    int setAllItemChecked(boolean check);
    void clearChoices();
}
