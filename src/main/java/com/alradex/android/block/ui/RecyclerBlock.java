/*
 * Makes a RecyclerView act as a configurable list block: the constructor reads layout attributes
 * to pick a grid or staggered layout, spacing, choice mode, paging and swipe support, then
 * installs the animator, decoration and height listener. A BlockManager routes messages to
 * handleMessage, which runs a fresh BlockMessageHandler on the UI thread; that handler acts on the
 * adapter's last selected item to open a detail screen, start a filtered search, forward an image
 * request, show a toast or reload. Item clicks and long clicks come back from the adapter and
 * drive checked-state tracking modelled on AbsListView, including a modal action mode and context
 * menus. NextPageScrollListener asks the data block, or a caller-supplied OnLoadNextPageListener,
 * for the next page as scrolling nears the end. It stays in a loading state until a response whose
 * URL page matches the page it requested.
 */
package com.alradex.android.block.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.ActivityCallerRequestHandler;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.app.AlradexTabLayoutActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.util.NetworkUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as its own item touch listener (a no-op that never intercepts) and as the adapter's click
 * and long-click listener, so every item gesture passes through onItemClick or onItemLongClick.
 */
public class RecyclerBlock extends RecyclerView implements RecyclerView.OnItemTouchListener, RecyclerBlockAdapter.OnItemClickListener,
        RecyclerBlockAdapter.OnItemLongClickListener, UiBlock, UiBlockGroup {

    /**
     * The orientation value is passed unchanged to the grid and staggered layout managers and to
     * the spacing decoration, so these two values must keep matching RecyclerView's own VERTICAL
     * (1) and HORIZONTAL (0).
     */
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 0;
    /**
     * Values of the block_layout attribute. setLayoutType installs no layout manager for any value
     * other than these two.
     */
    public static final int BALANCED = 0, STAGGERED = 1;

    /**
     * Values of the block_choiceMode attribute, numbered the same way as the AbsListView choice
     * modes they imitate.
     */
    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int CHOICE_MODE_MULTIPLE = 2;
    public static final int CHOICE_MODE_MULTIPLE_MODAL = 3;
    public static final int INVALID_POSITION = -1;
    /**
     * Number of global layouts with an unchanged list size after which updateItemHeight stops
     * listening.
     */
    private static final int LAYOUT_PASS_LIMIT = 4;

    BlockManager blockManager;
    String blockId;
    /**
     * Layout fractions kept only for the UiBlock interface. Nothing in this class reads them
     * except toString.
     */
    float yInPercent, xInPercent, widthInPercent, heightInPercent;
    int widthInPixels, heightInPixels;
    int listItemViewResourceId;
    int orientation;
    int dividerHeight;
    int dividerMarginStart;
    int dividerMarginEnd;
    RecyclerBlockAdapter adapter;

    private UiBlock dependency;
    private OnItemClickListener onItemClickListener;
    private int queryType;
    private boolean autoLoadNextPage;
    private NextPageScrollListener scrollListener;
    private ContextMenu.ContextMenuInfo contextMenuInfo;
    private ContextMenuHandler contextMenuHandler;
    private MultiChoiceModeWrapper multiChoiceModeWrapper;
    private ActionMode actionMode;
    /**
     * Kept up to date step by step by setItemChecked and handleItemClick, and set back to 0 by
     * clearChoices. It is never recounted from checkedItems.
     */
    int checkedItemCount;
    private ItemTouchHelper itemTouchHelper;
    private boolean useSwipeAction;
    private GridSpacingItemDecoration decoration;
    private ListBlockContainer listBlockContainer;
    private String emptyMessage;
    private MessageHandleListener messageHandleListener;
    private boolean autoLoadEnabled;
    private OnLoadNextPageListener onLoadNextPageListener;
    /**
     * lastMeasuredSize starts at 0, so the first real layout always counts as a change.
     * layoutPassCount grows only on layouts where the size stayed the same.
     */
    private int lastMeasuredSize, layoutPassCount = 0;
    private int spanCount, spacing, startOffset, endOffset;
    private boolean includeEdge;
    /**
     * Copied from the adapter in setAdapter.
     */
    boolean hasStableIds;
    /**
     * Item size as a fraction of the list's size along its scroll axis. The default of -1 (any
     * value of 0 or less) turns item sizing off.
     */
    private float itemHeightRatio;
    /**
     * Maps an adapter item id to its position. It exists only when the adapter reports stable ids
     * and a choice mode is set.
     */
    LongSparseArray<Integer> checkedItemIds;
    /**
     * Position-to-checked map. setChoiceMode creates it for every mode other than NONE, and the
     * checking methods depend on that.
     */
    SparseBooleanArray checkedItems;
    int choiceMode = CHOICE_MODE_NONE;

    /**
     * A fresh instance is built for each incoming message and handed to runOnUiThread, so all of
     * its work, including launching activities, runs on the main thread.
     */
    private class BlockMessageHandler extends MessageHandler {

        private static final int STATE_IDLE = 0, STATE_LOADING = 1, STATE_FAILED = 2, STATE_LAST_PAGE = 2;

        /**
         * Request code 240 is the one openSelectedDataItem launches with. On RESULT_OK it posts
         * type 769 back to this block, whose handler resets paging and queries again from the
         * start. Other codes are reported as unhandled.
         */
        private final AlradexBaseActivity.OnActivityResultListener activityResultListener = new AlradexBaseActivity.OnActivityResultListener() {
            @Override
            public boolean handleResult(@NonNull AlradexBaseActivity activity, int requestCode, int resultCode, Intent data) {
                boolean handled = true;
                switch (requestCode) {
                    case ActivityConstants.RequestCode.REQUEST_SHOW_DATA:
                        if (resultCode == Activity.RESULT_OK) {
                            MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
                                    .type(MessageType.REQUEST_LOAD_DATA)
                                    .uiBlock(RecyclerBlock.this)
                                    .build());
                        }
                        // Unregisters the listener for this request code whatever the result code,
                        // so each launch gets at most one reload.
                        activity.setOnActivityResultListener(null);
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        };

        private BlockMessageHandler(Message message) {
            super(message);
        }

        @Override
        protected boolean handleMessage(Message message) {
            // The external MessageHandleListener gets the first chance; when it returns true
            // nothing below runs. Every built-in message type, including the reload, also needs an
            // adapter with a last selected item. Without one the message is reported as unhandled.
            boolean handled = true;
            if (RecyclerBlock.this.messageHandleListener == null ||
                    !RecyclerBlock.this.messageHandleListener.handleMessage(message)) {
                if (RecyclerBlock.this.adapter == null || RecyclerBlock.this.adapter.getLastSelectedItem() == null) {
                    handled = false;
                } else {
                    switch (message.getType()) {
                        case MessageType.SEARCH_DATA_WITH_DATA_FIELD_VALUE:
                            handled = startActivityFromMessage(message);
                            break;
                        case MessageType.SHOW_DATA_ITEM:
                            handled = openSelectedDataItem(message);
                            break;
                        case MessageType.SHOW_IMAGE:
                            handled = forwardShowImageToImageBlock(message);
                            break;
                        case MessageType.REQUEST_LOAD_DATA:
                            // Counts as handled even when no data block is bound to this list, in
                            // which case nothing is reloaded.
                            DataBlock dataBlock = RecyclerBlock.this.blockManager.findDataBlockForUiBlock(RecyclerBlock.this);
                            if (dataBlock != null) {
                                dataBlock.resetNetworkRequestInfo();  // reset paging.
                                dataBlock.query(DataBlockHelper.getQueryType(dataBlock), null);
                            }
                            break;
                        case MessageType.SHOW_TOAST:
                            // Argument 0 names a field of the selected item. Its value is cast to
                            // String and shown with a duration of 0, so a field holding a
                            // non-String value fails at the cast.
                            String fieldName = (String) message.getArgumentAtIndex(0);
                            BaseModel item = RecyclerBlock.this.adapter.getItem(
                                    RecyclerBlock.this.adapter.getLastSelectedItem().position);
                            if (item != null && !TextUtils.isEmpty(fieldName)) {
                                ToastUtils.showToast(RecyclerBlock.this.getContext(), (String) item.get(fieldName), 0);
                            }
                            break;
                        default:
                            handled = false;
                            break;
                    }
                }
            }

            return handled;
        }

        /**
         * Searches the selected item's view for its first ImageBlock and re-sends SHOW_IMAGE
         * addressed to that block. It returns false when the row holds no image block.
         */
        private boolean forwardShowImageToImageBlock(@NonNull Message message) {
            boolean handled = false;
            ImageBlock imageBlock = UiBlockHelper.findFirstUiBlock(
                    RecyclerBlock.this.adapter.getLastSelectedItem().view, ImageBlock.class);
            if (imageBlock != null) {
                handled = true;
                AlradexBaseActivity activity = message.getActivity();
                MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
                        .uiBlock(imageBlock)
                        .type(MessageType.SHOW_IMAGE)
                        .build());
            }
            return handled;
        }

        /**
         * Opens AlradexDataItemActivity for the selected item's "id". Only a String id counts; any
         * other value shows the empty-id toast. The result listener is registered before launch so
         * the 240 result can trigger a reload. Returns false without a toast when no data block is
         * found.
         */
        private boolean openSelectedDataItem(@NonNull Message message) {
            // With no BlockManager no data block can be looked up, so the message stays unhandled
            // and no toast is shown.
            if (RecyclerBlock.this.blockManager == null) {
                return false;
            }

            ListSelectedItem lastSelectedItem = RecyclerBlock.this.adapter.getLastSelectedItem();
            BaseModel item = RecyclerBlock.this.adapter.getItem(lastSelectedItem.position);
            Object dataId = (item != null) ? item.get("id") : null;
            // The instanceof test alone already rules out null.
            if (dataId != null && dataId instanceof String) {
                DataBlock dataBlock = RecyclerBlock.this.blockManager.findDataBlockForUiBlock(RecyclerBlock.this);
                if (dataBlock != null) {
                    AlradexBaseActivity activity = message.getActivity();
                    activity.setOnActivityResultListener(this.activityResultListener);
                    Intent intent = new Intent(RecyclerBlock.this.getContext(), AlradexDataItemActivity.class);
                    // These extras tell the detail screen which record, data block, pipeline,
                    // calling block and list to use. The caller uid is the message's target uid.
                    intent.putExtra("__dataId", (String) dataId);
                    intent.putExtra("__dataBlockId", dataBlock.getBlockId());
                    intent.putExtra("__pipelineId", dataBlock.getPipelineId());
                    intent.putExtra("__callerUid", message.getTargetUid());
                    intent.putExtra("__uiBlockId", RecyclerBlock.this.getBlockId());

                    // set activity title with resource string
                    Object arg = message.getArgumentAtIndex(0);
                    // Android resource names cannot contain hyphens, so a name such as
                    // "item-title" is looked up as the string resource "item_title".
                    if (arg != null && arg instanceof String) {
                        intent.putExtra("__title_res_id",
                                Utils.getResourceId(RecyclerBlock.this.getContext(),
                                        ((String) arg).replace("-", "_"),
                                        "string"));
                    }
                    ActivityCompat.startActivityForResult(activity, intent, ActivityConstants.RequestCode.REQUEST_SHOW_DATA, null);
                    return true;
                }
            } else {
                ToastUtils.showToast(RecyclerBlock.this.getContext(), R.string.load_data_item_failed_empty_id);
            }

            return false;
        }

        /**
         * Expected arguments are [0] a field name, [1] the target activity Class, then for
         * tab-layout activities [2] a tab position, followed by the list block id and any field
         * names. For example, a tab activity with ["name", Tabs.class, 2, "list", "a", "b"] gets
         * position 2, uiBlockId "list" and fields [a, b]. A plain activity with ["name",
         * Other.class, "list", "a"] gets uiBlockId "list" and fields [a]. Fewer than four
         * arguments leaves the message unhandled.
         */
        private boolean startActivityFromMessage(@NonNull Message message) {
            boolean handled = false;
            final List<Object> arguments = message.getArgumentList();
            if (arguments.size() >= 4) {
                Class<?> cls = null;
                if (arguments.get(1) != null) {
                    // Argument 1 must hold a Class. A null there only produces the failed-to-start
                    // toast.
                    cls = (Class<?>) arguments.get(1);
                }

                AlradexBaseActivity activity = message.getActivity();
                if (cls == null) {
                    ToastUtils.showToast(activity, R.string.failed_to_start_scene);
                } else {
                    handled = true;
                    boolean isTabLayoutActivity = true;
                    Intent intent = new Intent();
                    // The caller request type tells the started activity to treat the extras as a
                    // filter for a data block.
                    intent.putExtra("__callerUid", message.getTargetUid());  // target Block uid
                    intent.putExtra("__callerRequestType", ActivityConstants.CallerRequest.REQUEST_FILTERED_DATABLOCK);
                    if (AlradexTabLayoutActivity.class.isAssignableFrom(cls)) {
                        if (arguments.get(2) != null) {
                            // Argument 2 is read as the tab index only when it is non-null. A
                            // plain activity reads the list block id from this slot instead.
                            intent.putExtra("__position", ((Integer) arguments.get(2)).intValue());
                        }
                    } else {
                        isTabLayoutActivity = false;
                    }

                    // The offset is 1 for tab activities because of the extra tab-position slot,
                    // so their block id sits at index 3 rather than 2.
                    int dataBlockIndex = 1;
                    if (!isTabLayoutActivity) {
                        dataBlockIndex = 0;
                    }
                    // String.valueOf turns a null id into the text "null" rather than leaving the
                    // extra out.
                    intent.putExtra("__uiBlockId", String.valueOf(arguments.get(dataBlockIndex + 2)));
                    List<Object> fields = arguments.subList(dataBlockIndex + 2 + 1, arguments.size());
                    ArrayList<String> intentFields = new ArrayList<String>();
                    // Entries after the block id that are not Strings are silently dropped from
                    // the field list.
                    for (Object field : fields) {
                        if (field instanceof String) {
                            intentFields.add(String.valueOf(field));
                        }
                    }
                    intent.putStringArrayListExtra("__fields", intentFields);

                    // The selected item's value for the field named in argument 0 goes out with
                    // its type, so the receiver can filter on it.
                    putTypedExtra(getFieldValue(arguments), intent);

                    // in case activity already exists.
                    startActivityOrQuery(activity, cls, intent);
                }
            }
            return handled;
        }

        /**
         * Stores the value's boxed class as "__dataType" next to "__data", so the receiver can
         * read it back with the matching getter. A value of any other type, or null, adds neither
         * extra.
         */
        private void putTypedExtra(Object target, Intent intent) {
            if (target instanceof Integer) {
                intent.putExtra("__dataType", Integer.class);
                intent.putExtra("__data", (Integer) target);
            } else if (target instanceof Long) {
                intent.putExtra("__dataType", Long.class);
                intent.putExtra("__data", (Long) target);
            } else if (target instanceof Float) {
                intent.putExtra("__dataType", Float.class);
                intent.putExtra("__data", (Float) target);
            } else if (target instanceof Double) {
                intent.putExtra("__dataType", Double.class);
                intent.putExtra("__data", (Double) target);
            } else if (target instanceof Boolean) {
                intent.putExtra("__dataType", Boolean.class);
                intent.putExtra("__data", (Boolean) target);
            } else if (target instanceof String) {
                intent.putExtra("__dataType", String.class);
                intent.putExtra("__data", (String) target);
            }
        }

        /**
         * When the current activity already has the target class, the filter is applied in place
         * to the data block found by "__uiBlockId" instead of stacking a second copy. If no
         * BlockManager is found for the activity, it falls back to starting the activity normally.
         */
        private void startActivityOrQuery(AlradexBaseActivity activity, Class<?> activityClass, Intent intent) {

            if (activity.getClass().equals(activityClass)) {
                BlockManager manager = BlockManager.find(activity);
                if (manager != null) {
                    ActivityCallerRequestHandler.handleRequestFilteredDataBlock(intent,
                            manager.findDataBlockForUiBlockId(intent.getStringExtra("__uiBlockId")));
                    return;
                }
            }

            intent.setClass(activity, activityClass);
            ActivityCompat.startActivity(activity, intent, null);
        }

        /**
         * Argument 0 is converted with String.valueOf and used as a field name. When the selected
         * position has no item, the result is "", which putTypedExtra then sends as a String.
         */
        private Object getFieldValue(List<Object> arguments) {
            String fieldName = String.valueOf(arguments.get(0));
            ListSelectedItem lastSelectedItem = RecyclerBlock.this.adapter.getLastSelectedItem();
            BaseModel item = RecyclerBlock.this.adapter.getItem(lastSelectedItem.position);
            Object fieldValue = (item != null) ? item.get(fieldName) : "";
            return fieldValue;
        }

    }

    public RecyclerBlock(Context context) {
        this(context, null);
    }

    public RecyclerBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read before the view is set up, because setupRecyclerView relies on
     * itemHeightRatio, orientation, spacing and offsets filled in by arrangeBlock.
     */
    public RecyclerBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        arrangeBlock(context, attrs, defStyle);
        setupRecyclerView();
    }

    /**
     * Change animations are turned off only when the current animator is a DefaultItemAnimator.
     * Screen elements are recomputed each time the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // disable change animations of the default item animator.
        ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator != null && itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        UiBlockHelper.updateScreenElements(this);
    }

    @Override
    public void onAttachedToActivity() {

    }

    /**
     * Order matters here. orientation must be read before setLayoutType, which applies it.
     * queryType must be read before setUseAutoLoadNextPage, which ignores the flag unless paging
     * is in use. setLayoutType must also come first because NextPageScrollListener captures the
     * layout manager when it is created. setChoiceMode runs while the adapter is still null, so
     * the id map is created later, in setAdapter.
     */
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyle) {
        this.blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyle);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UiBlockGroup, defStyle, 0);
        this.listItemViewResourceId = typedArray.getResourceId(R.styleable.UiBlockGroup_block_itemView, 0);
        this.dividerHeight = typedArray.getDimensionPixelSize(R.styleable.UiBlockGroup_block_dividerHeight, 0);
        this.dividerMarginStart = typedArray.getDimensionPixelSize(R.styleable.UiBlockGroup_block_dividerMarginStart, 0);
        this.dividerMarginEnd = typedArray.getDimensionPixelSize(R.styleable.UiBlockGroup_block_dividerMarginEnd, 0);
        typedArray.recycle();

        typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RecyclerBlock, defStyle, 0);
        setHasFixedSize(typedArray.getBoolean(R.styleable.RecyclerBlock_block_hasFixedSize, true));
        // A span count of 0 or less from the attribute is clamped to 1.
        spanCount = Math.max(1, typedArray.getInteger(R.styleable.RecyclerBlock_block_spanCount, 1));
        spacing = typedArray.getDimensionPixelSize(R.styleable.RecyclerBlock_block_spacing, 0);
        includeEdge = typedArray.getBoolean(R.styleable.RecyclerBlock_block_includeEdge, true);
        orientation = typedArray.getInteger(R.styleable.RecyclerBlock_block_orientation, VERTICAL);
        setLayoutType(typedArray.getInteger(R.styleable.RecyclerBlock_block_layout, BALANCED), this.spanCount);
        setChoiceMode(typedArray.getInteger(R.styleable.RecyclerBlock_block_choiceMode, CHOICE_MODE_NONE));
        queryType = typedArray.getInteger(R.styleable.RecyclerBlock_block_queryType, NetworkRequest.QUERY_TYPE_LOAD_PAGE);
        // When the attribute is absent, auto-loading defaults to on exactly when the query type is
        // page loading.
        setUseAutoLoadNextPage(typedArray.getBoolean(R.styleable.RecyclerBlock_block_useAutoLoadNextPage, queryType == NetworkRequest.QUERY_TYPE_LOAD_PAGE));
        setUseSwipeAction(typedArray.getBoolean(R.styleable.RecyclerBlock_block_useSwipeAction, false));
        // getFraction with both bases set to 1 turns "25%" or "25%p" into 0.25. The default of -1
        // keeps the height listener from being registered.
        this.itemHeightRatio = typedArray.getFraction(R.styleable.RecyclerBlock_block_itemHeight, 1, 1, -1.0f);
        this.emptyMessage = typedArray.getString(R.styleable.RecyclerBlock_block_emptyMessage);
        this.startOffset = typedArray.getDimensionPixelSize(R.styleable.RecyclerBlock_block_startOffset, 0);
        this.endOffset = typedArray.getDimensionPixelSize(R.styleable.RecyclerBlock_block_endOffset, 0);
        typedArray.recycle();
    }

    /**
     * The balanced layout gives each ordinary item one span and every other view type the full
     * row. With spanCount 3, items sit three per row while a header or footer fills a row by
     * itself. The lookup reads this.adapter, so an adapter must be set before any layout pass.
     */
    private void setLayoutType(int layoutType, final int spanCount) {
        switch (layoutType) {
            case BALANCED:
                final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getContext(), spanCount);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (RecyclerBlock.this.adapter.isViewTypeItem(position)) {
                            return 1;
                        } else {
                            return layoutManager.getSpanCount();
                        }
                    }
                });

                layoutManager.setOrientation(orientation);
                layoutManager.setSmoothScrollbarEnabled(true);
                setLayoutManager(layoutManager);
                break;
            case STAGGERED:
                setLayoutManager(new StaggeredGridLayoutManager(spanCount,
                        orientation));
                break;
            default:
                break;
        }
    }

    /**
     * The spacing decoration is created only here, so setStartOffset and setEndOffset may be
     * called only after the constructor has finished.
     */
    private void setupRecyclerView() {
        registerHeightListener();
        // Turning off motion event splitting keeps one multi-touch gesture from being delivered to
        // several item views at once.
        setMotionEventSplittingEnabled(false);
        setClickable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);

        setItemAnimator(new StaggeredAddItemAnimator(getContext(), this));

        this.decoration = new GridSpacingItemDecoration(orientation, includeEdge, spanCount, spacing);
        addItemDecoration(this.decoration);
        setStartOffset(startOffset);
        setEndOffset(endOffset);

        addOnItemTouchListener(this);
    }

    public void setStartOffset(int startOffset) {
        this.decoration.setFirstSpacing(startOffset);
    }

    public void setEndOffset(int endOffset) {
        this.decoration.setLastSpacing(endOffset);
    }

    private void findListBlockContainer() {
        ViewParent parent = getParent();
        if (parent != null && parent instanceof ListBlockContainer) {
            this.listBlockContainer = (ListBlockContainer) parent;
        }
    }

    /**
     * The listener is registered only when a positive item height ratio was configured, and it
     * removes itself in updateItemHeight.
     */
    private void registerHeightListener() {
        if (this.itemHeightRatio > 0) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RecyclerBlock.this.updateItemHeight(this);
                }
            });
        }
    }

    /**
     * Measures along the scroll axis and, on each size change, pushes size × ratio to the adapter.
     * For example, a height of 800 px with a ratio of 0.25 gives 200 px items. When the size
     * repeats, the pass is counted instead, and once four such passes have been seen the listener
     * unregisters itself using the API-level-appropriate method. A size change that arrives before
     * an adapter is set is remembered but not applied until the next change.
     */
    private void updateItemHeight(ViewTreeObserver.OnGlobalLayoutListener listener) {
        final int measuredSize = this.orientation == VERTICAL ? getHeight() : getWidth();
        if (this.lastMeasuredSize == measuredSize) {
            if (++this.layoutPassCount >= LAYOUT_PASS_LIMIT) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                }
            }
        } else {
            this.lastMeasuredSize = measuredSize;
            if (this.adapter != null) {
                this.adapter.setItemHeightInPixels((int) (this.lastMeasuredSize * this.itemHeightRatio));
            }
        }
    }

    public void setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
    }

    /**
     * The container is searched for lazily and only as the direct parent. An empty emptyMessage
     * leaves the container's current message in place.
     */
    void showEmptyView() {
        if (this.listBlockContainer == null) {
            findListBlockContainer();
        }
        if (this.listBlockContainer != null) {
            if (!TextUtils.isEmpty(this.emptyMessage)) {
                this.listBlockContainer.setEmptyMessage(this.emptyMessage);
            }
            this.listBlockContainer.showEmptyView();
        }
    }

    /**
     * Does nothing until showEmptyView has found the container.
     */
    void hideEmptyView() {
        if (this.listBlockContainer != null) {
            this.listBlockContainer.hideEmptyView();
        }
    }

    void clearViews() {
        removeAllViewsInLayout();
        invalidate();
    }

    /**
     * Sends the scroll listener back to page 1 with no pending load, and resets the adapter's
     * progress row.
     */
    public void resetScrollListener() {
        if (this.scrollListener != null) {
            this.scrollListener.resetPaging();
        }
        if (this.adapter != null) {
            this.adapter.resetProgressBar();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewId() {
        return getId();
    }

    @Override
    public float getYInPercent() {
        return this.yInPercent;
    }

    @Override
    public void setYInPercent(float yInPercent) {
        this.yInPercent = yInPercent;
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
    public float getWidthInPercent() {
        return this.widthInPercent;
    }

    @Override
    public void setWidthInPercent(float widthInPercent) {
        this.widthInPercent = widthInPercent;
    }

    @Override
    public float getHeightInPercent() {
        return this.heightInPercent;
    }

    @Override
    public void setHeightInPercent(float heightInPercent) {
        this.heightInPercent = heightInPercent;
    }

    @Override
    public int getWidthInPixels() {
        return this.widthInPixels;
    }

    @Override
    public void setWidthInPixels(int widthInPixels) {
        this.widthInPixels = widthInPixels;
    }

    @Override
    public int getHeightInPixels() {
        return this.heightInPixels;
    }

    @Override
    public void setHeightInPixels(int heightInPixels) {
        this.heightInPixels = heightInPixels;
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    /**
     * setBackground exists from API 16 (Jelly Bean) on. Older devices use the deprecated
     * setBackgroundDrawable.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundWithDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void setBackgroundWithColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundWithResource(int resId) {
        setBackgroundResource(resId);
    }

    @Override
    public void setDependency(UiBlock dependency) {
        this.dependency = dependency;
    }

    @Override
    @Nullable
    public UiBlock getDependency() {
        return this.dependency;
    }

    @Override
    public void setOnUiBlockClickListener(UiBlock.OnUiBlockClickListener listener) {

    }

    @Override
    public boolean handleOnClickUiBlock() {
        return false;
    }

    /**
     * Only callbacks that are also AbsListView.MultiChoiceModeListener are accepted, because the
     * modal choice mode relies on per-item check events. Any other callback is ignored.
     */
    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {
        if (callBack instanceof AbsListView.MultiChoiceModeListener) {
            setMultiChoiceModeListener((AbsListView.MultiChoiceModeListener) callBack);
        }
    }

    /**
     * Only drops the reference to the active mode; it does not finish it.
     */
    @Override
    public void unregisterContextActionMode() {
        this.actionMode = null;
    }

    /**
     * Registering with the activity makes long presses open a context menu whose contents and
     * actions are delegated to the handler. This needs a BlockManager with an activity at the time
     * of the call.
     */
    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler contextMenuHandler) {
        this.contextMenuHandler = contextMenuHandler;
        if (this.blockManager != null && blockManager.getActivity() != null) {
            this.blockManager.getActivity().registerForContextMenu(this);
        }
    }

    @Override
    public void unregisterForContextMenu() {
        this.contextMenuHandler = null;
        if (this.blockManager != null && blockManager.getActivity() != null) {
            this.blockManager.getActivity().unregisterForContextMenu(this);
        }
    }

    /**
     * Returns the info built by handleItemLongClick or showContextMenuForChild. The framework
     * passes it as menuInfo when it builds this view's context menu.
     */
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        if (this.contextMenuHandler != null) {
            this.contextMenuHandler.createContextMenu(menu);
        }
    }

    @Override
    public void onContextItemSelected(MenuItem item) {
        if (this.contextMenuHandler != null) {
            this.contextMenuHandler.contextItemSelected(item);
        }
    }

    @Override
    public void setBlockManager(@NonNull BlockManager blockManager) {
        this.blockManager = blockManager;
    }

    @Override
    public BlockManager getBlockManager() {
        return this.blockManager;
    }

    @Override
    @NonNull
    public String getBlockId() {
        return this.blockId;
    }

    /**
     * Messages for a finishing activity are dropped. All others are posted as a new handler, which
     * runs at once when the caller is already on the UI thread.
     */
    @Override
    public void handleMessage(@NonNull Message message) {
        AlradexBaseActivity activity = message.getActivity();
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new BlockMessageHandler(message));
        }
    }

    @Override
    public boolean hasSubBlock() {
        return false;
    }

    @Override
    public int getSubBlockCount() {
        // Reports -1 rather than 0, to match hasSubBlock returning false.
        return -1;
    }

    @Override
    public UiBlock getSubBlockAt(int index) {
        return null;
    }

    @Override
    public void addBlock(UiBlock uiBlock) {

    }

    @Override
    public int getListItemViewResourceId() {
        return this.listItemViewResourceId;
    }

    /**
     * Only a RecyclerBlockAdapter is accepted. It is given this block, the divider height and both
     * click listeners before being installed, and installing it clears all checked state.
     */
    @Override
    public void setListBlockAdapter(BaseListAdapter adapter) {
        if (adapter != null && adapter instanceof RecyclerBlockAdapter) {
            this.adapter = (RecyclerBlockAdapter) adapter;
            this.adapter.setUiBlock(this);
            this.adapter.setDividerHeight(this.dividerHeight);
            this.adapter.setOnItemLongClickListener(this);
            this.adapter.setOnItemClickListener(this);
            setAdapter(this.adapter);
        }
    }

    @Override
    public boolean isListSupportedBlock() {
        return true;
    }

    @Override
    public int getQueryType() {
        return queryType;
    }

    @Override
    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    /**
     * Direction -1 checks toward the start, so this returns false once the list is scrolled to the
     * top.
     */
    @Override
    public boolean canScrollUp() {
        return this.canScrollVertically(-1);
    }

    /**
     * Returning false means this listener never takes over touch events from the items.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * When the query type is not page loading, only the flag is cleared. When paging is in use,
     * turning the feature on builds a new scroll listener and turning it off removes it along with
     * any external next-page listener. Calling it again with the current value changes nothing.
     */
    public void setUseAutoLoadNextPage(boolean useAutoLoadNextPage) {
        if (this.queryType != NetworkRequest.QUERY_TYPE_LOAD_PAGE) {
            this.autoLoadNextPage = false;
        } else if (this.autoLoadNextPage != useAutoLoadNextPage) {
            this.autoLoadNextPage = useAutoLoadNextPage;
            if (this.autoLoadNextPage) {
                this.scrollListener = new NextPageScrollListener();
                addOnScrollListener(this.scrollListener);
                this.autoLoadEnabled = true;
            } else {
                removeOnScrollListener(this.scrollListener);
                this.scrollListener = null;
                this.onLoadNextPageListener = null;
                this.autoLoadEnabled = false;
            }
        }
    }

    /**
     * Swiping left or right is enabled with dragging off (drag flags 0), and a swipe takes no
     * action. Turning the feature off only drops the helper reference.
     */
    public void setUseSwipeAction(boolean useSwipeAction) {
        if (this.useSwipeAction != useSwipeAction) {
            this.useSwipeAction = useSwipeAction;
            if (this.useSwipeAction) {
                this.itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    }
                });
                this.itemTouchHelper.attachToRecyclerView(this);
            } else {
                this.itemTouchHelper = null;
            }
        }
    }

    /**
     * Takes effect only while a scroll listener exists, so auto-loading must already be on. The
     * name is the query parameter read back from response URLs.
     */
    public void setPageFieldName(@NonNull String fieldName) {
        if (this.scrollListener != null) {
            this.scrollListener.setPageParam(fieldName);
        }
    }

    /**
     * For staggered layouts, returns the smallest of the per-span first positions; spans reporting
     * [5, 3] give 3. It is 0 when no layout manager matches.
     */
    public int getFirstVisiblePosition() {
        int firstVisiblePosition = 0;
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            firstVisiblePosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] firstVisiblePositions = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            if (firstVisiblePositions != null && firstVisiblePositions.length > 0) {
                Arrays.sort(firstVisiblePositions);
                firstVisiblePosition = firstVisiblePositions[0];
            }
        }
        return firstVisiblePosition;
    }

    /**
     * For staggered layouts, returns the largest of the per-span last positions; spans reporting
     * [7, 9] give 9.
     */
    public int getLastVisiblePosition() {
        int lastVisiblePosition = 0;
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            lastVisiblePosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisiblePositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            if (lastVisiblePositions != null && lastVisiblePositions.length > 0) {
                Arrays.sort(lastVisiblePositions);
                lastVisiblePosition = lastVisiblePositions[lastVisiblePositions.length - 1];
            }
        }

        return lastVisiblePosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * An external listener receives the adapter's last selected position and item, not the
     * position argument, and the click then counts as handled. Without one, the click goes to
     * choice handling.
     */
    @Override
    public boolean onItemClick(View itemView, int position, long rowId) {
        boolean handled = true;
        if (onItemClickListener != null) {
            if (this.adapter != null) {
                ListSelectedItem lastSelected = adapter.getLastSelectedItem();
                BaseModel item = adapter.getItem(lastSelected.position);
                onItemClickListener.onItemClick(lastSelected.position, item);
            }
        } else {
            handled = handleItemClick(itemView, position, rowId);
        }
        return handled;
    }

    @Override
    public boolean onItemLongClick(View itemView, int position, long rowId) {
        return handleItemLongClick(itemView, position, rowId);
    }

    /**
     * Always false when no choice mode is set, whatever checkedItems still holds.
     */
    @Override
    public boolean isItemChecked(int position) {
        return this.choiceMode != CHOICE_MODE_NONE && this.checkedItems != null && this.checkedItems.get(position);
    }

    /**
     * A position is returned only in single mode with exactly one recorded entry. In every other
     * case the result is INVALID_POSITION (-1).
     */
    @Override
    public int getCheckedItemPosition() {
        if (this.choiceMode == CHOICE_MODE_SINGLE && this.checkedItems != null && this.checkedItems.size() == 1) {
            return this.checkedItems.keyAt(0);
        }
        return INVALID_POSITION;
    }

    @Override
    public SparseBooleanArray getCheckedItemPositions() {
        if (this.choiceMode != CHOICE_MODE_NONE) {
            return this.checkedItems;
        }
        return null;
    }

    @Override
    public int getCheckedItemCount() {
        return this.checkedItemCount;
    }

    /**
     * Checking starts after the header rows; with 1 header and 10 rows in total, positions 1 to 9
     * are set. It returns the running checked count.
     */
    @Override
    public int setAllItemChecked(boolean checked) {
        if (this.adapter != null) {
            int firstItemPosition = Math.max(0, this.adapter.getItemCount(RecyclerBlockAdapter.VIEW_TYPE_HEADER));
            for (int i = firstItemPosition; i < this.adapter.getItemCount(); i++) {
                setItemChecked(i, checked);
            }
        }

        return getCheckedItemCount();
    }

    /**
     * Resets every kind of checked state, then rebinds visible rows starting at the first visible
     * position. The loop runs while i is below the last visible position.
     */
    @Override
    public void clearChoices() {
        if (this.checkedItems != null) {
            this.checkedItems.clear();
        }
        if (this.checkedItemIds != null) {
            this.checkedItemIds.clear();
        }
        this.checkedItemCount = 0;
        if (this.adapter != null) {
            for (int i = getFirstVisiblePosition(); i < getLastVisiblePosition(); i++) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * LongSparseArray keeps its keys sorted, so the ids come back in ascending order. An empty
     * array is returned when nothing can be tracked.
     */
    public long[] getCheckedItemIds() {
        if (this.choiceMode == CHOICE_MODE_NONE || this.checkedItemIds == null || this.adapter == null) {
            return new long[0];
        }

        final LongSparseArray<Integer> idStates = this.checkedItemIds;
        final int count = idStates.size();
        final long[] ids = new long[count];

        for (int i = 0; i < count; i++) {
            ids[i] = idStates.keyAt(i);
        }

        return ids;
    }

    /**
     * In multiple modes, each position is set independently and the count changes only when a
     * value actually flips. In single mode, checking a row replaces the current selection.
     * Unchecking the checked row clears it, while unchecking any other row changes nothing; for
     * example, with row 4 checked, setItemChecked(2, false) leaves row 4 checked and the count at
     * 1. Each call ends by requesting a layout and rebinding the row.
     */
    public void setItemChecked(int position, boolean value) {
        if (this.choiceMode == CHOICE_MODE_NONE) {
            return;
        }

        // Checking a row in modal mode with no action mode open starts one, which requires a
        // listener supplied through setMultiChoiceModeListener.
        if (value && this.choiceMode == CHOICE_MODE_MULTIPLE_MODAL && actionMode == null) {
            if (this.multiChoiceModeWrapper == null || !this.multiChoiceModeWrapper.hasWrappedCallback()) {
                throw new IllegalStateException("AbsListView: attempted to start selection mode " +
                    "for CHOICE_MODE_MULTIPLE_MODAL but no choice mode callback was supplied. " +
                    "Call setMultiChoiceModeListener to set a callback.");
            }
            if (this.blockManager != null && this.blockManager.getActivity() != null) {
                this.actionMode = this.blockManager.getActivity().startActionMode(
                        this.multiChoiceModeWrapper);
            }
        }

        if (this.choiceMode == CHOICE_MODE_MULTIPLE || this.choiceMode == CHOICE_MODE_MULTIPLE_MODAL) {
            boolean oldValue = this.checkedItems.get(position);
            this.checkedItems.put(position, value);
            if (this.checkedItemIds != null && this.adapter.hasStableIds()) {
                if (value) {
                    this.checkedItemIds.put(this.adapter.getItemId(position), position);
                } else {
                    this.checkedItemIds.delete(this.adapter.getItemId(position));
                }
            }

            if (oldValue != value) {
                if (value) {
                    this.checkedItemCount++;
                } else {
                    this.checkedItemCount--;
                }
            }
            // The action mode callback is told about the change only while a mode is open.
            if (this.actionMode != null) {
                long id = this.adapter.getItemId(position);
                this.multiChoiceModeWrapper.onItemCheckedStateChanged(actionMode, position, id, value);
            }
        } else {
            boolean tracksIds = this.checkedItemIds != null && this.adapter.hasStableIds();
            // The selection is cleared when checking a row, or when unchecking the row that is
            // currently checked.
            if (value || isItemChecked(position)) {
                this.checkedItems.clear();
                if (tracksIds) this.checkedItemIds.clear();
            }
            if (value) {
                this.checkedItems.put(position, true);
                if (tracksIds) {
                    this.checkedItemIds.put(this.adapter.getItemId(position), position);
                }
                this.checkedItemCount = 1;
            } else if (checkedItems.size() == 0 || !checkedItems.valueAt(0)) {
                this.checkedItemCount = 0;
            }
        }

        requestLayout();

        if (this.adapter != null) {
            this.adapter.notifyItemChanged(position);
        }
    }

    /**
     * One wrapper is created and kept, so a later listener replaces the wrapped callback rather
     * than the wrapper the action mode uses.
     */
    public void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener l) {
        if (this.multiChoiceModeWrapper == null) {
            this.multiChoiceModeWrapper = new MultiChoiceModeWrapper(this);
        }
        this.multiChoiceModeWrapper.setWrapped(l);
    }

    /**
     * Changing the mode finishes any open action mode. Switching to modal mode also clears earlier
     * choices and makes the view long-clickable, so a long press can start selection.
     */
    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        if (this.choiceMode != CHOICE_MODE_NONE) {
            if (this.checkedItems == null) {
                this.checkedItems = new SparseBooleanArray(0);
            }

            if (this.checkedItemIds == null && this.adapter != null && this.adapter.hasStableIds()) {
                this.checkedItemIds = new LongSparseArray<Integer>(0);
            }
            if (this.choiceMode == CHOICE_MODE_MULTIPLE_MODAL) {
                clearChoices();
                setLongClickable(true);
            }
        }
    }

    /**
     * Returns true only when an open action mode has taken the click. Multiple mode without a
     * mode, single mode and no choice mode all return false even when the checked state changed.
     */
    private boolean handleItemClick(View child, int position, long rowId) {
        boolean handled = this.choiceMode != CHOICE_MODE_NONE;
        boolean dispatchItemClick = true;
        boolean updated = false;

        if (this.choiceMode != CHOICE_MODE_NONE) {
            if (this.choiceMode == CHOICE_MODE_MULTIPLE ||
                    (this.choiceMode == CHOICE_MODE_MULTIPLE_MODAL && this.actionMode != null)) {
                // Each click in multiple mode flips the row, so the count always goes up or down
                // by one.
                boolean oldValue = this.checkedItems.get(position, false);
                boolean value = !oldValue;
                updated = true;

                // The clicked view is marked selected at once. updateCheckedViews later syncs the
                // checked or activated state of every visible child.
                child.setSelected(value);
                this.checkedItems.put(position, value);
                if (this.checkedItemIds != null && this.adapter.hasStableIds()) {
                    if (value) {
                        this.checkedItemIds.put(this.adapter.getItemId(position), position);
                    } else {
                        this.checkedItemIds.delete(this.adapter.getItemId(position));
                    }
                }
                if (value) {
                    this.checkedItemCount++;
                } else {
                    this.checkedItemCount--;
                }

                if (this.actionMode != null) {
                    this.multiChoiceModeWrapper.onItemCheckedStateChanged(actionMode, position, rowId, value);
                    dispatchItemClick = false;
                }
                handled = true;
            } else if (this.choiceMode == CHOICE_MODE_SINGLE) {
                // In single mode, clicking an unchecked row makes it the only checked row.
                // Clicking the checked row again leaves it checked.
                boolean oldValue = this.checkedItems.get(position, false);
                updated = true;
                if (!oldValue) {
                    this.checkedItems.clear();
                    this.checkedItems.put(position, true);
                    if (this.checkedItemIds != null && this.adapter.hasStableIds()) {
                        this.checkedItemIds.clear();
                        this.checkedItemIds.put(this.adapter.getItemId(position), position);
                    }
                    this.checkedItemCount = 1;
                } else if (this.checkedItems.size() == 0 || !this.checkedItems.valueAt(0)) {
                    this.checkedItemCount = 0;
                }
                handled = true;
            }
        }

        if (updated) {
            updateCheckedViews();
        }
        return handled && !dispatchItemClick;
    }

    /**
     * In modal mode, a long press opens the action mode if none is open and checks the pressed row
     * with haptic feedback. It returns true even when a mode was already open. In other modes, it
     * stores the menu info and calls the superclass version directly, skipping this class's
     * override, which would rebuild the info from a view lookup.
     */
    boolean handleItemLongClick(View child, int position, long rowId) {
        boolean handled = true;

        if (this.choiceMode == CHOICE_MODE_MULTIPLE_MODAL) {
            if (this.actionMode == null && this.blockManager != null && this.blockManager.getActivity() != null) {
                this.actionMode = this.blockManager.getActivity().startActionMode(
                        this.multiChoiceModeWrapper);
                if (this.actionMode != null) {
                    setItemChecked(position, true);
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        } else {
            this.contextMenuInfo = createContextMenuInfo(child, position, rowId);
            handled = super.showContextMenuForChild(RecyclerBlock.this);

            if (handled) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
        return handled;
    }

    /**
     * Without stable ids the position stands in for the id; a row at position 5 reports id 5.
     */
    ContextMenu.ContextMenuInfo createContextMenuInfo(View view, int position, long id) {
        if (this.adapter != null && !this.adapter.hasStableIds()) {
            id = position;
        }

        return new AdapterView.AdapterContextMenuInfo(view, position, id);
    }

    /**
     * Finds the adapter position from the view tree and picks the child at position minus first
     * visible. An id of -1 is replaced by the position. A view that isn't inside a list row gives
     * no menu.
     */
    @Override
    public boolean showContextMenuForChild(View originalView) {
        final int longPressPosition = getPositionForView(originalView);
        if (longPressPosition >= 0) {
            final long longPressId = this.adapter.getItemId(longPressPosition);
            this.contextMenuInfo = createContextMenuInfo(getChildAt(longPressPosition - getFirstVisiblePosition()),
                    longPressPosition, longPressId == -1 ? longPressPosition : longPressId);
            return super.showContextMenuForChild(originalView);
        }

        return false;
    }

    /**
     * Climbs from the view to the ancestor that is a direct child of this list, then adds its
     * child index to the first visible position; index 2 with first visible 10 gives 12. It
     * returns -1 when no child matches, or when an ancestor is not a View and the cast fails.
     */
    public int getPositionForView(View view) {
        View listItem = view;
        int position = INVALID_POSITION;
        try {
            while (!(listItem.getParent()).equals(this)) {
                listItem = (View) listItem.getParent();
            }
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                if (getChildAt(i).equals(listItem)) {
                    position = i + getFirstVisiblePosition();
                    break;
                }
            }
            return position;
        } catch (ClassCastException e) {
            return position;
        }
    }

    /**
     * Assumes child i shows position first visible + i. Checkable rows get setChecked, and any
     * other row gets setActivated, so selector drawables can react.
     */
    private void updateCheckedViews() {
        int offset = getFirstVisiblePosition();
        final int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = this.getChildAt(i);
            final int position = i + offset;

            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checkedItems.get(position));
            } else {
                child.setActivated(checkedItems.get(position));
            }
        }
    }

    /**
     * The stable-id flag is cached and the id map created on demand. Both checked collections are
     * cleared, because their positions and ids belonged to the previous adapter.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            this.hasStableIds = adapter.hasStableIds();
            if (this.choiceMode != CHOICE_MODE_NONE && this.hasStableIds &&
                    this.checkedItemIds == null) {
                this.checkedItemIds = new LongSparseArray<>();
            }
        }

        if (this.checkedItems != null) {
            this.checkedItems.clear();
        }

        if (this.checkedItemIds != null) {
            this.checkedItemIds.clear();
        }
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        // For example, a block with id "list" prints as "<class name> (list)".
        return String.format("%s (%s)", getClass().getName(), getBlockId());
    }

    @Override
    public String toString() {
        return getClass().getName() + " <" +
                "mBlockId=" + this.blockId +
                ", mViewId=" + getId() +
                ", mXInPercent=" + this.xInPercent +
                ", mYInPercent=" + this.yInPercent +
                ", mWidthInPercent=" + this.widthInPercent +
                ", mHeightInPercent=" + this.heightInPercent +
                ", mAdapter=" + this.adapter +
                '>';
    }

    /**
     * Returning true stops BlockMessageHandler from applying its built-in handling to that
     * message.
     */
    public static interface MessageHandleListener {
        public boolean handleMessage(Message message);
    }

    public void setMessageHandleListener(MessageHandleListener listener) {
        this.messageHandleListener = listener;
    }

    public static interface OnItemClickListener {
        void onItemClick(int position, BaseModel item);
    }

    /**
     * The returned value becomes the scroll listener's loading flag. Returning true blocks further
     * calls until notifyNextPageLoaded, and returning false lets the next near-end scroll call
     * again.
     */
    public static interface OnLoadNextPageListener {
        public boolean onLoadNextPage(RecyclerBlock blockView);
    }

    /**
     * A non-null listener forces page loading and makes sure a scroll listener exists, then
     * restores the earlier autoLoadEnabled value. Clearing the listener switches back to a plain
     * load and removes scrolling only when auto-load was not enabled on its own. Otherwise paging
     * falls back to querying the data block.
     */
    public void setOnLoadNextPageListener(OnLoadNextPageListener listener) {
        if (listener != null) {
            boolean oldAutoLoadEnabled = autoLoadEnabled;
            setQueryType(NetworkRequest.QUERY_TYPE_LOAD_PAGE);
            setUseAutoLoadNextPage(true);
            autoLoadEnabled = oldAutoLoadEnabled;
        } else if (autoLoadEnabled == false) {
            setQueryType(NetworkRequest.QUERY_TYPE_LOAD);
            setUseAutoLoadNextPage(false);
        }
        this.onLoadNextPageListener = listener;
    }

    /**
     * Clears the loading flag, so the next scroll near the end calls the external listener again.
     * It has an effect only while such a listener is set.
     */
    public void notifyNextPageLoaded() {
        if (this.onLoadNextPageListener != null) {
            this.scrollListener.loading = false;
        }
    }

    /**
     * Listens for scrolling and also receives the network results of the page queries it starts,
     * so it can tell when a requested page has arrived.
     */
    private final class NextPageScrollListener extends RecyclerView.OnScrollListener
            implements NetworkRequest.NetworkRequestListener {

        private static final String DEFAULT_PAGE_FIELD = "page";
        /**
         * Loading begins once the visible window comes within this many pixels of the end of the
         * scroll range.
         */
        private static final int PRELOAD_OFFSET = 300;

        /**
         * Captured once when the listener is created, so a later change of layout manager is not
         * seen by showProgressBar.
         */
        private final LayoutManager layoutManager;
        private boolean loading;
        /**
         * The page number the data block's request info reported right after the last query. Only
         * a response for this page ends the loading state.
         */
        private int requestedPage;
        private long requestStartTime;
        private boolean lastPageReached;
        /**
         * Cached after the first successful lookup.
         */
        private DataBlock dataBlock;
        private String pageField = DEFAULT_PAGE_FIELD;  // default value

        /**
         * Responses are assumed to be JSON objects. Only the URL is used afterwards.
         */
        @Override
        public void onResponse(int method, String url, Object response) {
            handlePageResponse(method, url, (JSONObject) response);
        }

        private NextPageScrollListener() {
            this.layoutManager = RecyclerBlock.this.getLayoutManager();
            resetPaging();
        }

        /**
         * Starts at page 1 with no pending load and without the last-page mark.
         */
        private void resetPaging() {
            this.requestedPage = 1;
            this.loading = false;
            lastPageReached = false;
        }

        private void setPageParam(@NonNull String pageField) {
            this.pageField = pageField;
        }

        /**
         * Looks for a data block bound to this list, then for one bound to its dependency, and
         * caches the result. When neither exists, the listener unregisters itself and clears the
         * outer field, so page loading stops.
         */
        @Nullable
        private DataBlock findDataBlock() {
            DataBlock dataBlock = null;
            if (this.dataBlock == null && RecyclerBlock.this.blockManager != null) {
                this.dataBlock = RecyclerBlock.this.blockManager.findDataBlockForUiBlock(RecyclerBlock.this);
                if (this.dataBlock == null) {
                    UiBlock dependency = RecyclerBlock.this.getDependency();
                    if (dependency != null) {
                        this.dataBlock = RecyclerBlock.this.blockManager.findDataBlockForUiBlock(dependency);
                    }
                }
            }
            if (this.dataBlock != null) {
                dataBlock = this.dataBlock;
            } else {
                RecyclerBlock.this.removeOnScrollListener(this);
                RecyclerBlock.this.scrollListener = null;  // remove this listener.
            }
            return dataBlock;
        }

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // An external next-page listener takes precedence over querying the data block. That
            // path ignores lastPageReached, because it has no page tracking.
            if (RecyclerBlock.this.onLoadNextPageListener != null) {
                if (!loading && isNearEnd(rv)) {
                    this.loading = RecyclerBlock.this.onLoadNextPageListener.onLoadNextPage(RecyclerBlock.this);
                }
            } else {
                if (!lastPageReached && !loading && isNearEnd(rv)) {
                    // Set before the query starts, so scroll events during the request cannot
                    // start another one. Every path that makes no request sets it back to false.
                    this.loading = true;
                    DataBlock dataBlock = findDataBlock();
                    if (dataBlock != null) {
                        this.requestStartTime = System.nanoTime();
                        // A null return means no request was made, so no progress row is shown and
                        // loading is released at once.
                        if (dataBlock.query(NetworkRequest.QUERY_TYPE_LOAD_PAGE, this) != null) {
                            showProgressBar(true);
                            this.requestedPage = dataBlock.getNetworkRequestInfo().getPage();
                            if (AlradexLog.DEBUG) {
                                AlradexLog.d("request next page: %d", this.requestedPage);
                            }
                        } else {
                            this.loading = false;
                        }
                    } else {
                        this.loading = false;
                    }
                }
            }

        }

        /**
         * Near the end means the offset has reached range − preload − view size. With a range of
         * 5000, a view of 1000 and an offset of 3700, the threshold is 3700, so loading starts.
         */
        private boolean isNearEnd(RecyclerView rv) {
            final int scrollOffset = (RecyclerBlock.this.orientation == VERTICAL) ?
                    rv.computeVerticalScrollOffset() : rv.computeHorizontalScrollOffset();
            final int scrollRange = (RecyclerBlock.this.orientation == VERTICAL) ?
                    rv.computeVerticalScrollRange() : rv.computeHorizontalScrollRange();
            final int viewSize = (RecyclerBlock.this.orientation == VERTICAL) ?
                    rv.getHeight() : rv.getWidth();
            return scrollOffset >= (scrollRange - PRELOAD_OFFSET) - viewSize;
        }

        /**
         * Staggered layouts get no progress row at the end.
         */
        private void showProgressBar(boolean show) {
            if (!(this.layoutManager instanceof StaggeredGridLayoutManager)) {
                RecyclerBlock.this.adapter.showProgressBar(show);
            }
        }

        /**
         * Reads the configured page parameter from the URL; "...?page=3" gives 3. A missing
         * parameter or a non-numeric value gives -1, which never matches a requested page.
         */
        private int parsePage(@NonNull String url) {
            int page = -1;
            String pageParam = NetworkUtils.getValueOfQueryString(url, this.pageField);
            if (!TextUtils.isEmpty(pageParam)) {
                try {
                    page = Integer.valueOf(pageParam);
                } catch (NumberFormatException e) {
                    AlradexLog.e(e, "cannot parse page value from url.");
                }
            }
            return page;
        }

        /**
         * Only a result for the requested page settles the load. It marks the last page on the
         * adapter or hides the progress row, then releases loading. Results for other pages are
         * only logged.
         */
        private void handlePageUrl(String url) {
            int page = parsePage(url);
            if (page == this.requestedPage) {
                DataBlock dataBlock = findDataBlock();
                if (dataBlock != null) {
                    this.lastPageReached = dataBlock.getNetworkRequestInfo().arrivedAtTheLastPage();
                    if (this.lastPageReached) {
                        RecyclerBlock.this.adapter.arrivedAtTheLastPage();
                    } else {
                        showProgressBar(false);
                    }
                }
                this.loading = false;
            }
            if (AlradexLog.DEBUG) {
                AlradexLog.d("page: %s, requested page: %d.", page, this.requestedPage);
            }
        }

        public void handlePageResponse(int method, String url, JSONObject response) {
            handlePageUrl(url);
        }

        /**
         * Errors take the same path as successes, so a failed request for the requested page still
         * releases loading and rechecks the last-page state.
         */
        @Override
        public void onErrorResponse(int method, String url, Exception error) {
            handlePageUrl(url);
        }

    }

}
