/*
 * Shows the articles of one user in a list that scrolls beneath a semi-transparent toolbar over a
 * translucent status bar. After initialization the toolbar is pushed down by the status bar
 * height, and the content is padded by both bar heights. The screen supplies one articles data
 * block and one pipeline that joins it to the articles UI block by name. Clicking an article sends
 * a SHOW_DATA_ITEM message, and every network reply, success or error, clears the list's progress
 * footer and marks the next page as loaded.
 */
package com.alradex.android.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.alradex.android.R;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.UserArticleItem;
import com.alradex.android.block.data.UserArticlesDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.block.ui.RecyclerBlockAdapter;
import com.alradex.android.block.ui.SwipeRefreshBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.net.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @Title AlradexUserArticlesActivity.java 
 * @Package com.alradex.android.app 
 * @Description 用户文章页（即某一用户创建的所有文章）
 */
public class AlradexUserArticlesActivity extends AlradexBaseActivity implements DataBlock.StatusChangeListener,RecyclerBlock.MessageHandleListener, RecyclerBlock.OnItemClickListener,NetworkRequest.NetworkRequestListener<JSONObject> {
	
	private SwipeRefreshBlock swipeRefreshBlock;
	
	private RecyclerBlock recyclerBlock;
	
	private UserArticlesDataBlock articlesDataBlock;

	@Override
	protected int getTitleResourceId() {
		return R.string.user_articles_title;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_user_articles;
	}
	
	/*
	 * 应用于背景透明的Toolbar
	 */
	private void applyToolbarBackground() {
		// The ARGB string is black at alpha 0x32 (50 of 255), about 20 percent opaque.
		toolbar.setBackgroundColor(Color.parseColor("#32000000"));
	}
	
	@Override
	protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
		// Runs only above API 16. The cast requires the toolbar's parent to supply margin layout
		// params, or a ClassCastException follows.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
			if (layoutParams != null) {
				((ViewGroup.MarginLayoutParams) layoutParams).topMargin = getStatusBarHeight();
			}
		}
	}

	@Override
	protected void onPostInitialized(Bundle savedInstanceState) {
		// The status bar is made translucent before the views are set up, because their offsets
		// assume the content draws under it.
		setTranslucentStatus(true);
		applyToolbarBackground();
		
		setupViews();
	}

	/*
	 * 初始化，绑定视图
	 */
	private void setupViews() {
		recyclerBlock = findViewById(R.id.articles);
		recyclerBlock.setOnItemClickListener(this);
		recyclerBlock.setMessageHandleListener(this);
		
		swipeRefreshBlock = findViewById(R.id.refresh);
		View contentView = findViewById(R.id.content);
		// Top padding equals status bar height plus toolbar height, so the first item starts below
		// both overlaid bars.
		ViewCompat.setPaddingRelative(contentView, 0, getStatusBarHeight() + getToolbarHeight(), 0, 0);
	}
	
	@Override
	protected List<DataBlock> getDataBlockList() {
		// Keeps the block in a field and registers this activity as its status listener, so
		// onDataUpdated fires for it.
		articlesDataBlock = 
				new UserArticlesDataBlock(this, getString(R.string.datablock_articles));
		articlesDataBlock.setProgressBarEnabled(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR, 0, 0);
		articlesDataBlock.setBlockManager(mBlockManager);
		articlesDataBlock.addListener(this);
		List<DataBlock> dataBlockList = new ArrayList<DataBlock>();
		dataBlockList.add(articlesDataBlock);
		return dataBlockList;
	}

	@Override
	protected List<PipelineBlock> getPipelineBlockList() {
		// The data-block lookup uses the same name string that was given to the block when it was
		// created.
		PipelineBlock pipelineBlock = new PipelineBlock(this,
				getString(R.string.pipelineblock_articles), 0,
				mBlockManager.getDataBlock(getString(R.string.datablock_articles)),
				mBlockManager.getUiBlock(getString(R.string.uiblock_articles)));
		List<PipelineBlock> pipelineBlockList = new ArrayList<PipelineBlock>();
		pipelineBlockList.add(pipelineBlock);
		return pipelineBlockList;
	}
	
	@Override
	public void onItemClick(int pos, BaseModel model) {
		// Clicks on any other model type are ignored; the message carries the item's data block id
		// and data id, in that order.
		if (model instanceof UserArticleItem) {
			Message message = new Message.Builder(this, getUid())
					.type(MessageType.SHOW_DATA_ITEM)
					.addArgument(((UserArticleItem) model).getDataBlockId())
					.addArgument(((UserArticleItem) model).getDataId())
					.build();
			MessageHelper.sendMessage(message);
		}

	}

	@Override
	public boolean handleMessage(Message message) {
		// SEARCH_DATA is reported as handled without doing anything, and every other type returns
		// false.
		boolean handled = false;
		switch (message.getType()) {
		case MessageType.SEARCH_DATA:
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public void onDataRequested() {
		
	}

	@Override
	public void onDataUpdated(boolean success, Object updateData,
			boolean refreshed) {
		
		// The progress bar is dismissed whether or not the update succeeded.
		requestDismissProgressBar(false);
	}

	@Override
	public void onResponse(int method, String url, JSONObject t) {
		// Success and error take the same steps, so the list leaves its loading state after any
		// response.
		hideListProgress();
		recyclerBlock.notifyNextPageLoaded();
	}

	@Override
	public void onErrorResponse(int method, String url, Exception error) {
		hideListProgress();
		recyclerBlock.notifyNextPageLoaded();
	}
	
	private void showListProgress() {
		RecyclerView.Adapter adapter = recyclerBlock.getAdapter();
		if (adapter instanceof RecyclerBlockAdapter) {
			((RecyclerBlockAdapter) adapter).showProgressBar(true);
		}
	}

	private void hideListProgress() {
		// Only a RecyclerBlockAdapter can show a progress footer; any other adapter is left
		// unchanged.
		RecyclerView.Adapter adapter = recyclerBlock.getAdapter();
		if (adapter instanceof RecyclerBlockAdapter) {
			((RecyclerBlockAdapter) adapter).showProgressBar(false);
		}
	}

}
