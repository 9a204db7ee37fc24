/*
 * Lists either the users that one user follows or that user's followers, depending on the "mode"
 * extra. restoreArguments fills followMode and userId from the intent, or else from saved state.
 * The base activity's block hooks then build a FollowerListDataBlock and a PipelineBlock that
 * joins it to the follower recycler UI block; both hooks read those two values, so they must be
 * set first. onPostInitialized closes the screen when "mode" is missing; otherwise it styles the
 * toolbar, asks for sign-in when signed out, and sets the empty text and title. Each data update
 * refreshes the subtitle with the total count.
 */
package com.alradex.android.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.alradex.android.R;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.social.FollowerListDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.social.FollowerListAdapter;
import com.alradex.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AlradexFollowActivity extends AlradexBaseActivity implements DataBlock.StatusChangeListener, FollowerListAdapter.FollowerMenuClickListener {
    /**
     * Matched in onActivityResult, where RESULT_OK calls startWork.
     */
    public static final int REQUEST_CODE_SIGN_IN = 0x41;

    /**
     * -1 marks a value that has not been restored yet.
     */
    private int userId = -1;
    private int followMode = -1;

    private RecyclerBlock recyclerBlock;
    private FollowerListDataBlock followerDataBlock;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_follow;
    }

    @Override
    protected void onPreInitialized(@Nullable final Bundle savedInstanceState) {
        restoreArguments(savedInstanceState, getIntent());
    }

    private void restoreArguments(@Nullable final Bundle savedInstanceState, @NonNull final Intent intent) {
        // Only fields that are still unset are filled, and the intent wins over saved state. For
        // example, if the intent has no mode and the saved state holds FOLLOWER, the mode becomes
        // FOLLOWER.
        if (followMode < 0) {
            followMode = intent.getIntExtra("mode", -1);
            if (followMode < 0 && savedInstanceState != null) {
                followMode = savedInstanceState.getInt("mode", -1);
            }
        }
        if (userId < 0) {
            userId = intent.getIntExtra("user_id", -1);
            if (userId < 0 && savedInstanceState != null) {
                userId = savedInstanceState.getInt("user_id", -1);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved mode overwrites whatever restoreArguments chose. getInt defaults to 0 when the
        // key is absent.
        followMode = savedInstanceState.getInt("mode");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the mode is saved. userId is read from the intent on recreation.
        outState.putInt("mode", followMode);
    }

    private void setTranslucentToolbarBackground() {
        toolbar.setBackgroundColor(Color.parseColor("#32000000"));
    }

    @Override
    protected void onToolbarInitialized(@NonNull final Toolbar toolbar) {
        // On JELLY_BEAN and older nothing changes. Otherwise the toolbar drops below the status
        // bar by its height.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        final ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        if (lp != null) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin = getStatusBarHeight();
        }
    }

    @Override
    protected void onPostInitialized(@Nullable final Bundle savedInstanceState) {
        // The intent must carry "mode" or the screen closes. recyclerBlock is looked up before
        // applyFollowMode uses it.
        if (hasModeExtra()) {
            setTranslucentStatus(true);
            setTranslucentToolbarBackground();
            initViews();
            requestSignInIfNeeded();
            applyFollowMode();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    private boolean hasModeExtra() {
        final Intent intent = getIntent();
        return intent != null && intent.hasExtra("mode");
    }

    private void requestSignInIfNeeded() {
        // A signed-in user needs no prompt. Otherwise a SIGN_IN message carrying this activity's
        // uid is sent.
        if (AuthManager.getInstance().isSignedIn(this)) return;
        // ask the UI to show the sign-in prompt
        MessageHelper.sendMessage(new Message.Builder(this, getUid()).type(MessageType.SIGN_IN).build());
    }

    private void initViews() {
        // The cast assumes the follower UI block is a RecyclerBlock.
        recyclerBlock = (RecyclerBlock) mBlockManager.getUiBlock(getString(R.string.uiblock_follower));
        ViewCompat.setPaddingRelative(findViewById(R.id.content), 0, getStatusBarHeight() + Utils.getAttrPixels(this, R.attr.actionBarSize), 0, 0);
    }

    private void applyFollowMode() {
        // A mode other than FOLLOWING or FOLLOWER leaves the default empty message and title.
        switch (followMode) {
            // following
            case ActivityConstants.FollowMode.FOLLOWING:
                recyclerBlock.setEmptyMessage(getString(R.string.empty_following));
                setActionBarTitle(R.string.following);
                break;
            // followers
            case ActivityConstants.FollowMode.FOLLOWER:
                recyclerBlock.setEmptyMessage(getString(R.string.empty_followers));
                setActionBarTitle(R.string.followers);
                break;
        }

    }

    @Override
    protected List<DataBlock> getDataBlockList() {
        followerDataBlock = new FollowerListDataBlock(
                this, getString(R.string.datablock_follower), userId, followMode == ActivityConstants.FollowMode.FOLLOWING, this);
        followerDataBlock.setProgressBarEnabled(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR, 0, 0);
        followerDataBlock.setBlockManager(mBlockManager);
        followerDataBlock.addListener(this);
        List<DataBlock> datablocks = new ArrayList<>();
        datablocks.add(followerDataBlock);
        return datablocks;
    }

    @Override
    protected List<PipelineBlock> getPipelineBlockList() {
        // The pipeline pulls the data block and UI block out of mBlockManager by the same resource
        // names used above, which joins the loaded list to the recycler.
        PipelineBlock followerBlock = new PipelineBlock(this, getString(R.string.pipelineblock_follower),
                0, mBlockManager.getDataBlock(getString(R.string.datablock_follower)),
                mBlockManager.getUiBlock(getString(R.string.uiblock_follower)));
        List<PipelineBlock> pipelineBlocks = new ArrayList<>();
        pipelineBlocks.add(followerBlock);
        return pipelineBlocks;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    // Only a successful sign-in restarts the work. Other results are ignored.
                    startWork();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDataRequested() {
    }

    @Override
    public void onDataUpdated(boolean successful, Object data, boolean invalidated) {
        // The subtitle is refreshed after every update, whether it succeeded or not.
        updateSubtitle();
    }

    private void updateSubtitle() {
        final int totalCount = followerDataBlock.getTotalCount();
        // Example: a total of 1 uses the singular format and 5 uses the plural. A total of 0 or
        // less clears the subtitle.
        if (totalCount > 0) {
            if (followMode == ActivityConstants.FollowMode.FOLLOWING) {
                setActionBarSubTitle(getString(totalCount > 1 ? R.string.following_count_plurals_format : R.string.following_count_singular_format, totalCount));
            } else {
                setActionBarSubTitle(getString(totalCount > 1 ? R.string.follower_count_plurals_format : R.string.follower_count_singular_format, totalCount));
            }
        } else {
            setActionBarSubTitle(null);
        }
    }
}
