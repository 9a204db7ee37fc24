/*
 * Shows a vertical list of text rows in a RecyclerView that the block creates and adds as its
 * child. Callers pass strings, CharSequences or BaseModel items through the set methods. Each of
 * these hides the block when there is nothing to show and either creates the single TextAdapter or
 * hands the new data to setItems. setItems changes the adapter's copy of the list in place with
 * three ordered passes that send per-item change notifications. It then sizes the RecyclerView to
 * the measured total row height when the block's own layout size is MATCH_PARENT or WRAP_CONTENT.
 * Rows use the item layout from the block_itemView attribute, or a plain TextView when that is 0.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VerticalTextListBlock extends FrameBlock {

  /**
   * Resource id of the row layout; 0 means rows are plain TextViews built by createDefaultView.
   */
  private int itemLayoutResId;
  private RecyclerView recyclerView;
  private TextAdapter textAdapter;

  public VerticalTextListBlock(Context context) {
    this(context, null);
  }

  public VerticalTextListBlock(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VerticalTextListBlock(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
    super.arrangeBlock(context, attrs, defStyleAttr);
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UiBlockGroup, 0, 0);
    itemLayoutResId = a.getResourceId(R.styleable.UiBlockGroup_block_itemView, 0);
    a.recycle();

    a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VerticalTextListBlock, 0, 0);
    a.recycle();
  }

  @Override
  protected void initialize() {
    super.initialize();
    LinearLayoutManager ll = new LinearLayoutManager(getContext());
    ll.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView = new RecyclerView(getContext());
    recyclerView.setLayoutParams(
        new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    recyclerView.setLayoutManager(ll);
    addView(recyclerView);
  }

  /**
   * Drops the message when there is no context or the activity is finishing. A context that is not
   * a AlradexBaseActivity is ignored. Otherwise handling moves to the UI thread.
   */
  @Override
  public void handleMessage(@NonNull Message message) {

    Context context = getContext();
    if (context == null)
      return;

    if (context instanceof AlradexBaseActivity) {
      AlradexBaseActivity activity = (AlradexBaseActivity) context;
      if (activity.isFinishing())
        return;

      activity.runOnUiThread(new MessageRunnable(message));
    }
  }

  /**
   * A null or empty list hides the block. The first call gives the list to the adapter's
   * constructor, which copies it without running adjustRecyclerHeight. Later calls go through
   * setItems.
   */
  public void setTextList(List<String> textList) {
    if (textList != null && !textList.isEmpty()) {
      setVisibility(View.VISIBLE);
    } else {
      setVisibility(View.GONE);
    }
    if (textAdapter == null) {
      textAdapter = new TextAdapter(getContext(), textList, itemLayoutResId);
      recyclerView.setAdapter(textAdapter);
    } else {
      textAdapter.setItems(textList);
    }
  }

  public void setTextArray(CharSequence[] textArray) {
    if (textArray != null && textArray.length >= 1) {
      setVisibility(View.VISIBLE);
    } else {
      setVisibility(View.GONE);
    }
    // The adapter is created empty so the array always goes through setItems, including its height
    // adjustment.
    if (textAdapter == null) {
      textAdapter = new TextAdapter(getContext(), null, itemLayoutResId);
      recyclerView.setAdapter(textAdapter);
    }

    textAdapter.setItems(textArray != null ? Arrays.asList(textArray) : null);
  }

  /**
   * Maps each model's value under textKey to a string row. A value that is not a String throws
   * ClassCastException. A null or empty input gives an empty list, which hides the block.
   */
  public void setTextsByItemList(List<BaseModel> itemList, @NonNull String textKey) {
    List<String> textList = new ArrayList<>();
    if (itemList != null && itemList.size() > 0) {
      for (BaseModel item : itemList) {
        textList.add((String) item.get(textKey));
      }
    }
    setTextList(textList);
  }

  public void setTextsByItemArray(BaseModel[] itemArray, @NonNull String textKey) {
    List<String> textList = new ArrayList<>();
    if (itemArray != null && itemArray.length > 0) {
      for (BaseModel item : itemArray) {
        textList.add((String) item.get(textKey));
      }
    }
    setTextList(textList);
  }

  public void setTextsByItemList(List<BaseModel> itemList) {
    setTextsByItemList(itemList, itemLayoutResId);
  }

  /**
   * layoutResId is used only when the adapter does not exist yet. Once it exists, later calls keep
   * its original row layout.
   */
  public void setTextsByItemList(List<BaseModel> itemList, int layoutResId) {
    List<BaseModel> items = new ArrayList<>();
    items.addAll(itemList);
    if (items.isEmpty()) {
      setVisibility(View.GONE);
    } else {
      setVisibility(View.VISIBLE);
    }
    if (textAdapter == null) {
      textAdapter = new TextAdapter(getContext(), null, layoutResId);
      recyclerView.setAdapter(textAdapter);
    }
    textAdapter.setItems(items);
  }

  public void setTextsByItemArray(BaseModel[] itemArray) {
    setTextsByItemArray(itemArray, itemLayoutResId);
  }

  public void setTextsByItemArray(BaseModel[] itemArray, int layoutResId) {
    List<BaseModel> items = new ArrayList<>();
    if (itemArray != null && itemArray.length > 0) {
      items.addAll(Arrays.asList(itemArray));
    }
    if (items.isEmpty()) {
      setVisibility(View.GONE);
    } else {
      setVisibility(View.VISIBLE);
    }
    if (textAdapter == null) {
      textAdapter = new TextAdapter(getContext(), null, layoutResId);
      recyclerView.setAdapter(textAdapter);
    }
    textAdapter.setItems(items);
  }

  private void adjustRecyclerHeight() {
    ViewGroup.LayoutParams params = getLayoutParams();
    // Does nothing until the block has layout params and an adapter exists.
    if (params == null || textAdapter == null)
      return;

    ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
    // Negative sizes are MATCH_PARENT or WRAP_CONTENT. In those cases the width becomes
    // MATCH_PARENT and the height becomes the summed row heights, or 0 when there are no items.
    if (params.width < 0) {
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    }
    if (params.height < 0) {
      int height = 0;
      if (textAdapter.getItemCount() > 0) {
        height = textAdapter.measureContentHeight();
      }
      lp.height = height;
    }
  }

  /**
   * Each text view stays null when the row has no view with that id or the view is not a TextView.
   * A default row only fills text1View.
   */
  private static class TextViewHolder extends RecyclerView.ViewHolder {

    private VerticalTextListBlock block;
    TextView text1View;
    TextView text2View;
    TextView text3View;

    private TextViewHolder(View itemView, VerticalTextListBlock block) {
      super(itemView);
      this.block = block;

      View text1 = itemView.findViewById(R.id.text1);
      if (text1 != null && text1 instanceof TextView) {
        text1View = (TextView) text1;
      }
      View text2 = itemView.findViewById(R.id.text2);
      if (text2 != null && text2 instanceof TextView) {
        text2View = (TextView) text2;
      }
      View text3 = itemView.findViewById(R.id.text3);
      if (text3 != null && text3 instanceof TextView) {
        text3View = (TextView) text3;
      }
    }
  }

  private class TextAdapter extends RecyclerView.Adapter<TextViewHolder> {

    private final Context context;
    /**
     * The adapter's own copy of the data. Caller lists are never kept, and all passes change only
     * this list.
     */
    private final List<Object> items;
    private final int layoutResId;

    private TextAdapter(Context context, List<?> items, int layoutResId) {
      this.context = context;

      this.items = new ArrayList<>();
      if (items != null) {
        this.items.addAll(items);
      }

      this.layoutResId = layoutResId;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // A positive layoutResId inflates that layout for every row; otherwise a default TextView
      // row is built.
      View itemView = layoutResId > 0
          ? inflate(context, layoutResId, null)
          : createDefaultView();
      TextViewHolder holder = new TextViewHolder(itemView, VerticalTextListBlock.this);
      return holder;
    }

    private View createDefaultView() {
      TextView textView = new TextView(context, null, android.R.attr.textViewStyle);
      textView.setId(R.id.text1);
      textView.setLayoutParams(
          new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return textView;
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
      // A position out of range yields null, which matches neither branch, so the row is left
      // unbound. Plain strings reach the CharSequence branch.
      Object item = getItem(position);
      if (item instanceof BaseModel) {
        bindModel(holder, (BaseModel) item);
      } else if (item instanceof CharSequence) {
        holder.text1View.setText((CharSequence) item);
      }
    }

    /**
     * Empty values clear the view's text.
     */
    private void bindModel(TextViewHolder holder, BaseModel item) {
      if (holder.text1View != null) {
        holder.text1View.setText(item.getText1());
      }
      if (holder.text2View != null) {
        holder.text2View.setText(item.getText2());
      }
      if (holder.text3View != null) {
        holder.text3View.setText(item.getText3());
      }
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    public Object getItem(int position) {
      Object item = null;
      try {
        item = items.get(position);
      } catch (IndexOutOfBoundsException e) {
        AlradexLog.e(e, "cannot find image url in position %d", position);
      }
      return item;
    }

    public int measureContentHeight() {
      if (layoutResId > 0) {
        return measureLayoutHeight();
      } else {
        return measureTextHeight();
      }
    }

    /**
     * Reuses one default TextView for every item. Each item is measured unconstrained with
     * measure(0, 0) and the heights are added up.
     */
    private int measureTextHeight() {
      int height = 0;
      TextView textView = (TextView) createDefaultView();
      for (Object item : items) {
        // For a model, only text1 is measured.
        textView.setText(item instanceof BaseModel ? ((BaseModel) item).getText1() : (CharSequence) item);
        textView.measure(0, 0);
        height += textView.getMeasuredHeight();
      }
      return height;
    }

    /**
     * Inflates one row and reuses it for every item. Empty model texts do not overwrite the row,
     * so a text from an earlier item can remain and count in a later item's measurement.
     */
    private int measureLayoutHeight() {
      int height = 0;
      View itemView = inflate(context, layoutResId, null);
      for (Object entry : items) {
        BaseModel item = entry instanceof BaseModel ? (BaseModel) entry : null;
        View text1 = itemView.findViewById(R.id.text1);
        if (item == null) {
          if (text1 instanceof TextView) {
            ((TextView) text1).setText((CharSequence) entry);
          }
        } else if (text1 != null && text1 instanceof TextView && !TextUtils.isEmpty(item.getText1())) {
          ((TextView) text1).setText(item.getText1());
        }
        View text2 = itemView.findViewById(R.id.text2);
        if (item != null && text2 != null && text2 instanceof TextView && !TextUtils.isEmpty(item.getText2())) {
          ((TextView) text2).setText(item.getText2());
        }
        View text3 = itemView.findViewById(R.id.text3);
        if (item != null && text3 != null && text3 instanceof TextView && !TextUtils.isEmpty(item.getText3())) {
          ((TextView) text3).setText(item.getText3());
        }
        // Measured unconstrained, so the height ignores the real width available to the row.
        itemView.measure(0, 0);
        height += itemView.getMeasuredHeight();
      }
      return height;
    }

    /**
     * Null becomes an empty list. The three passes must run in this order: remove, then insert,
     * then reorder, giving per-item change notifications. Example: [A,B,C] to [C,A,D] removes B to
     * give [A,C], inserts D at 2 to give [A,C,D], then moves A from 0 to 1 to give [C,A,D]. Items
     * are compared with equals(), and one given twice is listed twice.
     */
    public void setItems(List<?> items) {
      if (items == null) {
        items = new ArrayList<>();
      }

      removeMissing(items);
      addMissing(items);
      moveToOrder(items);

      adjustRecyclerHeight();
    }

    /**
     * Walks backwards so that removing index i never shifts the indices still to be visited.
     */
    private void removeMissing(List<?> newItems) {
      synchronized (items) {
        for (int i = items.size() - 1; i >= 0; --i) {
          // Removes the copy if the number of equal items from 0 to i is more than the number of
          // copies in the new list. This keeps the earliest copies. Example: old [A,B,A] and new
          // [A]. At i=2, A appears twice in the prefix and once in the new list, so it is removed.
          // At i=1, B is not in the new list, so it is removed. At i=0, A appears once in each, so
          // it is kept, giving [A].
          if (Collections.frequency(items.subList(0, i + 1), items.get(i)) > Collections.frequency(newItems, items.get(i))) {
            removeItem(i);
          }
        }
      }
    }

    private void addMissing(List<?> newItems) {
      synchronized (items) {
        for (int i = 0, size = newItems.size(); i < size; ++i) {
          Object item = newItems.get(i);
          // Inserts at i when the current list has fewer copies of the item than the new list has
          // up to i. Example: [A] to [A,A]. At i=0, the counts are 1 and 1, so nothing happens. At
          // i=1, the counts are 1 and 2, so A is inserted at 1.
          if (Collections.frequency(items, item) < Collections.frequency(newItems.subList(0, i + 1), item)) {
            insertItem(i, item);
          }
        }
      }
    }

    private void moveToOrder(List<?> newItems) {
      synchronized (items) {
        for (int i = newItems.size() - 1; i >= 0; --i) {
          Object item = newItems.get(i);
          int index = items.indexOf(item);
          // indexOf finds the first equal item. The item is moved only when the slot i does not
          // already hold an equal one, so items already in place send no move notification.
          if (index >= 0 && !ObjectsCompat.equals(items.get(i), item)) {
            moveItem(index, i);
          }
        }
      }
    }

    private Object removeItem(int position) {
      Object item = null;
      try {
        item = items.remove(position);
        // The notification comes after the removal, so the RecyclerView sees the list that results
        // from it.
        notifyItemRemoved(position);
      } catch (IndexOutOfBoundsException e) {
        AlradexLog.e(e, "cannot remove item in position %d", position);
      }
      return item;
    }

    private void insertItem(int position, Object item) {
      items.add(position, item);
      notifyItemInserted(position);
    }

    private void moveItem(int src, int dst) {
      try {
        Object item = items.remove(src);
        items.add(dst, item);
        // Removing before adding means dst refers to the list after the item was taken out, which
        // is the meaning notifyItemMoved expects.
        notifyItemMoved(src, dst);
      } catch (IndexOutOfBoundsException e) {
        AlradexLog.e(e, "cannot move item from position %d to position %d", src, dst);
      }
    }
  }

  private class MessageRunnable extends MessageHandler {

    private MessageRunnable(Message message) {
      super(message);
    }

    @Override
    protected boolean handleMessage(Message message) {
      boolean handled = false;

      switch (message.getType()) {
      }

      return handled;
    }
  }
}
