/*
 * Shows the user's order history as a list by handing one data block and one pipeline block to the
 * base activity's block manager. The toolbar is drawn over the content, under a translucent status
 * bar. The pipeline block looks up its data and UI blocks by the same string-resource names used
 * when they are created, so those names must stay in step with the data block list and the layout.
 * When a screen opened with this activity's detail request code comes back with RESULT_OK, the
 * swipe-refresh block is told to refresh, so the list shows order changes made there.
 */
package com.alradex.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.alradex.android.R;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.commerce.CommerceOrderHistoryListDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.block.ui.SwipeRefreshBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AlradexOrderHistoryActivity extends AlradexBaseActivity implements DataBlock.StatusChangeListener, SwipeRefreshBlock.OnRefreshStatusListener {

  private static final int REQUEST_OPEN_DETAIL = ActivityConstants.RequestCode.REQUEST_ORDER_HISTORY;

  private boolean refreshFinished;

  @Override protected int getTitleResourceId() { return R.string.order_history; }

  @Override protected int getContentViewResourceId() {
    return R.layout.activity_order_history;
  }

  /**
   * Opaque uses the theme's colorPrimary. Otherwise the fixed ARGB color keeps the toolbar
   * see-through over the content. This screen only ever passes false.
   */
  private void setToolbarOpaque(boolean opaque) {
    if (opaque) {
      toolbar.setBackgroundColor(Utils.getAttrColor(this, R.attr.colorPrimary));
    } else {
      toolbar.setBackgroundColor(Color.parseColor("#32000000"));
    }
  }

  /**
   * Above Jelly Bean the status bar is translucent, so the toolbar is pushed down by the status
   * bar height to keep it out from under it. The cast assumes the toolbar's parent gives it margin
   * layout params.
   */
  @Override protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
      ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
      if (lp != null) {
        ((ViewGroup.MarginLayoutParams) lp).topMargin = getStatusBarHeight();
      }
    }
  }

  @Override protected void onPostInitialized(Bundle savedInstanceState) {
    setTranslucentStatus(true);
    setToolbarOpaque(false);
    initViews();
  }

  private CommerceOrderHistoryListDataBlock orderHistoryDataBlock;

  /**
   * Adding this activity as listener routes the data block's status callbacks here. The spinner
   * with the getting_data text shows while the block fetches.
   */
  @Override protected List<DataBlock> getDataBlockList() {
    orderHistoryDataBlock = new CommerceOrderHistoryListDataBlock(this, getString(R.string.datablock_commerce_order_history));
    orderHistoryDataBlock.setProgressBarEnabled(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER, R.string.getting_data, 0);
    orderHistoryDataBlock.setBlockManager(mBlockManager);
    orderHistoryDataBlock.addListener(this);
    List<DataBlock> dataBlocks = new ArrayList<>();
    dataBlocks.add(orderHistoryDataBlock);
    return dataBlocks;
  }

  @Override protected List<PipelineBlock> getPipelineBlockList() {
    // The data block is found by the same name it was created with in getDataBlockList, and the UI
    // block by a name that must match a block in the layout.
    PipelineBlock pipelineBlock = new PipelineBlock(this,
        getString(R.string.pipelineblock_commerce_order_history), 0,
        mBlockManager.getDataBlock(getString(R.string.datablock_commerce_order_history)),
        mBlockManager.getUiBlock(getString(R.string.uiblock_commerce_order_history))
    );
    List<PipelineBlock> list = new ArrayList<>();
    list.add(pipelineBlock);
    return list;
  }

  private RecyclerBlock recyclerBlock;
  private SwipeRefreshBlock swipeRefreshBlock;


  private void initViews() {
    recyclerBlock = findViewById(R.id.order_history);

    swipeRefreshBlock = findViewById(R.id.refresh);
    if (swipeRefreshBlock != null) {
      swipeRefreshBlock.addOnRefreshStatusListener(this);
    }

    // Top padding is status bar height plus action bar size (for example 24 + 56 = 80 px), so the
    // first list row starts below the overlaid toolbar.
    ViewCompat.setPaddingRelative(findViewById(R.id.content),
        0,
        getStatusBarHeight() + Utils.getAttrPixels(this, R.attr.actionBarSize),
        0,
        0);
  }

  @Override public void onStartRefresh() {

  }

  @Override public void onFinishRefresh() {
    refreshFinished = true;
  }

  @Override public void onDataRequested() {

  }

  @Override public void onDataUpdated(boolean success, Object data, boolean invalidated) {
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  switch (requestCode) {
      case REQUEST_OPEN_DETAIL:
        // The detail screen sets RESULT_OK after each order update request, which reloads the list
        // here. Other result codes leave the list as it is.
        if (resultCode == Activity.RESULT_OK) {
          swipeRefreshBlock.onRefresh();
        }
        break;
      // Request codes this screen did not start are passed on to the base activity.
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }
}
