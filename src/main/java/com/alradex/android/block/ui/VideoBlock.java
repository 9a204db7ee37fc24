/*
 * Makes a VideoView act as a UI block. Its id comes from UiBlockHelper.setBaseAttributes during
 * construction, which also decides whether a click listener is attached. Position and size are
 * kept only as plain fields behind the UiBlock getters and setters, and none of the code here uses
 * them for layout. Incoming messages are posted to the UI thread of the activity carried by the
 * message.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.VideoView;

import com.alradex.android.AlradexLog;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;

public class VideoBlock
    extends VideoView
    implements UiBlock {

  /**
   * Set once in the constructor through arrangeBlock, either from the block_id attribute or
   * generated.
   */
  String blockId;
  BlockManager blockManager;
  float xInPercent;
  float yInPercent;
  float widthInPercent;
  float heightInPercent;
  int widthInPixels;
  int heightInPixels;

  public VideoBlock(Context context) {
    this(context, null);
  }

  public VideoBlock(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VideoBlock(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Called from the constructor, so an override in a subclass runs before that subclass's own
    // field initializers.
    arrangeBlock(context, attrs, defStyleAttr);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // This block passes itself to the helper each time it is attached to a window.
    UiBlockHelper.updateScreenElements(this);
  }

  protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
    blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);
  }

  @Override
  public void onAttachedToActivity() {

  }

  @Override
  public int getViewId() {
    return getId();
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public void setBlockManager(@NonNull BlockManager blockManager) {
    this.blockManager = blockManager;
  }

  @Override
  public BlockManager getBlockManager() {
    return blockManager;
  }

  @NonNull
  @Override
  public String getBlockId() {
    return blockId;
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
  public float getYInPercent() {
    return yInPercent;
  }

  @Override
  public void setYInPercent(float yInPercent) {
    this.yInPercent = yInPercent;
  }

  @Override
  public float getWidthInPercent() {
    return widthInPercent;
  }

  @Override
  public void setWidthInPercent(float widthInPercent) {
    this.widthInPercent = widthInPercent;
  }

  @Override
  public float getHeightInPercent() {
    return heightInPercent;
  }

  @Override
  public void setHeightInPercent(float heightInPercent) {
    this.heightInPercent = heightInPercent;
  }

  @Override
  public int getWidthInPixels() {
    return widthInPixels;
  }

  @Override
  public void setWidthInPixels(int width) {
    this.widthInPixels = width;
  }

  @Override
  public int getHeightInPixels() {
    return heightInPixels;
  }

  @Override
  public void setHeightInPixels(int height) {
    this.heightInPixels = height;
  }

  @SuppressWarnings("deprecation")
  @Override
  public Drawable getBackgroundDrawable() {
    return getBackground();
  }

  @Override
  public void setBackgroundWithDrawable(Drawable drawable) {
    // setBackground exists only from API 16 (JELLY_BEAN). Older devices use the deprecated
    // setBackgroundDrawable, which is why the deprecation warning is suppressed.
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

  }

  @Override
  @Nullable
  public UiBlock getDependency() {
    return null;
  }

  @Override
  public void setOnUiBlockClickListener(OnUiBlockClickListener onClickListener) {

  }

  @Override
  public boolean handleOnClickUiBlock() {
    boolean handled = false;

    return handled;
  }

  @Override
  public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {

  }

  @Override
  public void unregisterContextActionMode() {

  }

  @Override
  public void registerForContextMenu(@NonNull ContextMenuHandler listener) {

  }

  @Override
  public void unregisterForContextMenu() {

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu) {

  }

  @Override
  public void onContextItemSelected(MenuItem item) {

  }

  @Override
  public void handleMessage(@NonNull Message message) {
    // Unlike the list block, the activity is taken from the message rather than from this view's
    // context. A finishing activity drops the message.
    AlradexBaseActivity activity = message.getActivity();
    if (activity.isFinishing())
      return;

    activity.runOnUiThread(new MessageRunnable(message));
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
    // Example: "com.alradex.android.block.ui.VideoBlock (t_u0x3)".
    return String.format("%s (%s)", getClass().getName(), getBlockId());
  }

  @Override
  public String toString() {
    // Example: "com.alradex.android.block.ui.VideoBlock <mBlockId=t_u0x3, mViewId=-1,
    // mXInPercent=0.0, mYInPercent=0.0, mWidthInPercent=0.0, mHeightInPercent=0.0>". The pixel
    // sizes are not included.
    return getClass().getName()
        + " <mBlockId=" + blockId
        + ", mViewId=" + getId()
        + ", mXInPercent=" + xInPercent
        + ", mYInPercent=" + yInPercent
        + ", mWidthInPercent=" + widthInPercent
        + ", mHeightInPercent=" + heightInPercent
        + ">";
  }

  private class MessageRunnable extends MessageHandler {

    private MessageRunnable(Message message) {
      super(message);
    }

    @Override
    protected boolean handleMessage(Message message) {
      boolean handled = false;

      mMessage.getType();

      return handled;
    }
  }
}
