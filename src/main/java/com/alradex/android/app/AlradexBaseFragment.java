/*
 * Base fragment that inflates a subclass layout, finds the block views inside it and registers
 * them with a BlockManager and MessageManager bound to this fragment. The subclass's messages,
 * data blocks and pipeline blocks are registered the same way. onCreateView runs a fixed sequence
 * of managers, messages, UI blocks, data and pipeline blocks and the search message, then
 * startWorks, with subclass hooks between the steps. startWorks loads ads and either reuses data
 * restored from the saved state or asks data blocks to query. Lifecycle callbacks are forwarded to
 * map and web blocks and to the onScene hooks, and onDestroy unbinds the managers, the handler and
 * the sign-in receiver. Search submits pass through a delaying Handler that sends a SEARCH_DATA
 * message, and back presses try the action view, the floating menu, then web and map blocks.
 */
package com.alradex.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.block.data.JsonDataBlock;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.block.ui.AdBlock;
import com.alradex.android.block.ui.ContextMenuHandler;
import com.alradex.android.block.ui.FragmentRootBlock;
import com.alradex.android.block.ui.MapListBlock;
import com.alradex.android.block.ui.UiBlock;
import com.alradex.android.block.ui.WebBlock;
import com.alradex.android.block.ui.WebBlockContainer;
import com.alradex.android.block.ui.WebMapBlock;
import com.alradex.android.constants.AuthenticationConstants;
import com.alradex.android.menu.FloatingMenu;
import com.alradex.android.menu.FloatingMenuHelper;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageManager;
import com.alradex.android.message.MessageType;
import com.alradex.android.util.MessageHandlerUtils;
import com.alradex.android.util.MessageUtils;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply content by overriding the null or zero returning getters, such as the layout,
 * menu, message list, block lists, search block and fields, and ids of data to keep across
 * recreation. The base class registers and drives whatever they return.
 */
