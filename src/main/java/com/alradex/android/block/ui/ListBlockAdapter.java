/*
 * An abstract list adapter that inflates one item layout per row and leaves holder creation and
 * binding to subclasses. It keeps its own copy of the items, which getCount and getItem read.
 * Every change notice, whatever position it names, rebinds the whole list through
 * notifyDataSetChanged.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alradex.android.block.data.BaseModel;

import java.util.ArrayList;
import java.util.List;

public abstract class ListBlockAdapter<T extends BaseModel> extends ArrayAdapter<BaseModel>
        implements BaseListAdapter {

    private final LayoutInflater layoutInflater;
    private final int itemViewResId;
    private final List<BaseModel> items;

    private UiBlock uiBlock;

    public ListBlockAdapter(@NonNull Context context, int itemViewResourceId, @Nullable List<T> items) {
        // Resource 0 is passed because getView below does its own inflation.
        super(context, 0);
        // A zero or negative layout id fails here at once instead of on the first inflate.
        if (itemViewResourceId <= 0) {
            throw new IllegalArgumentException("itemViewResourceId MUST be present.");
        }
        layoutInflater = LayoutInflater.from(context);
        itemViewResId = itemViewResourceId;
        // The caller's list is copied, so later changes to it show only after setItemList; a null
        // list starts the adapter empty.
        this.items = new ArrayList<>();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Recycled rows are reused as they are and only a missing row is inflated; binding then
        // runs in both cases.
        if (convertView == null) {
            convertView = newView(parent);
        }
        return bindView(position, convertView, parent);
    }

    protected View newView(@NonNull ViewGroup parent) {
        View itemView = layoutInflater.inflate(itemViewResId, parent, false);

        ListBlockViewHolder viewHolder = createViewHolder(itemView);
        // A subclass may return null, in which case the row has no tag and bindView must not
        // expect one.
        if (viewHolder != null) {
            itemView.setTag(viewHolder);
        }

        return itemView;
    }

    protected abstract View bindView(int position, @NonNull View convertView, @NonNull ViewGroup parent);

    protected abstract ListBlockViewHolder createViewHolder(@NonNull View itemView);

    @NonNull
    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    @Override
    public void notifyItemChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyItemChanged(int position) {
        notifyDataSetChanged();
    }

    @Override
    public void notifyItemInserted(int position) {
        notifyDataSetChanged();
    }

    @Override
    public void notifyItemMoved(int fromPosition, int toPosition) {
        notifyDataSetChanged();
    }

    @Override
    public void notifyItemRangeInserted(int positionStart, int itemCount) {
        notifyDataSetChanged();
    }

    @Override
    public void notifyItemRangeRemoved(int positionStart, int itemCount) {
        notifyDataSetChanged();
    }

    @Override
    public void notifyItemRemoved(int position) {
        notifyDataSetChanged();
    }

    @Override
    public void setItemList(List<BaseModel> items) {
        // The list is cleared before the new items are copied in, so a null argument throws and
        // leaves the adapter empty.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BaseModel getItem(int position) {
        BaseModel baseModel = null;
        // A position outside 0..size-1, including a negative one, returns null rather than
        // throwing.
        try {
            baseModel = items.get(position);
        } catch (IndexOutOfBoundsException ex) {
            // Out of range: return null.
        }
        return baseModel;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when items move.
        return position;
    }

    @Override
    public void setUiBlock(UiBlock uiBlock) {
        this.uiBlock = uiBlock;
    }

    @Override
    public UiBlock getUiBlock() {
        return uiBlock;
    }

    public static abstract class ListBlockViewHolder {

        public final View itemView;

        public ListBlockViewHolder(View itemView) {
            // A null view is rejected, so every holder has a row to work with.
            if (itemView == null) {
                throw new IllegalArgumentException("itemView MUST be present.");
            }
            this.itemView = itemView;
        }
    }
}
