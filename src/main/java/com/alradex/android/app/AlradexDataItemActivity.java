/*
 * Shows one data item on its own screen. The data block id and data id come from the launch intent
 * or from saved state, and a DataItemLoader fetches the item. Each field of the item is handed to
 * DataItemFieldDeployer, which builds its view inside two RelativeLayouts. The deployed fields are
 * kept in fieldsByInfo: lifecycle events are forwarded to them, and comment, rating and commerce
 * fields are refreshed through it. The author gets edit and delete menu items, a commerce field
 * adds a cart item, and like, bookmark and share go through helpers that update the options field.
 * Local broadcasts about content that finished loading re-apply the BELOW layout rules, so views
 * under a resized view move down.
 */
package com.alradex.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItem;
import com.alradex.android.block.data.dataitem.DataItemDataBlock;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeployer;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.data.dataitem.comment.CommentDataItemField;
import com.alradex.android.block.data.dataitem.commerce.CommerceDataItemField;
import com.alradex.android.block.data.dataitem.common.AuthorDataItemField;
import com.alradex.android.block.data.dataitem.common.OptionsDataItemField;
import com.alradex.android.block.data.dataitem.rating.RatingDataItemField;
import com.alradex.android.block.data.dataitem.text.TextTitleDataItemField;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.constants.DataBlockConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.service.bookmark.Bookmark;
import com.alradex.android.service.bookmark.DataItemBookmarkHelper;
import com.alradex.android.service.config.Config;
import com.alradex.android.service.config.ConfigManager;
import com.alradex.android.service.favorite.DataItemLikeHelper;
import com.alradex.android.service.favorite.Like;
import com.alradex.android.util.DataItemFieldUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the listener for nearly everything it starts: the loader's complete and cancel events,
 * the deployer's progress, the caller's data block status while it is re-queried, the delete
 * request's network response, and the clicks of author and options fields.
 */