public abstract class AlradexBaseFragment extends Fragment
        implements android.support.v7.widget.SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener, UiBlock.OnUiBlockClickListener {

    /**
     * Search queries wait this long before delivery, and each new post removes the pending one.
     * Two submits 200 ms apart therefore send only the second.
     */
    private static final long QUERY_DELAY_MS = 500;
    /**
     * The what code of the delayed search message, and the only code SearchHandler handles.
     */
    private static final int MSG_QUERY = 1;

    /**
     * Key under which a block's save time is stored; block id "list" gives "list#stored". The data
     * itself is stored under the bare block id.
     */
    private static final String STORED_KEY_FORMAT = "%s#stored";

    // space for Managers and helpers
    protected BlockManager mBlockManager;
    /**
     * Both managers are obtained in setUpManagers and stay null when onCreateView found no live
     * AlradexBaseActivity.
     */
    protected MessageManager mMessageManager;

	/**
	 * Set by bindUiBlocks to the first UiBlock found in the layout, which must be a
	 * FragmentRootBlock; getRootBlockId reads it.
	 */
	private FragmentRootBlock rootBlock;
	/**
	 * Built lazily by getUid, and left empty while the fragment has no usable activity.
	 */
	private String uid;
    /**
     * Fixed at create time: true when getFloatingMenuItemList returned a non-null list.
     */
    private boolean floatingMenuEnabled;
    private boolean menuVisible = true;
    private View rootView;
    /**
     * Kept from onCreateView so startWorks can read restored block data and save times after
     * initialization.
     */
    private Bundle savedState;
    /**
     * Stays null unless a search block id and a non-empty field list resolve; submits are ignored
     * while it is null.
     */
    private Message searchMessage;
    /**
     * Set when the search action view expands and cleared by the first submit or by collapse, so
     * an empty first submit can be rejected.
     */
    private boolean searchExpanded;
    /**
     * Last query actually delivered by SearchHandler; collapse uses it to decide whether an empty
     * query must reset the search.
     */
    private String searchQuery;
    /**
     * Created in setUpManagers with the callback from getWeakReferenceHandler and quit in
     * cleanUpBlocks.
     */
    private Handler handler;
    private BroadcastReceiver signInReceiver;

    public abstract int getLayoutResourceId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before any block work, because startWorks runs later in this call and reads it to
        // restore data.
        savedState = savedInstanceState;

        View v = inflater.inflate(getLayoutResourceId(), container, false);

        AlradexBaseActivity activity = getBaseActivity();
        // Without a live AlradexBaseActivity, only the inflated view is returned. rootView stays
        // null, and no managers, handler, receiver or blocks are set up.
        if(activity == null) return v;

        this.rootView = v;
        // An options menu is requested only for a positive menu resource id; 0 from the default
        // getMenuResourceId means no menu.
        setHasOptionsMenu(getMenuResourceId() > 0);
        setFloatingMenuEnabled(getFloatingMenuItemList(activity) != null);

        // initializeBlocks must come before startWorks, which iterates over the blocks it
        // registered. onPostInitialized and onSceneCreated therefore see every block registered
        // but nothing queried yet.
        onPreInitialized();
        initializeBlocks();
        onPostInitialized(savedInstanceState);
        onSceneCreated(savedInstanceState);
        onPreWorkStarted();
        startWorks();
        onPostWorkStarted();

        return v;
    }

    private void setFloatingMenuEnabled(boolean isEnabled) {
        this.floatingMenuEnabled = isEnabled;
    }

    @Nullable
    @Override
    public View getView() {
        // Returns the view kept here rather than the framework's, so it is null when onCreateView
        // ran without a live base activity.
        return rootView;
    }

    /**
     * Default 0; applyFragmentTitleIfExists passes it to the activity unchanged.
     */
    protected int getTitleResourceId() {
        return 0;
    }

    /**
     * Use this method to enforce corresponding activity to show title this fragment specified.
     */
    public void applyFragmentTitleIfExists() {
        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof AlradexBaseActivity) {
            ((AlradexBaseActivity) activity).setActionBarTitle(getTitleResourceId());
        }
    }

    protected void onPreInitialized() {}

    /**
     * The order matters: managers come first since every later step uses them. UI blocks must be
     * registered before setUpSearchMessage, which looks its block up by id in the BlockManager.
     */
    private void initializeBlocks() {
        // set up managers, the message handler and the sign-in receiver
        setUpManagers();

        // put Messages into MessageManager
        putMessages();

        // put UiBlocks into BlockManager and bind their listeners
        bindUiBlocks();

        // put DataBlocks into BlockManager
        putDataBlocks();

        // put PipelineBlocks into BlockManager
        putPipelineBlocks();

        // setup search message
        setUpSearchMessage();
    }

    /**
     * Default does not consume block clicks; bindUiBlocks sets this fragment as the click listener
     * of each block, so subclasses override this to react.
     */
    @Override
    public boolean onUiBlockClick(UiBlock uiBlock) {
        return false;
    }

    private void setUpManagers() {
        mMessageManager = MessageManager.setFragment(this);
        mBlockManager = BlockManager.setFragment(this);
        // The Handler delegates messages to the returned callback. A subclass replacing it must
        // still handle MSG_QUERY for search to work.
        handler = new Handler(getWeakReferenceHandler());
        registerSignInReceiver();
    }

    /**
     * Defaults to SearchHandler, which forwards delayed queries as the search message.
     */
    protected WeakReferencedHandler getWeakReferenceHandler() {
        return new SearchHandler(this);
    }

    /**
     * The receiver is registered only when a context is present, with LocalBroadcastManager, which
     * sign-in and sign-out are sent through. Both rebuild the messages.
     */
    private void registerSignInReceiver() {
        Context context = getContext();
        if(context != null) {
            // Unregistering first means a repeated call replaces the previous receiver instead of
            // adding a second one.
            unregisterSignInReceiver();
            signInReceiver = new SignInReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.alradex.android.intent.action.message.SIGN_IN");
            filter.addAction("com.alradex.android.intent.action.message.SIGN_OUT");
            LocalBroadcastManager.getInstance(context).registerReceiver(signInReceiver, filter);
        }
    }

    private void unregisterSignInReceiver() {
        if(signInReceiver != null) {
            // Unregistering a receiver that LocalBroadcastManager does not hold raises
            // IllegalArgumentException, which is only logged here.
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(signInReceiver);
            } catch (IllegalArgumentException e) {
                AlradexLog.e(e, "failed to unregister receiver, or already unregistered.");
            }
        }
    }

    /**
     * Items are added only while the fragment is shown, a floating menu was enabled at create time
     * and the menu is visible. The menu is then invalidated to redraw.
     */
    public void performCreateFloatingMenu(FloatingMenu instance) {
        if(!isHidden() && floatingMenuEnabled && menuVisible) {
            addFloatingMenuItems(instance);
            instance.invalidate();
        }
    }

    private void addFloatingMenuItems(FloatingMenu menu) {
        AlradexBaseActivity activity = getBaseActivity();
        if(activity != null) {
            List<FloatingMenu.Menu> subMenuList = getFloatingMenuItemList(activity);
            // A null or empty item list leaves the floating menu untouched.
            if(subMenuList == null || subMenuList.isEmpty()) return;
            menu.addMenu(subMenuList);
        }
    }

    /**
     * Mirror of addFloatingMenuItems, removing the same item list the subclass returns.
     */
    private void removeFloatingMenuItems(FloatingMenu menu) {
        AlradexBaseActivity activity = getBaseActivity();
        if(activity != null) {
            List<FloatingMenu.Menu> subMenuList = getFloatingMenuItemList(activity);
            if(subMenuList == null || subMenuList.isEmpty()) return;
            menu.removeMenu(subMenuList);
        }
    }

    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
        updateMenuVisibility(isVisible);
    }

    private void updateMenuVisibility(boolean isVisible) {
        // Reacts only to a real change. The options menu is rebuilt only for fragments with a
        // floating menu that are attached and not hidden.
        if(menuVisible != isVisible) {
            menuVisible = isVisible;
            if(floatingMenuEnabled && isAdded() && !isHidden()) {
                // call onPrepareOptionsMenu to update its contents
                ActivityCompat.invalidateOptionsMenu(getActivity());
            }
        }
    }

    protected List<FloatingMenu.Menu> getFloatingMenuItemList(AlradexBaseActivity activity) {
        return null;
    }

    /**
     * The activity is cast to AlradexBaseActivity before the hook runs; null entries in the
     * returned list are skipped.
     */
    void putMessages() {
        List<Message> messageList = getMessageList((AlradexBaseActivity) getActivity());
        if(messageList != null) {
            for (Message msg : messageList) {
                if(msg == null) continue;
                mMessageManager.put(msg);
            }
        }
    }

    protected List<Message> getMessageList(AlradexBaseActivity activity) {
        return null;
    }

    void bindUiBlocks() {
        if(AlradexLog.DEBUG) AlradexLog.d("updating BlockManager with UiBlocks");

        // A depth-first search for the first UiBlock in the inflated layout. Anything other than a
        // FragmentRootBlock there is a layout error and throws.
        UiBlock root = findRootBlock(rootView);
        if(root == null || !(root instanceof FragmentRootBlock)) {
            throw new IllegalStateException("RootBlock must be placed on top of layout view hierarchy.");
        }
        rootBlock = (FragmentRootBlock) root;
        // Registration starts at the root block's view, so only blocks inside its subtree are
        // registered.
        registerUiBlocks(root.getView());
        // The click listener is set on every UiBlock listed by the manager found for this
        // fragment, which includes the blocks just registered.
        for(UiBlock block : BlockManager.find(this).getUiBlockList()) {
            block.setOnUiBlockClickListener(this);
        }

        registerContextHandlers(mBlockManager, getActionModeCallbackMap((AlradexBaseActivity) getActivity()),
                getContextMenuHandlerMap((AlradexBaseActivity) getActivity()));

        if(AlradexLog.DEBUG) AlradexLog.d("done.");
    }

    /** Shared with AlradexBaseActivity: ids without a registered UiBlock are skipped. */
    static void registerContextHandlers(BlockManager blockManager, Map<String, ActionMode.Callback> actionModeMap,
                                        Map<String, ContextMenuHandler> contextMenuMap) {
        // Register list items/views for ActionMode
        if (actionModeMap != null) {
            // Keys are UiBlock ids as stored in the given BlockManager.
            for (String key : actionModeMap.keySet()) {
                UiBlock uiBlock = blockManager.getUiBlock(key);
                if (uiBlock == null) continue;
                uiBlock.registerForContextActionMode(actionModeMap.get(key));
            }
        }

        // Register list items/views for ContextMenu in a list.
        if (contextMenuMap != null) {
            for (String key : contextMenuMap.keySet()) {
                UiBlock uiBlock = blockManager.getUiBlock(key);
                if (uiBlock == null) continue;
                uiBlock.registerForContextMenu(contextMenuMap.get(key));
            }
        }
    }

    /**
     * Pre-order traversal: a view that is a UiBlock is returned without looking at its children.
     * Otherwise children are searched in order and the first hit ends the loop; null means no
     * UiBlock anywhere.
     */
    private UiBlock findRootBlock(View view) {
        UiBlock uiBlock = null;
        if(view instanceof UiBlock) {
            uiBlock = (UiBlock) view;
        } else if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++) {
                uiBlock = findRootBlock(group.getChildAt(i));
                if(uiBlock != null) break;
            }
        }
        return uiBlock;
    }

    /**
     * Walks the whole subtree and registers every UiBlock, including blocks nested inside other
     * blocks. A parent is registered before its children.
     */
    private void registerUiBlocks(View v) {
        if(v instanceof ViewGroup) {
            if(v instanceof UiBlock) {
                if(v instanceof WebBlockContainer) {
                    ((WebBlockContainer) v).setListener(new WebBlockContainer.WebBlockContainerListener() {
                        @Override
                        public void onExitRequested() {
                            // An exit request from a web container runs the fragment's back chain,
                            // which may go back in a web block or ask to finish the activity.
                            AlradexBaseFragment.this.onBackPressed();
                        }
                    });
                }
                mBlockManager.putUiBlock((UiBlock)v);
            }
            ViewGroup vg = (ViewGroup)v;
            for(int i = 0; i < vg.getChildCount(); i++) {
                registerUiBlocks(vg.getChildAt(i));
            }
        } else {
            // Leaf views are registered when they are blocks themselves.
            if(v instanceof UiBlock) mBlockManager.putUiBlock((UiBlock)v);
        }
    }

    /**
     * Default null: no block is registered for ActionMode.
     */
    public Map<String, ActionMode.Callback> getActionModeCallbackMap(AlradexBaseActivity activity) {
        return null;
    }

    /**
     * Default null: no block is registered for context menus.
     */
    public Map<String, ContextMenuHandler> getContextMenuHandlerMap(AlradexBaseActivity activity) {
        return null;
    }

    void putDataBlocks() {
        if(AlradexLog.DEBUG) AlradexLog.d("updating BlockManager with DataBlocks");

        // Null entries are skipped, and a null list registers nothing.
        List<DataBlock> dataBlockList = getDataBlockList((AlradexBaseActivity) getActivity());
        if(dataBlockList != null) {
            for (DataBlock dataBlock : dataBlockList) {
                if(dataBlock == null) continue;
                mBlockManager.putDataBlock(dataBlock);
            }
        }

        if(AlradexLog.DEBUG) AlradexLog.d("done.");
    }

    protected List<DataBlock> getDataBlockList(AlradexBaseActivity activity) {
        return null;
    }

    void putPipelineBlocks() {
        if(AlradexLog.DEBUG) AlradexLog.d("updating BlockManager with PipelineBlocks");

        // Same handling as data blocks: null list or null entries are ignored.
        List<PipelineBlock> pipelineBlockList = getPipelineBlockList((AlradexBaseActivity) getActivity());
        if(pipelineBlockList != null) {
            for (PipelineBlock pipelineBlock : pipelineBlockList) {
                if(pipelineBlock == null) continue;
                mBlockManager.putPipelineBlock(pipelineBlock);
            }
        }

        if(AlradexLog.DEBUG) AlradexLog.d("done.");
    }

    protected List<PipelineBlock> getPipelineBlockList(AlradexBaseActivity activity) {
        return null;
    }

    /**
     * A search message is built only when the block id is non-empty, the block is registered and
     * the field list is non-empty. Its arguments are the block followed by the field names, and
     * the query text is attached later as an extra by SearchHandler.
     */
    void setUpSearchMessage() {
        String blockId = getUiBlockIdToSearch();
        if(!TextUtils.isEmpty(blockId)) {
            UiBlock uiBlock = mBlockManager.getUiBlock(blockId);
            if(uiBlock != null) {
                List<String> fieldList = getFieldNameListToSearch();
                if(fieldList != null && !fieldList.isEmpty()) {
                    searchMessage = new Message.Builder((AlradexBaseActivity) getActivity(), getUid())
                            .type(MessageType.SEARCH_DATA)
                            .addArgument(uiBlock)
                            .addArguments(fieldList)
                            .build();
                }
            }
        }
    }

    protected void onPostInitialized(Bundle savedState) {}

    protected void onSceneCreated(Bundle savedInstanceState) {}

    private long getStoredTime(String blockId) {
        // Bundle.getLong yields 0 for a missing key, and 0 is also returned without a saved state.
        // Such data is compared against an elapsed time from 0.
        return savedState != null ? savedState.getLong(String.format(Locale.US, STORED_KEY_FORMAT, blockId)) : 0;
    }

    private void startWorks() {
        if(AlradexLog.DEBUG) AlradexLog.d("starting works.");

        // Each ad block loads with a request from getAdRequest, which receives that block's ad
        // unit id.
        for(UiBlock uiBlock : mBlockManager.getUiBlockList()) {
            if(uiBlock instanceof AdBlock) {
                String adUnitId = ((AdBlock) uiBlock).getAdView().getAdUnitId();
                ((AdBlock) uiBlock).loadAd(getAdRequest(adUnitId));
            }
        }

        // For each data block, restored data is reused when it is still fresh. Otherwise the block
        // queries only if queryAtStartup says so, and a block that is neither reused nor queried
        // stays without data.
        for(DataBlock dataBlock : mBlockManager.getDataBlockList()) {
            Object data = getRestoredData(dataBlock);
            if(data != null) {
                // nanoTime matches the clock onSaveInstanceState uses for the stored time.
                long currentTime = System.nanoTime();
                long storedTime = getStoredTime(dataBlock.getBlockId());
                long timeElapsed = (currentTime - storedTime);
                // For example, a valid time of 30 gives 30_000_000_000. Data saved 12 s earlier
                // has an elapsed time of 12_000_000_000, which is within that, so it is reused.
                long validNanos = TimeUnit.SECONDS.toNanos(getValidTimeToStoreData());
                // With the default valid time of 0, validNanos is 0 and restored data is never
                // reused, so the block falls through to the startup query.
                boolean reuse = validNanos > 0 && timeElapsed <= validNanos;
                if(AlradexLog.DEBUG) AlradexLog.d("current nano time: %d, stored nano time: %d%nit's been %d nano seconds (%d). can data be reused? %b",
                        currentTime, storedTime, timeElapsed, TimeUnit.NANOSECONDS.toSeconds(timeElapsed), reuse);
                if(reuse) {
                    dataBlock.setData(data);
                    continue;
                }
            }
            if(dataBlock.queryAtStartup()) {
                if(AlradexLog.DEBUG) AlradexLog.d("DataBlock (%s) is about to query data.", dataBlock.getBlockId());
                // The query type is chosen by DataBlockHelper from the block; no extra argument is
                // passed.
                dataBlock.query(DataBlockHelper.getQueryType(dataBlock), null);
            } else {
                if(AlradexLog.DEBUG) AlradexLog.d("DataBlock (%s) is not supposed to request data at startup.", dataBlock.getBlockId());
            }
        }

        for(PipelineBlock pipelineBlock : mBlockManager.getPipelineBlockList()) {
        }
    }

    /**
     * The default ignores the ad unit id and builds a plain request; subclasses may vary it per
     * unit.
     */
    protected AdRequest getAdRequest(String adUnitId) {
        return new AdRequest.Builder().build();
    }

    /**
     * True when any entry of the store array equals the block id. Every entry is compared, not
     * only the id positions of the pairs.
     */
    private boolean isDataBlockStored(@NonNull DataBlock dataBlock) {
        String[] blockIds = getDataBlockIdArrayToStoreData();
        boolean isStored = false;

        if(blockIds != null) {
            for(String id : blockIds) {
                if(TextUtils.equals(id, dataBlock.getBlockId())) {
                    isStored = true;
                    break;
                }
            }
        }
        return isStored;
    }

    /**
     * Data is read under the bare block id: an ArrayList of parcelables for JsonListDataBlock, one
     * parcelable for JsonDataBlock. JsonListDataBlock is tested first, and other block types
     * restore nothing.
     */
    private Object getRestoredData(DataBlock dataBlock) {
        if(savedState != null && dataBlock != null && isDataBlockStored(dataBlock)) {
            if(dataBlock instanceof JsonListDataBlock) {
                return savedState.getParcelableArrayList(dataBlock.getBlockId());
            } else if(dataBlock instanceof JsonDataBlock) {
                return savedState.getParcelable(dataBlock.getBlockId());
            }
        }

        return null;
    }

    /**
     * Seconds that saved block data stays reusable after recreation; 0 turns reuse off.
     */
    protected long getValidTimeToStoreData() { return 0; }

    protected void onPreWorkStarted() {}

    protected void onPostWorkStarted() {}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The array is read as id and class name pairs, e.g. {"list", "com.example.ListBlock"} is
        // one pair. An odd length saves nothing at all.
        String[] blockIds = getDataBlockIdArrayToStoreData();
        // entries come in pairs of block id and block class name
        if(blockIds != null && blockIds.length % 2 == 0) {
            for(int i = 0; i < blockIds.length; i += 2) {
                String blockId = blockIds[i];
                String blockClassName = blockIds[i + 1];

                DataBlock dataBlock = mBlockManager.getDataBlock(blockId, blockClassName);
                // Blocks that cannot be found by id and class, or that hold no data, are skipped.
                if(dataBlock == null || dataBlock.getData() == null) continue;

                long currentTime = System.nanoTime();

                Object data = dataBlock.getData();
                // A BaseModel is saved as one parcelable and a List as a parcelable ArrayList. The
                // save time is written only after its data was stored.
                if(data instanceof BaseModel) {
                    outState.putParcelable(blockId, (BaseModel) data);
                    outState.putLong(String.format(Locale.US, STORED_KEY_FORMAT, blockId), currentTime);
                } else if(data instanceof List) {
                    try {
                        // A List that is not an ArrayList makes this cast throw
                        // ClassCastException. It is logged, and neither data nor time is saved for
                        // that block.
                        outState.putParcelableArrayList(blockId, (ArrayList) data);
                        outState.putLong(String.format(Locale.US, STORED_KEY_FORMAT, blockId), currentTime);
                    } catch (ClassCastException e) {
                        AlradexLog.e(e, "data is not ArrayList<BaseModel>.");
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Location listening on map list blocks starts here and stops in onStop, so it runs only
        // while the fragment is started.
        for(UiBlock uiBlock : mBlockManager.getUiBlockList()) {
            if(uiBlock instanceof MapListBlock) {
                ((MapListBlock) uiBlock).startListeningMyLocation();
            }
        }
		
		onSceneStart();
    }

    protected void onSceneStart() {}
	
    @Override
    public void onResume() {
        super.onResume();

        // Web blocks are resumed before messages are refreshed and before the subclass hook runs.
        for(UiBlock uiBlock : mBlockManager.getUiBlockList()) {
            if(uiBlock instanceof WebBlock) {
                ((WebBlock) uiBlock).onResume();
            } else if(uiBlock instanceof WebBlockContainer) {
                ((WebBlockContainer) uiBlock).onResume();
            }
        }

        // Messages are refreshed on each resume, in case sign-in state changed while the fragment
        // was not in front.
        acclimateMessages();

		onSceneResume();
    }

    protected void onSceneResume() {}

    protected void onSceneRestart() {}

    @Override
    public void onPause() {
        super.onPause();

        // Web blocks pause before the subclass hook sees onScenePause.
        for(UiBlock uiBlock : mBlockManager.getUiBlockList()) {
            if(uiBlock instanceof WebBlock) {
                ((WebBlock) uiBlock).onPause();
            } else if(uiBlock instanceof WebBlockContainer) {
                ((WebBlockContainer) uiBlock).onPause();
            }
        }
		
		onScenePause();
    }

    protected void onScenePause() {}
	
    @Override
    public void onStop() {
        super.onStop();

        for(UiBlock uiBlock : mBlockManager.getUiBlockList()) {
            if(uiBlock instanceof MapListBlock) {
                ((MapListBlock) uiBlock).stopListeningMyLocation();
            }
        }
		
		onSceneStop();
    }
	
	protected void onSceneStop() {}

    /**
     * Hands every message held by the manager to MessageHelper, which is skipped without a
     * context. Called on resume and on each sign-in or sign-out broadcast.
     */
    private void acclimateMessages() {
        Context context = getContext();
        if(context != null) {
            MessageHelper.acclimateMessage(context, mMessageManager.getMessageList());
        }
    }

    /**
     * Default null: no data is saved or restored. Entries are id and class name pairs, read by
     * onSaveInstanceState and isDataBlockStored.
     */
    protected String[] getDataBlockIdArrayToStoreData() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(AlradexLog.DEBUG) AlradexLog.d("call onPreCleanUp()");
        // Order: onPreCleanUp still has working managers and handler, onPostCleanUp and
        // onSceneDestroyed run after they are released.
        onPreCleanUp();

        if(AlradexLog.DEBUG) AlradexLog.d("call cleanUp()");
        cleanUpBlocks();

        if(AlradexLog.DEBUG) AlradexLog.d("call onPostCleanUp()");
        onPostCleanUp();
		
		onSceneDestroyed();
    }

    protected void onSceneDestroyed() {}

    protected void onPreCleanUp() {}

    /**
     * Unbinds both managers from this fragment, quits the search handler so pending queries are
     * dropped, and removes the sign-in receiver.
     */
    void cleanUpBlocks() {
        BlockManager.unsetFragment(this);
        MessageManager.unsetFragment(this);
        MessageHandlerUtils.quit(handler);
        unregisterSignInReceiver();
    }

    protected void onPostCleanUp() {}

    public String getUid() {
        // createUid returns null while there is no activity or it is finishing, so a later call
        // tries again. Once set, the uid never changes.
        if(TextUtils.isEmpty(uid)) {
            // A result looks like "com.example.MainActivity#com.example.ListFragment#" followed by
            // a random UUID.
            uid = createUid(this);
        }
        return uid;
    }

    public String getRootBlockId() {
        return rootBlock.getBlockId();
    }

    @Override
    public String toString() {
        // Calling getUid here may create the uid as a side effect.
        return getClass().getName() + " <mUid=" + getUid() + ">";
    }

    @Nullable
    private static String createUid(@NonNull AlradexBaseFragment fragment) {
        String uid = null;

        FragmentActivity activity = fragment.getActivity();
        if(activity != null && !activity.isFinishing()) {
            uid = String.format(Locale.US, "%s#%s#%s", activity.getClass().getName(), fragment.getClass().getName(), UUID.randomUUID().toString());
            if(AlradexLog.DEBUG) {
                AlradexLog.d("created uid: %s", uid);
            }
        }

        return uid;
    }

    private int getToolbarColor() {
        AlradexBaseActivity activity = getBaseActivity();
        // Integer.MIN_VALUE marks that no activity gave a colour, and onCreateOptionsMenu then
        // leaves icons untinted.
        return activity != null ? activity.getToolbarIconColor() : Integer.MIN_VALUE;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        int menuId = getMenuResourceId();
        // Nothing is inflated for a menu id of 0 or less, so the search view, sign-in item and
        // permission checks apply only to fragments with their own menu.
        if(menuId > 0) {
            inflater.inflate(menuId, menu);
            setUpSearchView(menu, this, this);
            updateSignInMenuItem(menu, getContext());

            int toolbarColor = getToolbarColor();
            for(int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if(toolbarColor != Integer.MIN_VALUE) {
                    Drawable icon = item.getIcon();
                    if(icon != null) DrawableCompat.setTint(icon, toolbarColor);
                }
                // updateOptionsMenuIntent returns a key per item. The item is hidden and disabled
                // together when the permission check fails.
                boolean canShow = canShowMenuItem(item, updateOptionsMenuIntent(item), getContext());
                item.setEnabled(canShow);
                item.setVisible(canShow);
            }
        }
    }

    /**
     * A check is made only when updateOptionsMenuIntent returns "permission". The item then needs
     * an intent carrying a "permission" int (2 when absent) and optional "groups". A hidden item
     * is also disabled. Shared with AlradexBaseActivity, as are the two methods below.
     */
    static boolean canShowMenuItem(MenuItem item, String key, Context context) {
        boolean canShow = true;
        if(!TextUtils.isEmpty(key) && TextUtils.equals("permission", key)) {
            int permission = item.getIntent().getIntExtra(key, AuthenticationConstants.Permission.Write.MEMBER);
            String[] groups = item.getIntent().getStringArrayExtra("groups");
            canShow = MessageUtils.checkWriteMessagePermission(context, permission, groups);
        }
        return canShow;
    }

    protected String updateOptionsMenuIntent(MenuItem item) { return null; }

    /**
     * Wiring needs an action_search item whose action view is the support SearchView. The item
     * title becomes the query hint when it is not empty.
     */
    static void setUpSearchView(Menu menu, android.support.v7.widget.SearchView.OnQueryTextListener queryListener,
                                MenuItem.OnActionExpandListener expandListener) {
        if(menu == null) return;

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if(searchItem != null && searchItem.getActionView() != null) {
            android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(queryListener);
            if(!TextUtils.isEmpty(searchItem.getTitle())) {
                searchView.setQueryHint(searchItem.getTitle());
            }
            searchItem.setOnActionExpandListener(expandListener);
        }
    }

    static void updateSignInMenuItem(Menu menu, Context context) {
        // The same item is found under either id and updated in place: signed in shows the profile
        // icon and title, signed out shows sign-in.
        MenuItem signIn = menu.findItem(R.id.sign_in);
        if(signIn == null) {
            signIn = menu.findItem(R.id.sign_out);
        }
        if(signIn != null) {
            boolean isSignIn = AuthManager.getInstance().isSignedIn(context);
            signIn.setIcon(isSignIn ? R.drawable.ic_person_white : R.drawable.ic_lock_outline_white);
            signIn.setTitle(isSignIn ? R.string.my_profile : R.string.sign_in);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The subclass hook runs first, and the framework handles the item only when the hook
        // returns false.
        return onOptionsItemSelectedForFragment((AlradexBaseActivity) getActivity(), item) || super.onOptionsItemSelected(item);
    }

    protected boolean onOptionsItemSelectedForFragment(AlradexBaseActivity activity, MenuItem item) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Without a search message every submit is declined. The first submit after expanding
        // rejects an empty query, while later empty submits are posted and reset the search.
        if(searchMessage != null) {
            if(searchExpanded) {
                searchExpanded = false;
                // For example: expand, submit "" returns false and clears the flag; submitting ""
                // again then posts an empty query.
                if(TextUtils.isEmpty(query)) {
                    return false;
                }
            }
            postSearchQuery(query);
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    protected int getMenuResourceId() { return 0; }

    protected String getUiBlockIdToSearch() { return null; }

    protected List<String> getFieldNameListToSearch() { return null; }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        if(item.getItemId() == R.id.action_search) {
            searchExpanded = true;
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if(item.getItemId() == R.id.action_search) {
            searchExpanded = false;
            // Collapsing sends an empty query only when the last delivered query was non-empty,
            // which clears a filtered result.
            if(!TextUtils.isEmpty(searchQuery)) {
                postSearchQuery("");
            }
        }
        return true;
    }

    private void postSearchQuery(String newText) {
        // Dropping the pending query first means only the latest one is delivered, QUERY_DELAY_MS
        // after its submit.
        handler.removeMessages(MSG_QUERY);
        android.os.Message msg = handler.obtainMessage(MSG_QUERY);
        msg.obj = newText;
        handler.sendMessageDelayed(msg, QUERY_DELAY_MS);
    }

    public boolean onBackPressed() {
        // Short-circuits in order: collapse an expanded action view, close the floating menu, then
        // let web or map blocks handle back. It returns true if any step consumed the press.
        return collapseActionView() || handleFloatingMenuBack() || handleWebBack(mBlockManager, getActivity());
    }

    private boolean collapseActionView() {
        AlradexBaseActivity activity = getBaseActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // True only when an expanded action view, such as the search view, was collapsed.
                return actionBar.collapseActionView();
            }
        }
        return false;
    }

    private boolean handleFloatingMenuBack() {
        AlradexBaseActivity activity = getBaseActivity();
        return activity != null && FloatingMenuHelper.handleBackPressed(activity);
    }

    /**
     * The action is dropped without notice when the fragment is not added or no base activity is
     * available.
     */
    public final void runOnUiThread(@NonNull Runnable action) {
        AlradexBaseActivity activity = getBaseActivity();
        if(isAdded() && activity != null) {
            activity.runOnUiThread(action);
        }
    }

    /**
     * Delegates to the activity's timer under the same guard as runOnUiThread; otherwise the task
     * is not scheduled.
     */
    protected void addTimerTask(@NonNull String name, @NonNull Runnable action, boolean atFixedRate, boolean onUiThread, long delay, long duration) {
        AlradexBaseActivity activity = getBaseActivity();
        if(isAdded() && activity != null) {
            activity.addTimerTask(name, action, atFixedRate, onUiThread, delay, duration);
        }
    }

    /**
     * Returns null when detached, when the activity is finishing, or when the activity is not a
     * AlradexBaseActivity.
     */
    @Nullable
    protected AlradexBaseActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        return activity != null && !activity.isFinishing() && activity instanceof AlradexBaseActivity ? (AlradexBaseActivity) activity : null;
    }

    /**
     * The first WebBlock or WebBlockContainer in the list always consumes back: it either
     * navigates back or asks to finish the activity, and later blocks are not checked. WebMapBlock
     * and MapListBlock consume back only when they can go back; otherwise the loop moves on.
     * Shared with AlradexBaseActivity, which passes its own blocks.
     */
    static boolean handleWebBack(BlockManager blockManager, FragmentActivity activity) {
        if (blockManager != null) {
            for (UiBlock block : blockManager.getUiBlockList()) {
                if (block instanceof WebBlock) {
                    if (((WebBlock) block).canGoBack()) {
                        ((WebBlock) block).goBack();
                    } else {
                        confirmFinishActivity(activity);
                    }
                    return true;
                } else if (block instanceof WebBlockContainer) {
                    if (((WebBlockContainer) block).canGoBack()) {
                        ((WebBlockContainer) block).goBack();
                    } else {
                        confirmFinishActivity(activity);
                    }
                    return true;
                } else if (block instanceof WebMapBlock) {
                    if (((WebMapBlock) block).canGoBack()) {
                        ((WebMapBlock) block).goBack();
                        return true;
                    }
                } else if (block instanceof MapListBlock) {
                    if (((MapListBlock) block).canGoBack()) {
                        ((MapListBlock) block).goBack();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Nothing is shown for a null or finishing activity. OK finishes the activity after its
     * transition, and Cancel only closes the dialog.
     */
    private static void confirmFinishActivity(final FragmentActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.confirm_finish_activity)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.finishAfterTransition(activity);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Registered with LocalBroadcastManager for the two actions it checks; either one refreshes
     * the fragment's messages.
     */
    private final class SignInReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(TextUtils.equals(action, "com.alradex.android.intent.action.message.SIGN_IN")
                    || TextUtils.equals(action, "com.alradex.android.intent.action.message.SIGN_OUT")) {
                acclimateMessages();
            }
        }
    }

    /**
     * An inner class, so it reads and writes the fragment's search fields directly. The fragment
     * is also handed to WeakReferencedHandler's constructor.
     */
    class SearchHandler extends WeakReferencedHandler {

        SearchHandler(Object object) {
            super(object);
        }

        @Override
        public boolean handleMessage(android.os.Message msg) {
            boolean handled = false;
                switch(msg.what) {
                    case MSG_QUERY:
                        // Recording the query lets collapse tell whether a reset is needed. The
                        // same search message is reused, its extras replaced with the new
                        // "__query" value before each send.
                        searchQuery = (String) msg.obj;
                        Bundle bundle = new Bundle();
                        bundle.putString("__query", searchQuery);
                        searchMessage.setExtras(bundle);
                        MessageHelper.sendMessage(searchMessage);
                        handled = true;
                        break;
                    default:
                        break;
                }

            return handled;
        }
    }
}
