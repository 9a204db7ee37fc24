/*
 * The adapter contract for a list-capable UI block. It links the adapter to its block, gives
 * BaseModel items and ids by position, accepts a new item list, and takes position-based notices
 * of inserts, changes, removals and moves.
 */
package com.alradex.android.block.ui;

import com.alradex.android.block.data.BaseModel;

import java.util.List;

public interface BaseListAdapter {

    void setUiBlock(UiBlock block);
    UiBlock getUiBlock();

    int getItemCount();
    long getItemId(int position);
    BaseModel getItem(int position);

    void setItemList(List<BaseModel> itemList);

    void notifyItemInserted(int position);
    void notifyItemRangeInserted(int positionStart, int itemCount);
    void notifyItemChanged(int position);
    void notifyItemChanged();
    void notifyItemRemoved(int position);
    void notifyItemRangeRemoved(int positionStart, int itemCount);
    void notifyItemMoved(int fromPosition, int toPosition);
}
