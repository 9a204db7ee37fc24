/*
 * Form field that shows a title and an embedded web video for a URL value. Setting a value does
 * not load it at once. requestEmbedVideo drops any pending message and posts a new one with a
 * delay, and EmbedVideoHandler later calls loadVideo. loadVideo stores the URL and shows the video
 * block only for network URLs. The stored URL is what getValue returns and what the open button
 * opens in an external browser, while lifecycle calls are forwarded to the video block.
 */
package com.alradex.android.block.data.dataitem.video;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.WeakReferencedHandler;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.ui.WebVideoBlock;
import com.alradex.android.util.MessageHandlerUtils;
import com.alradex.android.util.NetworkUtils;
import com.alradex.android.util.ToastUtils;

public class VideoUrlDataItemField extends FrameLayout implements View.OnClickListener, View.OnLongClickListener,
        DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget {

  /**
   * Message code for a pending embed; requestEmbedVideo keeps at most one in the queue.
   */
  private static final int EMBED_MESSAGE_WHAT = 1;
  /**
   * Calls less than 500 ms apart collapse into a single load of the last URL.
   */
  private static final long EMBED_DELAY_MILLIS = 500L;

  /**
   * The no-argument Handler binds to the constructing thread's looper, so this view must be built
   * on a thread with a looper, normally the UI thread.
   */
  private Handler handler = new Handler(new EmbedVideoHandler(this));
  protected WebVideoBlock mVideoBlock;
  protected TextView mTitleView;

  /**
   * Last network URL passed to loadVideo; it stays null until the first delayed load of one.
   */
  private String url;
  protected DataItemFieldInfo mFieldInfo;

  public VideoUrlDataItemField(Context context) {
    this(context, null);
  }

  public VideoUrlDataItemField(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * initialize runs inside this constructor, so a subclass override runs before that subclass's
   * own field initializers.
   */
  public VideoUrlDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    initialize(context);
  }

  protected void initialize(Context context) {
    LayoutInflater.from(context).inflate(getLayout(), this, true);

    mVideoBlock = findViewById(R.id.video);

    mTitleView = findViewById(R.id.title);
    mTitleView.setText(null);

    findViewById(R.id.open).setOnClickListener(this);
    findViewById(R.id.open).setOnLongClickListener(this);
  }

  @Override
  public int getLayout() {
    return R.layout.video_url_record_field_layout;
  }

  /**
   * Adds this view to the layout and returns its id, which setItemFieldInfo sets, so deploy should
   * follow that call.
   */
  @Override
  public int deploy(int mode, @NonNull ViewGroup layout, int anchorId) {
    DataItemFieldHelper.setPaddingForOrdinaryField(getContext(), this, mode, anchorId);
    layout.addView(this);
    return getId();
  }

  @Override
  public void setItemFieldInfo(@NonNull DataItemFieldInfo field, @Nullable Object value) {
    this.mFieldInfo = field;
    setId(this.mFieldInfo.getId());

    setTitleEnabled(this.mFieldInfo.displayAlias());
    mTitleView.setText(TextUtils.isEmpty(this.mFieldInfo.getAlias()) ? this.mFieldInfo.getName() : this.mFieldInfo.getAlias());

    setValue(value);
  }

  /**
   * Example: calls at 0, 200 and 400 ms each remove the previous message, so one load runs at
   * about 900 ms with the third URL.
   */
  protected void requestEmbedVideo(final String url) {
    handler.removeMessages(EMBED_MESSAGE_WHAT);
    Message msg = handler.obtainMessage(EMBED_MESSAGE_WHAT);
    msg.obj = url;
    handler.sendMessageDelayed(msg, EMBED_DELAY_MILLIS);
  }

  private void loadVideo(final String url) {
    // Only http or https URLs are stored. Anything else, null included, hides the video but leaves
    // the previous URL in place, so getValue and the open button keep using it.
    if (URLUtil.isNetworkUrl(url)) {
      this.url = url;
      mVideoBlock.setVideoUrl(this.url);
      mVideoBlock.setVisibility(View.VISIBLE);
    } else {
      mVideoBlock.setVisibility(View.GONE);
    }
  }

  @Override
  public @Nullable DataItemFieldInfo getDataItemFieldInfo() {
    return mFieldInfo;
  }

  @Override
  public @Nullable Object getValue() {
    return this.url;
  }

  /**
   * Non-String values become null, which hides the video once the delay passes; until then
   * getValue still returns the old URL.
   */
  @Override
  public void setValue(Object object) {
    String url = (object != null && object instanceof String ? (String)object : null);

    requestEmbedVideo(url);
  }

  @NonNull
  @Override
  public View getView() {
    return this;
  }

  @Override
  public void setTitleEnabled(boolean enabled) {
    mTitleView.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onRestart() {
  }

  @Override
  public void onResume() {
    mVideoBlock.onResume();
  }

  @Override
  public void onPause() {
    mVideoBlock.onPause();
  }

  @Override
  public void onDestroy() {
    MessageHandlerUtils.quit(handler);
    mVideoBlock.cleanUp();
  }

  @Override
  public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener onLoadCompleteListener) {
  }

  /**
   * Does nothing until a network URL has been loaded.
   */
  @Override
  public void onClick(View view) {
    if (!TextUtils.isEmpty(url)) {
      NetworkUtils.openExternalBrowser(getContext(), url);
    }
  }

  @Override
  public boolean onLongClick(View view) {
    ToastUtils.showToast(getContext(), R.string.record_video_open);
    return true;
  }

  /**
   * As a non-static inner class it calls loadVideo on the enclosing field directly. Returning
   * false for other codes lets the Handler process them itself.
   */
  private class EmbedVideoHandler extends WeakReferencedHandler {
    private EmbedVideoHandler(Object reference) {
      super(reference);
    }

    @Override
    public boolean handleMessage(Message message) {
      boolean isFinished = true;
      switch (message.what) {
        case EMBED_MESSAGE_WHAT:
          final String url = (message.obj != null ? (String)message.obj : null);
          loadVideo(url);
          break;
        default:
          isFinished = false;
          break;
      }
      return isFinished;
    }
  }

}
