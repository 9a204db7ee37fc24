/*
 * Lists ratings in one of two modes: the ratings of one data item, identified by a data block id,
 * a data id and RatingOptions, or the ratings of one user, which requires being signed in.
 * Arguments are read before initialization from the intent, falling back to saved state. They are
 * checked after initialization, and views are bound only when they pass. A RatingListDataBlock
 * feeds the list through a named pipeline, and each data update refreshes the toolbar subtitle and
 * the list header. Posting and editing go through RatingPostDialogFragment, deleting goes through
 * RatingHelper, and the back result tells the caller whether anything was refreshed.
 */
package com.alradex.android.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.rating.RatingListDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.block.ui.SwipeRefreshBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.rating.Rating;
import com.alradex.android.service.rating.RatingData;
import com.alradex.android.service.rating.RatingHelper;
import com.alradex.android.service.rating.RatingListAdapter;
import com.alradex.android.service.rating.RatingOptions;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class AlradexRatingActivity extends AlradexBaseActivity implements View.OnClickListener,
        DataBlock.StatusChangeListener, SwipeRefreshBlock.OnRefreshStatusListener,
        RatingListAdapter.OnRequestEditMyRatingListener, RatingListAdapter.RatingMenuClickListener {

    public static final int MODE_DATA_ITEM = 0;
    public static final int MODE_USER_RATINGS = 1;

    /**
     * -1 means not yet read. readArguments fills it only while it is still negative.
     */
    private int mode = -1;
    private String dataBlockId;
    private String dataId;
    private String username;
    private String email;
    private RatingOptions options;
    private String title;

    private RecyclerBlock ratingList;
    private SwipeRefreshBlock swipeRefresh;
    private RatingListDataBlock ratingDataBlock;

    /**
     * Reported as RESULT_OK on back so the caller knows ratings may have changed.
     */
    private boolean refreshRequested;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_rating;
    }

    @Override
    protected void onPreInitialized(Bundle savedInstanceState) {
        this.readArguments(savedInstanceState, this.getIntent());
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle in) {
        super.onRestoreInstanceState(in);
        // These keys match the intent extra names, so readArguments can fall back to the same keys
        // in saved state.
        this.mode = in.getInt("mode", MODE_DATA_ITEM);
        this.dataBlockId = in.getString("__dataBlockId");
        this.dataId = in.getString("__dataId");
        this.username = in.getString("username");
        this.email = in.getString("email");
        this.options = in.getParcelable("options");
        this.title = in.getString("__title");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores every argument so a recreated activity without intent extras can still rebuild
        // its state.
        outState.putInt("mode", this.mode);
        outState.putString("__dataBlockId", this.dataBlockId);
        outState.putString("__dataId", this.dataId);
        outState.putString("username", this.username);
        outState.putString("email", this.email);
        outState.putParcelable("options", this.options);
        outState.putString("__title", this.title);
    }

    private void setToolbarVisible(boolean visible) {
        if(visible) {
            toolbar.setBackgroundColor(Utils.getAttrColor(this, R.attr.colorPrimary));
        } else {
            // Semi-transparent black, so the status area under the translucent bar stays readable.
            toolbar.setBackgroundColor(Color.parseColor("#32000000"));
        }
    }

    @Override
    protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
        // Only on API levels above JELLY_BEAN. The toolbar is pushed down by the status bar height
        // because the translucent status bar draws over the top of the window.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            if (layoutParams != null){
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = getStatusBarHeight();
            }
        }
    }

    @Override
    protected void onPostInitialized(Bundle savedInstanceState) {
        // On failure the activity shows a toast and finishes before any views are bound.
        if(this.hasRequiredArguments()) {
            this.setTranslucentStatus(true);
            this.setToolbarVisible(false);
            this.initViews();
        } else {
            ToastUtils.showToast(this, R.string.load_data_item_failed_empty_id);
            ActivityCompat.finishAfterTransition(this);
        }
    }

    @Override
    protected List<DataBlock> getDataBlockList() {
        // The constructor arguments depend on mode: user mode passes username and email, and any
        // other value, including an unresolved -1, passes the data block id and data id.
        this.ratingDataBlock = this.mode == MODE_USER_RATINGS ?
                new RatingListDataBlock(this, this.getString(R.string.datablock_rating), this.mode, this.username, this.email, this, this) :
                new RatingListDataBlock(this, this.getString(R.string.datablock_rating), this.mode, this.dataBlockId, this.dataId, this, this);
        this.ratingDataBlock.setProgressBarEnabled(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER, R.string.getting_data, 0);
        // Without the block manager the data block cannot be looked up later by its name.
        this.ratingDataBlock.setBlockManager(this.mBlockManager);
        this.ratingDataBlock.addListener(this);
        List<DataBlock> result = new ArrayList<>();
        result.add(this.ratingDataBlock);
        return result;
    }

    @Override
    protected List<PipelineBlock> getPipelineBlockList() {
        // Wired by name: it takes the data block registered under R.string.datablock_rating and
        // the UI block under R.string.uiblock_rating, so these names must match those used when
        // the blocks were created.
        PipelineBlock ratingPipeline = new PipelineBlock(this, this.getString(R.string.pipelineblock_rating), 0, this.mBlockManager.getDataBlock(this.getString(R.string.datablock_rating)), this.mBlockManager.getUiBlock(this.getString(R.string.uiblock_rating)));
        List<PipelineBlock> result = new ArrayList<>();
        result.add(ratingPipeline);
        return result;
    }

    @Override
    protected void onAuthStatusChanged(boolean authenticated) {
        super.onAuthStatusChanged(authenticated);
        // Reloads because the signed-in state changes what is shown, such as "my rating" and the
        // user-mode title. This also marks the result as refreshed.
        this.refreshRatings();
    }

    @Override
    public void onBackPressed() {
        // refreshRequested is set by any finished pull-to-refresh and by refreshRatings(),
        // including after a delete.
        this.setResult(this.refreshRequested ? RESULT_OK : RESULT_CANCELED);
        ActivityCompat.finishAfterTransition(this);
    }

    private boolean hasRequiredArguments() {
        boolean hasArguments = true;
        if (AlradexLog.DEBUG) {
            if (this.getIntent() != null) {
                Utils.dumpIntent(this.getIntent());
            } else {
                AlradexLog.d("intent is null!");
            }
        }
        // User mode needs only a signed-in user, and username and email are not checked. Other
        // modes need all three data-item keys on the launching intent. The check tests key
        // presence only, so values restored from saved state do not count here.
        if (this.mode == MODE_USER_RATINGS) {
            hasArguments = AuthManager.getInstance().isSignedIn(this);
        } else {
            Intent intent = this.getIntent();
            if(intent == null || !intent.hasExtra("__dataBlockId") || !intent.hasExtra("__dataId") || !intent.hasExtra("options")) {
                hasArguments = false;
            }
        }
        return hasArguments;
    }

    private void initViews() {
        this.ratingList = this.findViewById(R.id.rating);
        if (this.options != null && !TextUtils.isEmpty(this.options.getEmptyMessage())) {
            this.ratingList.setEmptyMessage(this.options.getEmptyMessage());
        }
        this.swipeRefresh = this.findViewById(R.id.refresh);
        if (this.swipeRefresh != null) {
            this.swipeRefresh.addOnRefreshStatusListener(this);
        }
        // Top padding equals status bar height plus action bar size, so the list starts below the
        // overlaid toolbar. For example, 72 px plus 168 px gives 240 px.
        ViewCompat.setPaddingRelative(this.findViewById(R.id.content), 0, getStatusBarHeight() + Utils.getAttrPixels(this, R.attr.actionBarSize), 0, 0);
        this.updateTitle();
    }

    private void readArguments(@Nullable Bundle savedInstanceState, @NonNull Intent intent) {
        // Each field is filled only if still empty, from the intent first and saved state second.
        // Values already restored are never overwritten. Example: an intent without "mode" gives
        // -1, and saved state then supplies its value or MODE_DATA_ITEM.
        if (this.mode < 0) {
            this.mode = intent.getIntExtra("mode", -1);
            if (this.mode < 0 && savedInstanceState != null) {
                this.mode = savedInstanceState.getInt("mode", MODE_DATA_ITEM);
            }
        }

        if(TextUtils.isEmpty(this.dataBlockId)) {
            this.dataBlockId = intent.getStringExtra("__dataBlockId");
            if(TextUtils.isEmpty(this.dataBlockId) && savedInstanceState != null) {
                this.dataBlockId = savedInstanceState.getString("__dataBlockId");
            }
        }

        if(TextUtils.isEmpty(this.dataId)) {
            this.dataId = intent.getStringExtra("__dataId");
            if(TextUtils.isEmpty(this.dataId) && savedInstanceState != null) {
                this.dataId = savedInstanceState.getString("__dataId");
            }
        }

        if(TextUtils.isEmpty(this.username)) {
            this.username = intent.getStringExtra("username");
            if(TextUtils.isEmpty(this.username) && savedInstanceState != null) {
                this.username = savedInstanceState.getString("username");
            }
        }

        if(TextUtils.isEmpty(this.email)) {
            this.email = intent.getStringExtra("email");
            if(TextUtils.isEmpty(this.email) && savedInstanceState != null) {
                this.email = savedInstanceState.getString("email");
            }
        }

        if(this.options == null) {
            this.options = intent.getParcelableExtra("options");
            if(this.options == null && savedInstanceState != null) {
                this.options = savedInstanceState.getParcelable("options");
            }
        }

        if(TextUtils.isEmpty(this.title)) {
            this.title = intent.getStringExtra("__title");
            if (TextUtils.isEmpty(this.title) && savedInstanceState != null) {
                this.title = savedInstanceState.getString("__title");
            }
        }

        // Called here because the title depends on mode, title, username and email, which are now
        // known.
        this.updateTitle();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.post_rating) {
            if (AuthManager.getInstance().isSignedIn(this)) {
                // A null rating opens the dialog for a new rating. Signed-out users get a SIGN_IN
                // message instead.
                this.showPostDialog(null);
            } else {
                final Message message = new Message.Builder(this, this.getUid()).type(MessageType.SIGN_IN).build();
                MessageHelper.sendMessage(message);
            }
        }
    }

    @Override
    public void onCopyClick(Rating rating) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled with the rating string and holds only the rating's description
        // text.
        ClipData clip = ClipData.newPlainText(this.getString(R.string.rating), rating.getDescription());
        clipboard.setPrimaryClip(clip);
        ToastUtils.showToast(this, R.string.rating_desc_copied, 0);
    }

    @Override
    public void onEditClick(Rating rating) {
        this.showPostDialog(rating);
    }

    @Override
    public void onDeleteClick(Rating rating) {
        this.confirmDelete(rating);
    }

    @Override
    public void onRequest(Rating rating) {
        if (AuthManager.getInstance().isSignedIn(this)) {
            this.showPostDialog(rating);
        } else {
            final Message message = new Message.Builder(this, this.getUid()).type(MessageType.SIGN_IN).build();
            MessageHelper.sendMessage(message);
        }
    }

    @Override
    public void onStartRefresh() {

    }

    @Override
    public void onFinishRefresh() {
        // Any completed pull-to-refresh counts as a change for the back result.
        this.refreshRequested = true;
    }

    @Override
    public void onDataRequested() {

    }

    @Override
    public void onDataUpdated(boolean success, Object data, boolean forced) {
        // The subtitle is updated even on failure. The header is rebuilt only on success.
        this.updateSubtitle();
        if (success) {
            this.updateHeaderInfo();
        }
    }

    private void updateHeaderInfo() {
        RatingListAdapter adapter = (RatingListAdapter) this.ratingDataBlock.getAdapter();
        adapter.setOptions(this.options);
        // Assigns the header layout only when the adapter has none yet, so an existing header is
        // kept.
        if (adapter.getHeaderViewResId() <= 0) {
            adapter.setHeaderViewResId(R.layout.rating_list_header_layout);
        }
        // Saves the scroll state before changing the header and restores it afterwards, so the
        // list does not jump when the header data changes.
        Parcelable headerState = this.ratingList.getLayoutManager().onSaveInstanceState();
        try {
            // The user's first own rating goes into the header. When the user has none, get(0)
            // throws and the header is set without a rating.
            adapter.setHeaderInfo(this.ratingDataBlock.getTotalCount(), this.ratingDataBlock.getAverageRating(), this.ratingDataBlock.getMyRatings().get(0));
        } catch (IndexOutOfBoundsException e) {
            adapter.setHeaderInfo(this.ratingDataBlock.getTotalCount(), this.ratingDataBlock.getAverageRating(), null);
        }
        this.ratingList.getLayoutManager().onRestoreInstanceState(headerState);
    }

    private void updateTitle() {
        // A mode of -1 matches neither case and leaves the title unchanged.
        switch(this.mode){
            case MODE_DATA_ITEM:
                if(TextUtils.isEmpty(this.title)){
                    this.setActionBarTitle(R.string.rating);
                } else {
                    this.setActionBarTitle(this.title);
                }
                break;
            case MODE_USER_RATINGS:
                if(TextUtils.isEmpty(this.username)) {
                    // With no username, a signed-in user sees "my ratings"; otherwise the title is
                    // formatted with the email, which may be null.
                    if (AuthManager.getInstance().isSignedIn(this)) {
                        this.setActionBarTitle(R.string.my_ratings);
                    } else {
                        this.setActionBarTitle(this.getString(R.string.user_ratings_format, this.email));
                    }
                } else {
                    this.setActionBarTitle(this.getString(R.string.user_ratings_format, this.username));
                }
                break;
        }
    }

    private void updateSubtitle(){
        int totalCount = this.ratingDataBlock.getTotalCount();
        // A count of 0 or less clears the subtitle. A count of 1 uses the singular format, and 2
        // or more uses the plural one, for example 3 gives the plural format with 3.
        if(totalCount > 0) {
            this.setActionBarSubTitle(this.getString(totalCount > 1 ? R.string.rating_count_plurals_format : R.string.rating_count_singular_format, totalCount));
        } else {
            this.setActionBarSubTitle(null);
        }
    }

    void refreshRatings() {
        this.refreshRequested = true;
        // Goes through the swipe-refresh block, so it reloads the same way a pull-to-refresh does.
        this.swipeRefresh.onRefresh();
    }

    private void deleteRating(Rating rating) {
        this.requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.comment, R.string.deleting_comment);
        RatingHelper.delete(this, rating.getId(), new RatingHelper.RatingCallback() {
            @Override
            public void onResult(int statusCode, String description, RatingData data) {
                // Only HTTP 200 counts as success. Any other code dismisses the progress dialog as
                // failed and shows the server's description as the toast.
                switch (statusCode){
                    case HttpURLConnection.HTTP_OK:
                        requestDismissProgressBar(true);
                        refreshRatings();
                        ToastUtils.showToast(AlradexRatingActivity.this, R.string.rating_deleted);
                        break;
                    default:
                        requestDismissProgressBar(false);
                        ToastUtils.showToast(AlradexRatingActivity.this, description);
                        break;
                }
            }
        });
    }

    private void confirmDelete(final Rating rating) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete_comment)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion starts only from the OK button. Cancel has no listener and just
                        // closes the dialog.
                        deleteRating(rating);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showPostDialog(Rating rating){
        // In user mode the data block id, data id and options may be unset when passed to the
        // dialog.
        RatingPostDialogFragment.newInstance(this.dataBlockId, this.dataId, this.options, rating).show(this.getSupportFragmentManager(), "RatingPostDialogFragment");
    }
}
