/*
 * Lets the user search a list of YouTube videos and pick one, which is returned to the calling
 * activity as a result. The overrides supply the title, layout, menu, searchable field and blocks.
 * getDataBlockList creates the YoutubeDataBlock, and getPipelineBlockList finds that block again
 * by the same id through mBlockManager, so the block has to be registered there first. A
 * SEARCH_DATA message resets paging and runs a fresh query. Reaching the list end calls
 * onLoadNextPage, which sends the saved page token and shows a footer spinner that onResponse or
 * onErrorResponse hides.
 */
package com.alradex.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.alradex.android.R;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.YoutubeDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.block.ui.RecyclerBlockAdapter;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.message.MessageType;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AlradexVideoSelectionActivity extends AlradexBaseActivity implements DataBlock.StatusChangeListener, RecyclerBlock.MessageHandleListener,
		RecyclerBlock.OnItemClickListener, RecyclerBlock.OnLoadNextPageListener, NetworkRequest.NetworkRequestListener<JSONObject> {

	/**
	 * Set in setupViews. The progress helpers and onLoadNextPage use it, so they depend on
	 * onPostInitialized having run.
	 */
	private RecyclerBlock videoList;
	/**
	 * Created in getDataBlockList. handleMessage and onLoadNextPage change query parameters on
	 * this block's request info, so both work on the same request state.
	 */
	private YoutubeDataBlock youtubeDataBlock;

	@Override
	protected int getTitleResourceId() {
		return R.string.video_title;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_video_selection;
	}

	@Override
	protected int getMenuResourceId() {
		return R.menu.activity_video_selection_menu;
	}

	@Override
	protected String getUiBlockIdToSearch() {
		return getString(R.string.uiblock_youtube);
	}

	/**
	 * Only one searchable field is offered, as an immutable single-element list.
	 */
	@Override
	protected java.util.List<String> getFieldNameListToSearch() {
		return Collections.singletonList("keyword");
	}

	private void applyToolbarBackground() {
		// The colour is ARGB: alpha 0x32 (50 of 255, about 20% opaque) over black, so the toolbar
		// stays see-through over content.
		toolbar.setBackgroundColor(Color.parseColor("#32000000"));
	}

	@Override
	protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
		// Pushes the toolbar below the status bar, because onPostInitialized makes the status bar
		// translucent and content is drawn under it. The cast assumes the toolbar's parent gives
		// margin layout params.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			ViewGroup.LayoutParams params = toolbar.getLayoutParams();
			if (params != null) {
				((ViewGroup.MarginLayoutParams) params).topMargin = getStatusBarHeight();
			}
		}
	}

	@Override
	protected void onPostInitialized(Bundle savedInstanceState) {
		// Order matters: the translucent status bar and toolbar colour are applied before
		// setupViews pads the content under both bars.
		setTranslucentStatus(true);
		applyToolbarBackground();
		setupViews();
	}

	private void setupViews() {
		videoList = findViewById(R.id.videoList);

		videoList.setOnLoadNextPageListener(this);
		videoList.setOnItemClickListener(this);
		videoList.setMessageHandleListener(this);

		// The top padding is the status bar height plus the toolbar height, so the first item
		// starts below both overlaid bars. For example, 24 plus 56 gives 80.
		ViewCompat.setPaddingRelative(findViewById(R.id.content), 0, getStatusBarHeight() + getToolbarHeight(), 0, 0);
	}

	@Override
	protected java.util.List<DataBlock> getDataBlockList() {
		// This id string has to match the one getPipelineBlockList uses to look the block up
		// again.
		youtubeDataBlock = new YoutubeDataBlock(this, getString(R.string.datablock_youtube));
		youtubeDataBlock.setProgressBarEnabled(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR, 0, 0);
		youtubeDataBlock.setBlockManager(mBlockManager);
		// Registers this activity for onDataRequested and onDataUpdated.
		youtubeDataBlock.addListener(this);

		java.util.List<DataBlock> blockList = new ArrayList<>();
		blockList.add(youtubeDataBlock);

		return blockList;
	}

	@Override
	protected java.util.List<PipelineBlock> getPipelineBlockList() {
		// Links the YouTube data block to the YouTube UI block, both found by their resource ids.
		PipelineBlock youtubePipelineBlock = new PipelineBlock(this, getString(R.string.pipelineblock_youtube), 0,
				mBlockManager.getDataBlock(getString(R.string.datablock_youtube)),
				mBlockManager.getUiBlock(getString(R.string.uiblock_youtube)));

		java.util.List<PipelineBlock> blockList = new ArrayList<>();
		blockList.add(youtubePipelineBlock);

		return blockList;
	}

	@Override
	public void onItemClick(int adapterPosition, BaseModel data) {
		final Intent intent = new Intent();
		// The picked item travels back under the "__item" key. setResult has to be called before
		// finishing for the caller to receive it.
		intent.putExtra("__item", data);
		setResult(Activity.RESULT_OK, intent);
		// Finishing through ActivityCompat lets an exit transition play where the platform
		// supports it.
		ActivityCompat.finishAfterTransition(this);
	}

	@Override
	public void onDataUpdated(boolean isComplete, Object data, boolean fromCache) {
		// Dismisses the toolbar spinner on every update, whether or not the data is complete or
		// came from cache.
		requestDismissProgressBar(false);
	}

	@Override
	public boolean handleMessage(Message message) {
		boolean isHandleSucceed;

		switch (message.getType()) {
			default:
				isHandleSucceed = false;
				break;
			case MessageType.SEARCH_DATA:
				Bundle extras = message.getExtras();
				if (extras != null) {
					// A missing "__query" becomes an empty string rather than null.
					String queryString = extras.getString("__query", "");
					// The query-string key comes from the message argument, not from a fixed name.
					String youtubeQueryKey = (String) message.getArgumentAtIndex(MessageHandler.SEARCH_DATA_INDEX_QUERY_FIELD);

					final NetworkRequestInfo networkRequestInfo = youtubeDataBlock.getNetworkRequestInfo();

					// Dropping the page token and resetting the request info makes the new search
					// start from the first page.
					networkRequestInfo.removeQueryString("pageToken");
					networkRequestInfo.putQueryString(youtubeQueryKey, queryString);
					networkRequestInfo.reset();

					// Passes no listener, so onResponse is not called for this query and the list
					// footer spinner is not touched.
					youtubeDataBlock.query(NetworkRequest.QUERY_TYPE_LOAD_PAGE, null);
				}
				// Reported as handled whether or not extras were present.
				isHandleSucceed = true;
				break;
		}
		return isHandleSucceed;
	}

	@Override
	public void onDataRequested() {

	}

	private void showListProgress() {
		RecyclerView.Adapter adapter = videoList.getAdapter();
		// Only a RecyclerBlockAdapter has a footer progress bar. Any other adapter is left alone.
		if (adapter != null && adapter instanceof RecyclerBlockAdapter) {
			((RecyclerBlockAdapter) adapter).showProgressBar(true);
		}
	}

	@Override
	public void onResponse(int requestId, String url, JSONObject response) {
		// Both response paths hide the footer and tell the list the load has ended, so it can ask
		// for another page.
		hideListProgress();

		videoList.notifyNextPageLoaded();
	}

	@Override
	public void onErrorResponse(int requestId, String url, Exception error) {
		hideListProgress();

		videoList.notifyNextPageLoaded();
	}

	private void hideListProgress() {
		RecyclerView.Adapter adapter = videoList.getAdapter();
		if (adapter != null && adapter instanceof RecyclerBlockAdapter) {
			((RecyclerBlockAdapter) adapter).showProgressBar(false);
		}
	}

	@Override
	public boolean onLoadNextPage(RecyclerBlock recyclerBlock) {
		// Returns whether a page load actually started. The list uses this to tell whether more
		// pages exist.
		boolean hasNextPage;

		NetworkRequestInfo networkRequestInfo = youtubeDataBlock.getNetworkRequestInfo();
		String nextPageToken = youtubeDataBlock.getNextPageToken();
		// An empty or null token means the last page was reached. The old token is removed so
		// later queries do not resend it.
		if (TextUtils.isEmpty(nextPageToken)) {
			networkRequestInfo.removeQueryString("pageToken");
			hasNextPage = false;
		} else {
			networkRequestInfo.putQueryString("pageToken", nextPageToken);
			// A null result from query counts as no request started, and the spinner is shown only
			// when one did start. Passing this routes the result to onResponse or onErrorResponse.
			hasNextPage = youtubeDataBlock.query(NetworkRequest.QUERY_TYPE_LOAD_PAGE, this) != null;
			if (hasNextPage) {
				showListProgress();
			}
		}
		return hasNextPage;
	}
}