public class AlradexDataItemActivity extends AlradexBaseActivity
        implements DataBlock.StatusChangeListener,
        DataItemFieldDeployer.DataItemFieldDeployCallback,
        DataItemLoader.OnLoadCanceledListener<DataItem>,
        DataItemLoader.OnLoadCompleteListener<DataItem>,
        AuthorDataItemField.OnProfileClickListener,
        OptionsDataItemField.OnBookmarkClickListener,
        OptionsDataItemField.OnLikeClickListener,
        OptionsDataItemField.OnShareClickListener, NetworkRequest.NetworkRequestListener<JSONObject> {

    /**
     * Set only when a load fails and the default error handling closes the screen; finish() then
     * swaps in a short fade-out exit animation.
     */
    private boolean exitWithAnimation;

    /**
     * Ids that identify the item; restoreExtras fills them from the intent first and from saved
     * state second. Both dataBlockId and dataId must hold integer text, because getDataItemLoader
     * parses them with Integer.parseInt.
     */
    private String dataBlockId;
    private String pipelineId;
    private String dataId;
    private String uiBlockId;
    private String callerUid;

    /**
     * dataItemContentView holds the field views laid out with BELOW rules and is the layout
     * relayoutBelow walks; both views are passed to deploy and disperse.
     */
    private RelativeLayout dataItemContentView;
    private RelativeLayout externalContentView;

    /**
     * Replaced on each successful load by bindDataItem; updateUserState and the profile click read
     * the author and like and bookmark flags from it.
     */
    private DataItem dataItem;
    private DataItemLoader<DataItem> dataItemLoader;
    private DataItemDataBlock dataItemDataBlock;

    /**
     * Set when an OPTIONS field is deployed; the like and bookmark callbacks update its counters
     * and icons through it.
     */
    private OptionsDataItemField optionsField;
    private ArrayList<DataItemFieldInfo> fieldInfos;

    /**
     * True after the edit screen returns RESULT_OK, so onBackPressed passes RESULT_OK on to the
     * caller and it knows the item changed.
     */
    private boolean dataEdited;
    /**
     * Becomes true once a COMMERCE field is deployed; it shows the cart menu item and lets back
     * presses go to the commerce field first.
     */
    private boolean commerceEnabled;
    private boolean userIsAuthor;
    private boolean userLiked;
    private boolean userBookmarked;
    /**
     * Guards stop a second like, bookmark or load request from starting before the one in flight
     * reports back; each callback clears its own guard.
     */
    private boolean bookmarkInProgress;
    private boolean likeInProgress;
    private boolean loadInProgress;
    /**
     * Maps each field info to its deployed field. LinkedHashMap keeps deploy order, so lifecycle
     * events reach the fields in that order, and keySet is what the edit screen receives.
     */
    private final Map<DataItemFieldInfo, DataItemField> fieldsByInfo = new LinkedHashMap<>();

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_data_item;
    }

    /**
     * Restores the ids under the same "__" keys that onSaveInstanceState writes; restoreExtras
     * then keeps them, because it only fills fields that are still empty.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.dataBlockId = savedInstanceState.getString("__dataBlockId");
        this.pipelineId = savedInstanceState.getString("__pipelineId");
        this.dataId = savedInstanceState.getString("__dataId");
        this.uiBlockId = savedInstanceState.getString("__uiBlockId");
        this.callerUid = savedInstanceState.getString("__callerUid");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("__dataBlockId", dataBlockId);
        outState.putString("__pipelineId", pipelineId);
        outState.putString("__dataId", dataId);
        outState.putString("__uiBlockId", uiBlockId);
        outState.putString("__callerUid", callerUid);
    }

    /**
     * Opaque uses the theme's colorPrimary. Otherwise a fixed color parsed from a literal is used,
     * so the toolbar can sit over content drawn under a translucent status bar.
     */
    private void setToolbarOpaque(boolean opaque) {
        if (opaque) {
            toolbar.setBackgroundColor(Utils.getAttrColor(this, R.attr.colorPrimary));
        } else {
            // todo: configurable
            toolbar.setBackgroundColor(Color.parseColor("#32000000"));
        }
    }

    @Override
    protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
        // On API levels above 16 the toolbar is pushed down by the status bar height, because
        // onPostInitialized turns on a translucent status bar and the content is drawn beneath it.
        if (Build.VERSION.SDK_INT > 16) {
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            if (null != params) {
                ((ViewGroup.MarginLayoutParams) params).topMargin = getStatusBarHeight();
            }
        }
    }

    /**
     * Without both "__dataId" and "__dataBlockId" in the intent, the screen shows a toast and
     * closes instead of loading.
     */
    @Override
    protected void onPostInitialized(Bundle savedInstanceState) {
        if (hasValidIntentExtras()) {
            setTranslucentStatus(true);
            setToolbarOpaque(false);
            findContentViews();
            // reloadDataBlock is false here, so only the item itself is loaded and the caller's
            // data block is not re-queried.
            loadData(savedInstanceState, false);
        } else {
            ToastUtils.showToast(this, R.string.load_data_item_failed_empty_id);
            ActivityCompat.finishAfterTransition(this);
        }
    }

    private void findContentViews() {
        externalContentView = findViewById(R.id.external_content);
        dataItemContentView = findViewById(R.id.data_item_content);
    }

    @Override
    void setupContentView() {
        super.setupContentView();
        registerContentReceiver();
    }

    /**
     * Listens for three local broadcast actions, each sent when a field's content has finished
     * loading and may have changed height. Registered in setupContentView and removed in
     * onTearDown.
     */
    private void registerContentReceiver() {
        final IntentFilter actions = new IntentFilter();
        actions.addAction("com.alradex.android.intent.action.message.IMAGE_RESIZED");
        actions.addAction("com.alradex.android.intent.action.message.COMMENT_LOADED");
        actions.addAction("com.alradex.android.intent.action.message.RATING_LOADED");
        LocalBroadcastManager.getInstance(this).registerReceiver(contentLoadedReceiver, actions);
    }

    /**
     * LocalBroadcastManager throws IllegalArgumentException for a receiver that is not registered;
     * it is caught and logged so teardown can go on.
     */
    private void unregisterContentReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(contentLoadedReceiver);
        } catch (IllegalArgumentException ex) {
            AlradexLog.e(ex, "failed to unregister receiver, or already unregistered.");
        }
    }

    /**
     * Re-layouts the views below the view whose id arrives in the "__id" extra.
     */
    private final BroadcastReceiver contentLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The work is posted with a 50 ms delay instead of running inside onReceive.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    int viewId = intent.getIntExtra("__id", -1);
                    // A missing "__id" extra gives -1, and any id of 0 or less is ignored, so only
                    // real view ids start a relayout.
                    if (viewId > 0) {
                        relayoutBelow(viewId);
                    }
                }
            }, 50);
        }

        // re-applies the BELOW rule to every child anchored under the given view, and down the chain
        private void relayoutBelow(int viewId) {
            // Walks the whole chain. For example, if B is below A and C is below B, a broadcast
            // for A re-adds B's rule and requests its layout, then recurses with B's id and does
            // the same for C. Children already in a layout pass are skipped, and so is the chain
            // below them.
            for (int i = 0; i < dataItemContentView.getChildCount(); i++) {
                View child = dataItemContentView.getChildAt(i);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child.getLayoutParams();
                int[] rules = lp.getRules();
                if (rules[RelativeLayout.BELOW] == viewId
                        && !ViewCompat.isInLayout(child)) {
                    lp.addRule(RelativeLayout.BELOW, viewId);
                    child.requestLayout();
                    relayoutBelow(child.getId());
                }
            }
        }
    };

    /**
     * onResume, onPause and onRestart pass the activity lifecycle on to every deployed field, in
     * the map's deploy order.
     */
    @Override
    protected void onResume() {
        super.onResume();
        for (DataItemField field : fieldsByInfo.values()) {
            field.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (DataItemField field : fieldsByInfo.values()) {
            field.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (DataItemField field : fieldsByInfo.values()) {
            field.onRestart();
        }
    }

    /**
     * Destroys every field, then cancels the loader and unregisters both its listeners, so a load
     * that ends later cannot call back into this finished activity.
     */
    @Override
    protected void onPostCleanUp() {
        for (DataItemField field : fieldsByInfo.values()) {
            field.onDestroy();
        }

        if (null != dataItemLoader) {
            dataItemLoader.cancelLoader();
            dataItemLoader.unregisterOnLoadCanceledListener();
            dataItemLoader.unregisterOnLoadCompleteListener();
        }
    }

    /**
     * A commerce field that takes the back press stops it here. Otherwise RESULT_OK is set only if
     * an edit succeeded, before the normal back handling finishes the screen.
     */
    @Override
    public void onBackPressed() {
        if (!handleCommerceBack()) {
            if (dataEdited) {
                setResult(RESULT_OK);
            }
            super.onBackPressed();
        }
    }

    /**
     * Only the first deployed CommerceDataItemField is asked; its return value decides the back
     * press, and any later commerce fields are not consulted. Returns false when commerce is off
     * or none is deployed.
     */
    private boolean handleCommerceBack() {
        if (commerceEnabled) {
            List<DataItemFieldInfo> commerceInfos = getFieldInfosByType(DataBlockConstants.DataItemFieldType.COMMERCE);
            for (DataItemFieldInfo info : commerceInfos) {
                DataItemField field = fieldsByInfo.get(info);
                if (null != field && field instanceof CommerceDataItemField) {
                    return ((CommerceDataItemField) field).onBackPressed();
                }
            }
        }

        return false;
    }

    @Override
    void onTearDown() {
        super.onTearDown();
        unregisterContentReceiver();
    }

    /**
     * overridePendingTransition must come right after finish() to replace the exit animation, and
     * it is used only for the load-failure exit.
     */
    @Override
    public void finish() {
        super.finish();

        if (exitWithAnimation) {
            overridePendingTransition(0, R.anim.short_fade_out);
        }
    }

    /**
     * In debug builds the intent is dumped to the log first; the check itself needs only that the
     * two extras exist, whatever their values.
     */
    private boolean hasValidIntentExtras() {
        if (AlradexLog.DEBUG) {
            if (null != getIntent()) {
                Utils.dumpIntent(getIntent());
            } else {
                AlradexLog.d("intent is null!");
            }
        }

        Intent intent = getIntent();
        return null != intent
                && intent.hasExtra("__dataId")
                && intent.hasExtra("__dataBlockId");
    }

    /**
     * Built lazily, once, with the current dataBlockId and dataId. Later changes to those ids do
     * not reach an instance that already exists.
     */
    private synchronized DataItemDataBlock getDataItemDataBlock() {
        if (null == dataItemDataBlock) {
            dataItemDataBlock = new DataItemDataBlock(this, dataBlockId, null, null);
            dataItemDataBlock.setDataId(this.dataId);
        }
        return dataItemDataBlock;
    }

    /**
     * Created once and reused by every later loadData call. Integer.parseInt throws
     * NumberFormatException if either id is not integer text.
     */
    private synchronized DataItemLoader<DataItem> getDataItemLoader() {
        if (null == dataItemLoader) {
            dataItemLoader = new DataItemLoader<>(this, DataItem.class,
                    Integer.parseInt(dataBlockId), Integer.parseInt(dataId), uiBlockId);
            dataItemLoader.registerOnLoadCompleteListener(this);
            dataItemLoader.registerOnLoadCanceledListener(this);
        }

        return dataItemLoader;
    }

    /**
     * Starts loading the item. When reloadDataBlock is true and a caller uid is known, the
     * caller's data block is also re-queried through its BlockManager, so the list behind this
     * screen shows an edited item too; this activity receives its status callbacks.
     */
    private void loadData(Bundle savedInstanceState, boolean reloadDataBlock) {
        // A call made while a load is running is dropped. The flag is cleared in onLoadComplete.
        if (loadInProgress) {
            return;
        }

        loadInProgress = true;

        // The ids have to be in place before getDataItemLoader, because a newly created loader
        // parses dataBlockId and dataId.
        restoreExtras(savedInstanceState, getIntent());
        requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR);
        dataItemLoader = getDataItemLoader();
        dataItemLoader.startLoader();
        if (reloadDataBlock && !TextUtils.isEmpty(callerUid)) {
            BlockManager blockManager = BlockManager.find(callerUid);
            if (null != blockManager) {
                DataBlock dataBlock = blockManager.getDataBlock(dataBlockId);
                if (null != dataBlock) {
                    // Turns off the data block's own progress bar; this screen shows its toolbar
                    // spinner from onDataRequested instead.
                    dataBlock.setProgressBarDisabled();
                    dataBlock.query(DataBlockHelper.getQueryType(dataBlock), this);
                }
            }
        }
    }

    /**
     * Passes the edit screen the same ids and the current field infos, and expects a result under
     * REQUEST_EDIT_DATA_ITEM.
     */
    private void startEditActivity() {
        final Intent editIntent = new Intent(this, AlradexEditDataItemActivity.class);
        // If this screen was opened without a caller uid, its own uid goes to the edit screen in
        // its place.
        editIntent.putExtra("__callerUid", TextUtils.isEmpty(callerUid) ? getUid() : callerUid);
        editIntent.putExtra("mode", ActivityConstants.DataItemMode.EDIT);
        editIntent.putExtra("__dataId", dataId);
        editIntent.putExtra("__dataBlockId", dataBlockId);
        editIntent.putExtra("__pipelineId", pipelineId);
        editIntent.putExtra("__uiBlockId", uiBlockId);
        editIntent.putParcelableArrayListExtra("__dataItemFieldInfoList",
                new ArrayList<>(fieldsByInfo.keySet()));
        ActivityCompat.startActivityForResult(this, editIntent, ActivityConstants.RequestCode.REQUEST_EDIT_DATA_ITEM, null);
    }

    /**
     * Fills each id only if it is still empty. A non-empty intent extra wins; otherwise the
     * saved-state value is used. For example, with dataId empty, an empty "__dataId" extra and
     * "42" saved, dataId becomes "42". With no saved state, an absent extra leaves the field null.
     */
    private void restoreExtras(@Nullable Bundle savedInstanceState, @NonNull Intent launchIntent) {
        if (TextUtils.isEmpty(dataBlockId)) {
            String id = launchIntent.getStringExtra("__dataBlockId");
            dataBlockId = (TextUtils.isEmpty(id) && null != savedInstanceState) ?
                    savedInstanceState.getString("__dataBlockId") : id;
        }

        if (TextUtils.isEmpty(pipelineId)) {
            String id = launchIntent.getStringExtra("__pipelineId");
            pipelineId = (TextUtils.isEmpty(id) && null != savedInstanceState) ?
                    savedInstanceState.getString("__pipelineId") : id;
        }

        if (TextUtils.isEmpty(dataId)) {
            String id = launchIntent.getStringExtra("__dataId");
            dataId = (TextUtils.isEmpty(id) && null != savedInstanceState) ?
                    savedInstanceState.getString("__dataId") : id;
        }

        if (TextUtils.isEmpty(uiBlockId)) {
            String id = launchIntent.getStringExtra("__uiBlockId");
            uiBlockId = (TextUtils.isEmpty(id) && null != savedInstanceState) ?
                    savedInstanceState.getString("__uiBlockId") : id;
        }

        if (TextUtils.isEmpty(callerUid)) {
            String id = launchIntent.getStringExtra("__callerUid");
            callerUid = (TextUtils.isEmpty(id) && null != savedInstanceState) ?
                    savedInstanceState.getString("__callerUid") : id;
        }
    }

    /**
     * The three refresh methods work the same way: they look up the deployed field for each info
     * of their type and refresh it if it has the expected class. Infos that were not deployed
     * yield null and are skipped.
     */
    private void refreshComments() {
        List<DataItemFieldInfo> commentInfos = getFieldInfosByType(DataBlockConstants.DataItemFieldType.COMMENT);
        for (DataItemFieldInfo info : commentInfos) {
            DataItemField field = fieldsByInfo.get(info);
            if (null != field && field instanceof CommentDataItemField) {
                ((CommentDataItemField) field).refresh();
            }
        }
    }

    private void refreshRatings() {
        List<DataItemFieldInfo> ratingInfos = getFieldInfosByType(DataBlockConstants.DataItemFieldType.RATING);
        for (DataItemFieldInfo info : ratingInfos) {
            DataItemField field = fieldsByInfo.get(info);
            if (null != field && field instanceof RatingDataItemField) {
                ((RatingDataItemField) field).refresh();
            }
        }
    }

    private void refreshCommerce() {
        List<DataItemFieldInfo> commerceInfos = getFieldInfosByType(DataBlockConstants.DataItemFieldType.COMMERCE);
        for (DataItemFieldInfo info : commerceInfos) {
            DataItemField field = fieldsByInfo.get(info);
            if (null != field && field instanceof CommerceDataItemField) {
                ((CommerceDataItemField) field).refresh();
            }
        }
    }

    /**
     * Returns a new list, possibly empty, of the infos whose field type matches, in the order
     * fieldInfos has them. Before the first bind, fieldInfos is null and the list is empty.
     */
    private List<DataItemFieldInfo> getFieldInfosByType(int type) {
        List<DataItemFieldInfo> fieldList = new ArrayList<>();
        if (null != fieldInfos) {
            for (DataItemFieldInfo info : fieldInfos) {
                if (info.getFieldType() == type) {
                    fieldList.add(info);
                }
            }
        }
        return fieldList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ActivityConstants.RequestCode.REQUEST_EDIT_DATA_ITEM:
                if (resultCode == RESULT_OK) {
                    dataEdited = true;
                    // Passing null for saved state makes restoreExtras rely on the intent and the
                    // ids already set. reloadDataBlock is true, so the caller's data block is
                    // refreshed as well.
                    loadData(null, true);
                } else {
                    dataEdited = false;
                }
                break;
            case ActivityConstants.RequestCode.REQUEST_SHOW_COMMENT:
                if (resultCode == RESULT_OK) {
                    refreshComments();
                }
                break;
            case ActivityConstants.RequestCode.REQUEST_SHOW_RATING:
                if (resultCode == RESULT_OK) {
                    refreshRatings();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected boolean preventColorizeForUser() {
        return true;
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.activity_data_item_menu;
    }

    /**
     * Re-run each time invalidateOptionsMenu is called, which happens after the author check and
     * when a commerce field is deployed. Delete, edit and cart are each shown, enabled and tinted
     * only while their flag is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        int tintColorId = getToolbarIconColor();

        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        if (null != deleteItem) {
            deleteItem.setEnabled(userIsAuthor);
            deleteItem.setVisible(userIsAuthor);

            if (userIsAuthor && null != deleteItem.getIcon()) {
                DrawableCompat.setTint(deleteItem.getIcon(), tintColorId);
            }
        }

        MenuItem editItem = menu.findItem(R.id.action_edit);
        if (null != editItem) {
            editItem.setEnabled(userIsAuthor);
            editItem.setVisible(userIsAuthor);

            if (userIsAuthor && null != editItem.getIcon()) {
                DrawableCompat.setTint(editItem.getIcon(), tintColorId);
            }
        }

        MenuItem cartItem = menu.findItem(R.id.action_cart);
        if (null != cartItem) {
            cartItem.setEnabled(commerceEnabled);
            cartItem.setVisible(commerceEnabled);

            if (commerceEnabled && null != cartItem.getIcon()) {
                DrawableCompat.setTint(cartItem.getIcon(), tintColorId);
            }
        }

        return true;
    }

    /**
     * Refresh reloads only the item. The cart item sends OPEN_CART only while commerce is on, yet
     * it reports the click as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.action_delete) {
            confirmDelete();
            handled = true;
        } else if (item.getItemId() == R.id.action_edit) {
            startEditActivity();
            handled = true;
        } else if (item.getItemId() == R.id.refresh) {
            loadData(null, false);
            handled = true;
        } else if (item.getItemId() == R.id.action_cart) {
            if (commerceEnabled) {
                MessageHelper.sendMessage(new Message.Builder(this, getUid())
                        .type(MessageType.OPEN_CART)
                        .build());
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Deletes only after the user confirms. The data block is given this activity as its network
     * listener, so onResponse or onErrorResponse receives the outcome.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_delete_data_item)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getDataItemDataBlock().delete(AlradexDataItemActivity.this);
                    }
                })
                .show();
    }

    /**
     * Signing in or out changes who is the author and the like and bookmark state, so the item is
     * loaded again.
     */
    @Override
    public void onAuthStatusChanged(boolean signedIn) {
        super.onAuthStatusChanged(signedIn);
        loadData(null, false);
    }

    /**
     * Needs dataItem to be set. The user counts as the author only when the item has an author,
     * the user is signed in, and the signed-in account equals the author's email.
     */
    private void updateUserState() {
        final AuthManager manager = AuthManager.getInstance();
        userIsAuthor = null != dataItem.getAuthor()
                && manager.isSignedIn(this)
                && TextUtils.equals(manager.getAuth().getAccount(), dataItem.getAuthor().getEmail());
        // The menu is rebuilt right away so edit and delete follow the new author flag.
        invalidateOptionsMenu();
        userLiked = dataItem.isFavorite();
        userBookmarked = dataItem.isBookmarked();
    }

    /**
     * Allows the sub class to do anything after load complete.
     *
     * @param dataItem the loaded DataItem
     * @return return true if the sub class handles the event, otherwise false.
     */
    protected boolean onDataItemLoadComplete(@NonNull DataItem dataItem) {
        return false;
    }

    /**
     * Allows the sub class to do anything after load failed.
     *
     * @param error the load error, may be null.
     * @return return true if the sub class handles the event, otherwise false.
     */
    protected boolean onDataItemLoadFailed(@Nullable com.alradex.android.block.data.Error error) {
        return false;
    }

    /**
     * Clears the old fields first, so the new deploy fills an empty map. updateUserState runs
     * before deploy because onDeployed copies userLiked and userBookmarked into the options field.
     */
    private void bindDataItem(DataItem dataItem) {
        clearFieldViews();

        this.dataItem = dataItem;
        this.fieldInfos = buildFieldInfos();

        updateUserState();
        DataItemFieldDeployer.deploy(this, dataItem, fieldInfos, dataItemContentView, externalContentView, this);
    }

    /**
     * Takes the field views out of both layouts, destroys the old fields and empties the map, so
     * refresh and lifecycle calls reach only the fields deployed next.
     */
    private void clearFieldViews() {
        DataItemFieldDeployer.disperse(dataItemContentView, externalContentView);

        for (DataItemField field : fieldsByInfo.values()) {
            field.onDestroy();
        }
        fieldsByInfo.clear();
    }

    /**
     * The list holds the same DataItemFieldInfo objects the item returns, so raising their order
     * to Integer.MAX_VALUE changes those objects themselves.
     */
    private ArrayList<DataItemFieldInfo> buildFieldInfos() {
        ArrayList<DataItemFieldInfo> infos = new ArrayList<>();
        if (null != dataItem) {
            infos.addAll(Arrays.asList(dataItem.getFields()));

            // set comments to be the last
            List<DataItemFieldInfo> comments = DataItemFieldUtils.getDataItemFieldForType(infos, DataBlockConstants.DataItemFieldType.COMMENT);
            for (DataItemFieldInfo info : comments) {
                info.setOrder(Integer.MAX_VALUE);
            }
        }

        return infos;
    }

    @Override
    public void onDeployStart(int totalCount) {

    }

    /**
     * Called once per field. Every field with an info is stored in the map; AUTHOR, OPTIONS and
     * COMMERCE fields also get this activity's listeners or change its state. Fields that failed
     * and carry no info are not stored.
     */
    @Override
    public void onDeployed(boolean success, @Nullable DataItemField<DataItemFieldInfo> field, @Nullable Bundle state) {
        if (null != field && null != field.getDataItemFieldInfo()) {
            fieldsByInfo.put(field.getDataItemFieldInfo(), field);

            switch (field.getDataItemFieldInfo().getFieldType()) {
                case DataBlockConstants.DataItemFieldType.TEXT_TITLE:
                    TextTitleDataItemField titleDataItemField = (TextTitleDataItemField) field;
                    break;
                case DataBlockConstants.DataItemFieldType.AUTHOR:
                    // handle on profile clicked.
                    ((AuthorDataItemField) field).setOnProfileClickListener(this);
                    break;
                case DataBlockConstants.DataItemFieldType.OPTIONS:
                    optionsField = (OptionsDataItemField) field;
                    optionsField.setOnLikeClickListener(this);
                    optionsField.setOnBookmarkClickListener(this);
                    optionsField.setOnShareClickListener(this);
                    // The like and bookmark flags from updateUserState are applied to the options
                    // field when it is deployed.
                    optionsField.setUserLike(userLiked);
                    optionsField.setUserBookmark(userBookmarked);
                    break;
                case DataBlockConstants.DataItemFieldType.COMMERCE:
                    commerceEnabled = true;
                    invalidateOptionsMenu();
                    break;
            }
        }
    }

    /**
     * After the last field is deployed, comment, rating and commerce fields are refreshed so they
     * fetch their own content.
     */
    @Override
    public void onDeployFinish(int totalCount) {
        refreshComments();
        refreshRatings();
        refreshCommerce();
    }

    /**
     * onDataRequested and onDataUpdated are status callbacks from the caller's data block while
     * loadData re-queries it; they show and then hide the toolbar spinner.
     */
    @Override
    public void onDataRequested() {
        requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR);
    }

    @Override
    public void onDataUpdated(boolean success, Object data, boolean invalidated) {
        requestDismissProgressBar(true);
    }

    /**
     * The only network request sent with this activity as listener is the delete from
     * confirmDelete, so any success response means the item is gone and the caller gets RESULT_OK.
     */
    @Override
    public void onResponse(int requestCode, String url, JSONObject response) {
        ToastUtils.showToast(this, R.string.delete_data_item_success);
        setResult(RESULT_OK);
        ActivityCompat.finishAfterTransition(this);
    }

    /**
     * A failed delete is only logged, and only in debug builds; the screen stays open.
     */
    @Override
    public void onErrorResponse(int requestCode, String url, Exception error) {
        if (AlradexLog.DEBUG) {
            AlradexLog.e(error, "failed to request.");
        }
    }

    /**
     * Clears the load guard and hides the spinner before anything else, so a subclass override can
     * start another load.
     */
    @Override
    public void onLoadComplete(DataItemLoader<DataItem> loader, DataItem data) {
        loadInProgress = false;
        requestDismissProgressBar(false);

        // A subclass that returns true from onDataItemLoadComplete takes over binding, and the
        // default field deploy is skipped.
        if (null != data) {
            // give sub class a chance to get data.
            if (!onDataItemLoadComplete(data)) {
                bindDataItem(data);
            }
        } else {
            // give sub class a chance to handle the error event.
            com.alradex.android.block.data.Error error = loader.getError();
            // The default error handling runs only when the subclass did not handle the error and
            // the loader has one. If the error is null, the screen stays open with nothing bound.
            if (!onDataItemLoadFailed(error) && null != error) {
                // if sub class does not bother to handle error event, we should do something default.
                exitWithAnimation = true;
                ToastUtils.showToast(this, error.getMessage());
                ActivityCompat.finishAfterTransition(this);
            }
        }
    }

    @Override
    public void onLoadCancelled(DataItemLoader<DataItem> loader) {
        requestDismissProgressBar(false);
    }

    /**
     * Opens the author's profile only for signed-in users; for others the click does nothing.
     */
    @Override
    public void onProfileClick() {
        if (AuthManager.getInstance().isSignedIn(this)) {
            MessageHelper.sendMessage(new Message.Builder(this, getUid())
                    .type(MessageType.SHOW_PROFILE)
                    .addArgument(dataItem.getAuthor())
                    .build());
        }
    }

    /**
     * userLiked picks the request: unlike when already liked, like otherwise. The result comes
     * back in likeCallback.
     */
    @Override
    public void onLikeClick() {
        if (!AuthManager.getInstance().isSignedIn(this)) {
            ToastUtils.showToast(this, R.string.request_sign_in);
        } else {
            if (likeInProgress) {
                ToastUtils.showToast(this, R.string.being_processed);
            } else {
                likeInProgress = true;
                if (userLiked) {
                    DataItemLikeHelper.unlike(this, dataBlockId, dataId, likeCallback);
                } else {
                    DataItemLikeHelper.like(this, dataBlockId, dataId, likeCallback);
                }
            }
        }
    }

    /**
     * Mirrors onLikeClick for bookmarks: sign-in check, in-progress guard, then bookmark or
     * unBookmark based on userBookmarked.
     */
    @Override
    public void onBookmarkClick() {
        if (!AuthManager.getInstance().isSignedIn(this)) {
            ToastUtils.showToast(this, R.string.request_sign_in);
        } else {
            if (bookmarkInProgress) {
                ToastUtils.showToast(this, R.string.being_processed);
            } else {
                bookmarkInProgress = true;
                if (userBookmarked) {
                    DataItemBookmarkHelper.unBookmark(this, dataBlockId, dataId, bookmarkCallback);
                } else {
                    DataItemBookmarkHelper.bookmark(this, dataBlockId, dataId, bookmarkCallback);
                }
            }
        }
    }

    /**
     * Only error code 200 counts as success. On success the local flag flips, and the options
     * field's icon and count are moved by one instead of reloading the item. The guard is cleared
     * on every result.
     */
    private DataItemLikeHelper.DataItemLikeCallback likeCallback = new DataItemLikeHelper.DataItemLikeCallback() {
        @Override
        public void onResult(int errorCode, String errorMessage, Like like) {
            if (errorCode == 200) {
                // like success
                userLiked = !userLiked;

                if (userLiked) {
                    optionsField.setUserLike(true);
                    optionsField.increaseLike();
                } else {
                    optionsField.setUserLike(false);
                    optionsField.decreaseLike();
                }

                ToastUtils.showToast(AlradexDataItemActivity.this,
                        getString(userLiked ? R.string.request_like_success : R.string.request_unlike_success));
            } else {
                ToastUtils.showToast(AlradexDataItemActivity.this, errorMessage);
            }

            likeInProgress = false;
        }
    };

    /**
     * Only error code 200 counts as success. On success it flips userBookmarked and updates the
     * icon; there is no count to change. The guard is cleared on every result.
     */
    private DataItemBookmarkHelper.DataItemBookmarkCallback bookmarkCallback = new DataItemBookmarkHelper.DataItemBookmarkCallback() {
        @Override
        public void onResult(int errorCode, String errorMessage, Bookmark bookmark) {
            if (errorCode == 200) {
                // bookmark success
                userBookmarked = !userBookmarked;
                optionsField.setUserBookmark(userBookmarked);
                ToastUtils.showToast(AlradexDataItemActivity.this,
                        getString(userBookmarked ? R.string.request_bookmark_success : R.string.request_unbookmark_success));
            } else {
                ToastUtils.showToast(AlradexDataItemActivity.this, errorMessage);
            }

            bookmarkInProgress = false;
        }
    };

    /**
     * The apk name stays an empty string when there is no config or no Android config.
     */
    private String buildShareUrl() {
        Config config = ConfigManager.getInstance().getConfig();
        String apkName = "";
        if (null != config && null != config.getAndroidConfig()) {
            apkName = config.getAndroidConfig().getApkName();
        }

        // Uses the app's base URL plus the three ids as query parameters, so the link points at
        // this same item.
        return String.format("%s/view/detail/detail?datablock_id=%s&data_id=%s&ui_block_id=%s&shared=true&apk=%s",
                Utils.getBaseUrl(this), dataBlockId, dataId, uiBlockId, apkName);
    }

    @Override
    public void onShareClick() {
        // AdmittanceManager.requestOneTimePass is called before the chooser starts.
        AdmittanceManager.getInstance().requestOneTimePass(this);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(Utils.getAppName(this)));
        sendIntent.putExtra(Intent.EXTRA_TEXT, buildShareUrl());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_title)));
    }

}
