/*
 * Supplies a RecyclerView with rows built from a list of BaseModel items: an optional header row,
 * then the items, then an optional footer row, then an optional progress row while more data
 * loads. A header or footer exists only when its layout resource id is positive, so every
 * conversion between adapter positions and list indices adds or subtracts that one header slot.
 * The owning RecyclerBlock must be attached through setUiBlock before rows are created or bound or
 * the progress row is shown, because those paths read its orientation, choice mode and message
 * queue. setItemList merges a new list into the current one with per-row notifications, while
 * addAll, clear and setItemHeightInPixels refresh the whole list. Subclasses supply the item view
 * holder and the item binding.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.message.MessageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter for {@link RecyclerBlock}.
 *
 * Specifies the resource id of the progress view via
 * {@link #getProgressViewResourceId()}, which has at least
 * android.R.id.progress progress bar.
 *
 */

public abstract class RecyclerBlockAdapter<VH extends RecyclerBlockAdapter.RecyclerBlockViewHolder>
        extends RecyclerView.Adapter<VH> implements BaseListAdapter{
    /**
     * VIEW_TYPE_ITEM is also the key of the first item layout in itemViewResourceIds. Header,
     * footer and progress use 1 to 3, and the empty row uses -1.
     */
    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_FOOTER = 2;
    public static final int VIEW_TYPE_PROGRESS = 3;
    public static final int VIEW_TYPE_EMPTY = -1;

    private final Context context;
    private final LayoutInflater inflater;
    private int headerViewResId;
    private int footerViewResId;
    private final SparseIntArray itemViewResourceIds;
    /**
     * Guards items and progressItemInserted. Java monitors are reentrant, so syncItems can call
     * removeItem(int), which locks again, while already holding this lock.
     */
    private final Object lock = new Object();
    private final List<BaseModel> items = new ArrayList<BaseModel>();
    /**
     * progressBarShown is the requested state. progressItemInserted is whether getItemCount
     * currently counts the extra progress row.
     */
    private boolean progressBarShown;
    private boolean progressItemInserted;
    /**
     * Any non-positive value, such as the initial -1, keeps the inflated size. A positive value
     * overrides the height in vertical lists or the width in horizontal lists at bind time.
     */
    private int itemHeightInPixels;
    private int dividerHeight;
    private RecyclerBlock recyclerBlock;
    private OnItemLongClickListener longClickListener;
    private OnItemClickListener clickListener;
    /**
     * Created on the first row click, then reused and overwritten on every later click.
     */
    private ListSelectedItem lastSelectedItem;


    /**
     * Item layouts are stored by array index, so view type i inflates itemViewResourceIds[i], and
     * an empty array is rejected. A header or footer id of 0 or less leaves that row out. The
     * given list's elements are added to the adapter's own list, and null starts it empty.
     */
    public RecyclerBlockAdapter(@NonNull final Context context,
                                   final int headerViewResourceId, final int footerViewResourceId,
                                   @NonNull final int[] itemViewResourceIds,
                                   @Nullable final List<BaseModel> itemList)
    {
        super();
        if (itemViewResourceIds.length < 1) {
            throw new IllegalArgumentException("itemViewResourceIds MUST be present.");
        }

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemHeightInPixels = -1;
        this.dividerHeight = 0;

        if (itemList != null) items.addAll(itemList);
        headerViewResId = headerViewResourceId;
        footerViewResId = footerViewResourceId;
        this.itemViewResourceIds = new SparseIntArray(itemViewResourceIds.length);

        for (int i = 0; i < itemViewResourceIds.length; i++){
            this.itemViewResourceIds.put(i, itemViewResourceIds[i]);
        }

        // No progress row is counted yet, so this only clears the requested flag and sends no
        // notification.
        resetProgressBar();
    }

    public RecyclerBlockAdapter(@NonNull final Context context,
                                   final int itemViewResourceId, @Nullable final List<BaseModel> itemList)
    {
        // Single-layout form with no header or footer.
        this(context, new int[]{itemViewResourceId}, itemList);
    }

    public RecyclerBlockAdapter(@NonNull final Context context,
                                   @NonNull final int[] itemViewResourceIds,
                                   @Nullable final List<BaseModel> itemList)
    {
        // Passing 0 for both header and footer ids leaves those rows out of every position
        // calculation.
        this(context, 0, 0, itemViewResourceIds, itemList);
    }

    /**
     * Creates a view holder with the given view.
     *
     * @param view the view to bind the view holder
     * @return a view holder instance
     */
    public abstract VH createViewHolder(@NonNull final View view);

    public Context getContext(){
        return context;
    }


    /**
     * Every branch inflates with attachToRoot false so that RecyclerView attaches the view itself.
     * All branches except the empty row then pass the view to updateLayoutParams before building
     * the holder. Header and footer holders come from createHeaderViewHolder and
     * createFooterViewHolder, whose defaults return null.
     */
    @Override
    public VH onCreateViewHolder(final ViewGroup parent, int viewType) {
        VH holder = null;
        View view;

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = inflater.inflate(getItemViewResourceId(viewType), parent, false);
                updateLayoutParams(view, viewType);
                holder = createHeaderViewHolder(view);
                break;

            case VIEW_TYPE_FOOTER:
                view = inflater.inflate(getItemViewResourceId(viewType), parent, false);
                updateLayoutParams(view, viewType);
                holder = createFooterViewHolder(view);
                break;

            case VIEW_TYPE_PROGRESS:
                view = inflater.inflate(getItemViewResourceId(viewType), parent, false);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Reads the attached RecyclerBlock, so setUiBlock must have run first. A vertical
                // list gives the progress row full width and content height; a horizontal list
                // gives the reverse.
                final boolean isVertical = (recyclerBlock.orientation == RecyclerView.VERTICAL);

                lp.width = isVertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = isVertical ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
                updateLayoutParams(view, viewType);
                holder = createProgressViewHolder(view);
                break;

            case VIEW_TYPE_EMPTY:
                final int resId = getEmptyItemViewResourceId();
                // The empty layout is resolved apart from getItemViewResourceId and must be a
                // positive id.
                if (resId <= 0) {
                    throw new IllegalStateException("emptyResourceId MUST be present.");
                }
                view = inflater.inflate(resId, parent, false);
                holder = createEmptyViewHolder(view);
                break;

            case VIEW_TYPE_ITEM:
            default:
                view = inflater.inflate(getItemViewResourceId(viewType), parent, false);
                updateLayoutParams(view, viewType);
                holder = createViewHolder(view);
                break;
        }

        return holder;
    }

    public void setHeaderViewResId(int resId){
        this.headerViewResId = resId;
    }

    public int getHeaderViewResId(){
        return headerViewResId;
    }

    /**
     * Unknown types fall through to the item lookup, and SparseIntArray returns 0 when the key is
     * absent.
     */
    public int getItemViewResourceId(int viewType) {
        int resId;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                resId = headerViewResId;
                break;

            case VIEW_TYPE_FOOTER:
                resId = footerViewResId;
                break;

            case VIEW_TYPE_PROGRESS:
                resId = getProgressViewResourceId();
                break;

            case VIEW_TYPE_ITEM:
            default:
                resId = itemViewResourceIds.get(viewType);
                break;
        }

        return resId;
    }

    /**
     * Per the class contract this layout holds a progress bar with id android.R.id.progress, which
     * ProgressViewHolder looks up.
     */
    public int getProgressViewResourceId() {
        return R.layout.recycler_block_progress;
    }


    /**
     * Hook called after inflation for header, footer, progress and item rows; the default does
     * nothing.
     */
    public void updateLayoutParams(@NonNull View view, int viewType) {

    }



    /**
     * Returns null unless overridden, and onCreateViewHolder returns that value as it is for a
     * header row.
     */
    public VH createHeaderViewHolder(@NonNull final View view){
        return null;
    }

    public VH createFooterViewHolder(@NonNull final View view){
        return null;
    }

    /**
     * The progress holder is handed back through an unchecked cast to VH.
     */
    public VH createProgressViewHolder(@NonNull final View view) {
        return (VH) new ProgressViewHolder(view, this);
    }

    public int getEmptyItemViewResourceId() {
        return R.layout.list_block_empty_view;  //当数据为空的时候显示
    }


    public VH createEmptyViewHolder(@NonNull final View view) {
        return (VH) new EmptyViewHolder(view, this);
    }

    /**
     * Triggers a full refresh, so every bound item picks up the new size on its next bind.
     */
    public void setItemHeightInPixels(int itemHeightInPixels) {
        this.itemHeightInPixels = itemHeightInPixels;
        notifyItemChanged();
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        if(recyclerBlock != null) {
            final int mode = recyclerBlock.choiceMode;
            if (mode == RecyclerBlock.CHOICE_MODE_MULTIPLE || mode == RecyclerBlock.CHOICE_MODE_MULTIPLE_MODAL) {
                holder.itemView.setSelected(recyclerBlock.isItemChecked(position));
            }
        }
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                onBindRecyclerBlockHeaderViewHolder(holder, position);
                break;

            case VIEW_TYPE_ITEM:
                // Item rows need an attached RecyclerBlock for its orientation.
                switch (recyclerBlock.orientation) {
                    case RecyclerView.HORIZONTAL:
                        if (itemHeightInPixels > 0 && holder.itemView.getLayoutParams() != null) {
                            holder.itemView.getLayoutParams().width = itemHeightInPixels;
                        }
                        break;

                    case RecyclerView.VERTICAL:
                        if (itemHeightInPixels > 0 && holder.itemView.getLayoutParams() != null) {
                            holder.itemView.getLayoutParams().height = itemHeightInPixels;
                        }
                        break;
                }

                // The divider is set before subclass binding, so onBindRecyclerBlockViewHolder can
                // still change it.
                handleDivider(holder, position);
                onBindRecyclerBlockViewHolder(holder, position);
                break;
        }
    }

    /**
     * Hides the view with id divider on the first data row and shows it on all others. With a
     * header, position 1 gives 1 - 1 = 0 and is hidden; without a header, position 0 is hidden.
     */
    protected void handleDivider(final VH holder, int position) {
        final View view = holder.itemView.findViewById(R.id.divider);
        if (view != null) {
            view.setVisibility((position - (headerViewResId > 0 ? 1 : 0)) == 0
                    ? View.GONE : View.VISIBLE);
        }
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public void onBindRecyclerBlockHeaderViewHolder(VH holder, int position){

    }

    /**
     * Every row holder registers itself for clicks and long clicks on its root view and reports
     * them through the owning adapter's listeners.
     */
    public static abstract class RecyclerBlockViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private final RecyclerBlockAdapter adapter;

        public RecyclerBlockViewHolder(final View view, final RecyclerBlockAdapter adapter) {
            super(view);
            this.adapter = adapter;

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        /**
         * The click is first recorded in lastSelectedItem with the layout position and getItemId.
         * If no click listener is set, or the listener returns false, a message then goes to the
         * RecyclerBlock through MessageHelper, so a listener returning true suppresses that
         * message.
         */
        @Override
        public void onClick(View v) {
            if (adapter.lastSelectedItem == null) {
                adapter.lastSelectedItem = new ListSelectedItem();
            }
            adapter.lastSelectedItem.setView(v).setPosition(getLayoutPosition()).setId(getItemId());

            if (adapter.clickListener == null ||
                    !adapter.clickListener.onItemClick(v, getLayoutPosition(), getItemId())) {
                MessageHelper.sendMessage(adapter.recyclerBlock);
            }
        }

        /**
         * Reports the long click as consumed only when a listener is set and returns true.
         */
        @Override
        public boolean onLongClick(View v) {
            return (adapter.longClickListener != null &&
                            adapter.longClickListener.onItemLongClick(v, getLayoutPosition(), getItemId()));
        }
    }

    final static class ProgressViewHolder extends RecyclerBlockViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(final View view, RecyclerBlockAdapter adapter) {
            super(view, adapter);
            // findViewById gives null when the layout has no android.R.id.progress view.
            progressBar = view.findViewById(android.R.id.progress);
        }
    }

    final static class EmptyViewHolder extends RecyclerBlockViewHolder {
        TextView textView;

        EmptyViewHolder(final View view, final RecyclerBlockAdapter adapter) {
            super(view, adapter);
            textView = view.findViewById(android.R.id.text1);
        }
    }
    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position, long id);
    }

    public interface OnItemClickListener {
        boolean onItemClick(View view, int position, long id);
    }

    /**
     * This method should be used for customization of the data items.
     *
     * @param viewHolder the ViewHolder for the item
     * @param position
     */
    public abstract void onBindRecyclerBlockViewHolder(final VH viewHolder, int position);

    /**
     * Static entry that forwards to RecyclerBlockDataItemBinder.bind with the same arguments.
     */
    public static void bind(final int fieldType, final View container, final UiBlock uiBlock,
                            final BaseModel item, final String field) {
        RecyclerBlockDataItemBinder.bind(fieldType, container, uiBlock, item, field);
    }

    /**
     * Positions are tested in row order. With a header, three items and a footer, 0 is the header,
     * 1 to 3 are items, 4 is the footer, and 5, present only while the progress row is counted, is
     * progress.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < (headerViewResId > 0 ? 1 : 0)) {
            return VIEW_TYPE_HEADER;
        }

        if (position < items.size() + (headerViewResId > 0 ? 1 : 0)) {
            return items.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_ITEM;
        }

        if (position < items.size() + (headerViewResId > 0 ? 1 : 0)
                + (footerViewResId > 0 ? 1 : 0)) {
            return VIEW_TYPE_FOOTER;
        }

        return VIEW_TYPE_PROGRESS;
    }

    /**
     * False for header, footer and progress positions.
     */
    public boolean isViewTypeItem(int position) {
        return getItemViewType(position) == VIEW_TYPE_ITEM;
    }

    @Override
    public void notifyItemChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void setItemList(final List<BaseModel> items) {
        showProgressBar(false);
        syncItems(items == null ? new ArrayList<BaseModel>() : items);
        updateEmptyState(this.items.isEmpty());
    }

    /**
     * Does nothing until a RecyclerBlock is attached.
     */
    private void updateEmptyState(final boolean isItemsEmpty) {
        if (recyclerBlock != null) {
            if (isItemsEmpty) {
                recyclerBlock.showEmptyView();
            } else {
                recyclerBlock.hideEmptyView();
            }
        }
    }

    /**
     * Removes a counted progress row even when the requested state is already off, where
     * showProgressBar(false) would do nothing.
     */
    public void resetProgressBar() {
        progressBarShown = false;
        removeProgressItem();
    }

    /**
     * Acts only when the requested state changes, so repeated calls with the same value send no
     * notifications.
     */
    public void showProgressBar(boolean toShow) {
        if (progressBarShown != toShow) {
            progressBarShown = toShow;
            if (progressBarShown) {
                insertProgressItem();
            } else {
                removeProgressItem();
            }
        }
    }

    /**
     * Same steps as resetProgressBar: clears the requested state and removes the progress row if
     * it is counted.
     */
    public void arrivedAtTheLastPage() {
        progressBarShown = false;
        removeProgressItem();
    }

    /**
     * The flag is set at once, so getItemCount counts the row immediately. The insertion notice,
     * however, is posted to the RecyclerBlock's queue, and its position, items + header + footer,
     * is computed only when the runnable runs. For example, a header, 10 items and no footer give
     * position 11. An attached RecyclerBlock is required.
     */
    private void insertProgressItem() {
        synchronized (lock) {
            if (!progressItemInserted) {
                progressItemInserted = true;

                recyclerBlock.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemInserted(items.size()
                                + (headerViewResId > 0 ? 1 : 0)
                                + (footerViewResId > 0 ? 1 : 0));
                    }
                });
            }
        }
    }

    /**
     * Unlike insertion, the removal notice is sent at once, at the progress row's position of
     * items + header + footer.
     */
    private void removeProgressItem() {
        synchronized (lock) {
            if (progressItemInserted) {
                progressItemInserted = false;
                notifyItemRemoved(items.size() + (headerViewResId > 0 ? 1 : 0)
                        + (footerViewResId > 0 ? 1 : 0));
            }
        }
    }

    /**
     * Item count plus one each for the header, footer and progress row when present. For example,
     * a header, 5 items, a footer and progress give 8.
     */
    @Override
    public int getItemCount() {
        return items.size() +
                (headerViewResId > 0 ? 1 : 0) +
                (footerViewResId > 0 ? 1 : 0) +
                (progressItemInserted ? 1 : 0);
    }

    /**
     * Types not listed here, including VIEW_TYPE_EMPTY, count 0.
     */
    public int getItemCount(int viewType) {
        int count = 0;
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                count = items.size();
                break;

            case VIEW_TYPE_HEADER:
                count = headerViewResId > 0 ? 1 : 0;
                break;

            case VIEW_TYPE_FOOTER:
                count = footerViewResId > 0 ? 1 : 0;
                break;

            case VIEW_TYPE_PROGRESS:
                count = progressItemInserted ? 1 : 0;
                break;
        }
        return count;
    }

    @Override
    public BaseModel getItem(final int position) {
        BaseModel item = null;
        if (!(headerViewResId > 0 && position < 1)) {
            try {
                item = items.get(Math.max(0, position - (headerViewResId > 0 ? 1 : 0)));
            } catch (IndexOutOfBoundsException e) {
                AlradexLog.e(e, "cannot find item in position %d", position);
            }
        }
        return item;
    }

    @Override
    public long getItemId(final int position) {
        return Math.max(0, position - (headerViewResId > 0 ? 1 : 0)) + 1;
    }

    /**
     * Delete all items in the list and update the empty view, if the data is empty
     */
    public void clear() {
        items.clear();
        notifyItemChanged();
        // The list is now empty, so the empty view is shown whenever a RecyclerBlock is attached.
        updateEmptyState(true);
    }

    /**
     * Matches by equals and removes the first equal element. The lookup and removal run under the
     * lock and the notification after it. Returns false and notifies nothing when the item is
     * absent.
     */
    public boolean removeItem(final BaseModel item) {
        boolean result = false;
        int position = -1;
        synchronized (lock) {
            position = items.indexOf(item);
            if (position > -1) {
                result = items.remove(item);
            }
        }
        if (result && position > -1)
            notifyItemRemoved(position + (headerViewResId > 0 ? 1 : 0));    //由于添加了head的显示，所以要加一

        return result;
    }

    /**
     * Remove an item from the list for position
     *
     * @param position position of the item to delete, On the basis of the list
     * @return The item that was removed
     */
    public BaseModel removeItem(int position) {
        // Out-of-range positions, including negative ones, return null and send no notification.
        BaseModel item = null;
        synchronized (lock) {
            if (position > -1 && position < items.size()) {
                item = items.remove(position);
            }
        }
        if (item != null)
            notifyItemRemoved(position + (headerViewResId > 0 ? 1 : 0));    //由于添加了head的显示，所以要加一

        return item;
    }

    /**
     * Add all the items in the collection to the list and refresh the list
     *
     * @param collection the collection to add
     */
    public void addAll(Collection<? extends BaseModel> collection) {
        // A null collection makes ArrayList.addAll throw NullPointerException.
        synchronized (lock) {
            items.addAll(collection);
        }
        notifyItemChanged();
    }

    /**
     * Add an item to the list for position
     *
     * @param position position of the item
     * @param item the item of add
     */
    public void addItem(int position, final BaseModel item) {
        // Position is a list index from 0 to size inclusive. Outside that range ArrayList.add
        // throws IndexOutOfBoundsException, which is not caught here.
        synchronized (lock) {
            items.add(position, item);
        }
        notifyItemInserted(position + (headerViewResId > 0 ? 1 : 0));   //由于添加了head的显示，所以要加一

    }

    /**
     * Both positions are list indices. toPosition is checked against the size before removal, so
     * it must lie in 0 to size - 1. A bad toPosition or fromPosition is only logged and leaves the
     * list unchanged. With 4 items and a header, moving 0 to 3 puts the first element last and
     * notifies a move from 1 to 4.
     */
    public void moveItem(final int fromPosition, final int toPosition) {
        try {
            final int adjustmentForHeader = headerViewResId > 0 ? 1 : 0;
            if (toPosition < 0 || toPosition >= items.size()) {
                throw new IndexOutOfBoundsException("toPosition: " + toPosition);
            }
            final BaseModel item = items.remove(fromPosition);
            items.add(toPosition, item);
            notifyItemMoved(fromPosition + adjustmentForHeader, toPosition + adjustmentForHeader);
        } catch (IndexOutOfBoundsException e) {
            AlradexLog.e(e, "cannot move item from position %d to position %d", fromPosition, toPosition);
        }


    }

    /**
     * Three passes turn the current list into newItems, comparing by equals: drop items missing
     * from newItems, insert new ones, then move items to their new indices. Each step sends its
     * own row notification.
     */
    private void syncItems(@NonNull final List<BaseModel> newItems) {
        synchronized (lock) {
            removeMissingItems(newItems);
            insertNewItems(newItems);
            reorderItems(newItems);
        }
    }

    private void removeMissingItems(@NonNull final List<BaseModel> newItems) {
        // Walks backwards so that removing index i does not shift the indices still to be visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!newItems.contains(items.get(i))) {
                removeItem(i);
            }
        }
    }

    private void insertNewItems(@NonNull final List<BaseModel> newItems) {
        for (int i = 0, size = newItems.size(); i < size; i++) {
            final BaseModel currentItem = newItems.get(i);
            if (!items.contains(currentItem)) {
                // Clamping keeps the index valid while the list is still shorter than newItems.
                // For current [A, C] and new [A, B, C], B goes in at min(1, 2) = 1. Any remaining
                // order differences are fixed by reorderItems.
                final int position = Math.min(i, items.size());
                items.add(position, currentItem);
                notifyItemInserted(position + (headerViewResId > 0 ? 1 : 0));
            }
        }
    }

    private void reorderItems(@NonNull final List<BaseModel> newItems) {
        // Walks from the end of newItems. indexOf finds only the first equal element, so with
        // duplicate entries only that one is moved.
        for (int newPosition = newItems.size() - 1; newPosition >= 0; newPosition--) {
            final BaseModel item = newItems.get(newPosition);
            final int oldPosition = items.indexOf(item);
            if (oldPosition >= 0 && oldPosition != newPosition) {
                moveItem(oldPosition, newPosition);
            }
        }
    }

    @Override
    public void setUiBlock(final UiBlock uiBlock) {
        // Any other UiBlock, including null, is rejected.
        if (!(uiBlock instanceof RecyclerBlock)) {
            throw new IllegalArgumentException("RecyclerBlockAdapter only supports RecyclerBlock.");
        }
        this.recyclerBlock = (RecyclerBlock) uiBlock;
    }

    @Override
    public UiBlock getUiBlock() {
        return recyclerBlock;
    }

    /**
     * Null until the first row click.
     */
    public ListSelectedItem getLastSelectedItem() {
        return lastSelectedItem;
    }
}
