/*
 * Editable variant of the video URL field. The user types a URL into an input block or picks one
 * from a selection screen, and each text change goes to the inherited delayed embed so the preview
 * follows the input. getValue reports the input text, not the inherited loaded URL. Picking works
 * by registering a result listener on the hosting activity and launching the selection screen. The
 * returned share URL is then written back into the input, which triggers the embed again.
 */
package com.alradex.android.block.data.dataitem.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexVideoSelectionActivity;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.YoutubeVideoItem;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.block.ui.WebVideoBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.util.ToastUtils;

import java.net.URI;

public class VideoUrlDataItemEditField extends VideoUrlDataItemField implements TextWatcher, EditableDataItemField {
  private EditTextBlock inputBlock;

  /**
   * Marks this field as the one that should take focus when it shows an error (see setError).
   */
  private boolean anchor;

  public VideoUrlDataItemEditField(Context context) {
    super(context);
  }

  /**
   * Replaces the base setup, so only the select button gets listeners here. The watcher is
   * attached before any setValue call, so text set later is embedded too.
   */
  @Override
  protected void initialize(Context context) {
    LayoutInflater.from(context).inflate(getLayout(), this, true);

    mVideoBlock = findViewById(R.id.video);

    mTitleView = findViewById(R.id.title);
    mTitleView.setText(null);

    inputBlock = findViewById(R.id.input);
    inputBlock.addTextChangedListener(this);

    findViewById(R.id.select).setOnClickListener(this);
    findViewById(R.id.select).setOnLongClickListener(this);
  }

  @Override
  public int getLayout() {
    return R.layout.data_item_video_url_input_layout;
  }

  @Override
  public @Nullable EditTextBlock getEditable() {
    return inputBlock;
  }

  @Override
  public void setItemFieldInfo(@NonNull DataItemFieldInfo field, @Nullable Object value) {
    mFieldInfo = field;
    setId(field.getId());

    mTitleView.setText(!TextUtils.isEmpty(field.getAlias()) ? field.getAlias() : field.getName());

    setValue(value);
  }

  /**
   * Returns an empty string rather than null when the input is empty, so callers always get the
   * typed text.
   */
  @Override
  public @Nullable Object getValue() {
    Editable value = inputBlock.getText();
    return (TextUtils.isEmpty(value) ? "" : value.toString());
  }

  /**
   * For a non-String value such as a URI, the base call schedules an embed of null. Setting the
   * input text then reaches afterTextChanged, whose requestEmbedVideo removes that pending
   * message, so the text shown in the input is what finally gets embedded.
   */
  @Override
  public void setValue(Object value) {
    super.setValue(value);
    if (value != null) {
      if (value instanceof String) {
        inputBlock.setText(String.valueOf(value));
      } else if (value instanceof URI) {
        inputBlock.setText(value.toString());
      }
      else {
        inputBlock.setText(null);
      }
    } else {
      inputBlock.setText(null);
    }
  }

  @Override
  public void setAnchor(boolean anchor) {
    this.anchor = anchor;
  }

  @Override
  public boolean isAnchor() {
    return anchor;
  }

  /**
   * An anchor field shows the error and takes focus; any other field drops focus so that only the
   * anchor holds it.
   */
  @Override
  public void setError(@Nullable CharSequence error) {
    inputBlock.setError(error);
    if (anchor) {
      inputBlock.requestFocus();
    } else {
      clearFocus();
    }
  }

  /**
   * Returns true for REQUEST_VIDEO even when the result is cancelled, lacks the __item extra or
   * holds something other than a YoutubeVideoItem, so that request code always counts as handled.
   * Any other code returns false.
   */
  private final AlradexBaseActivity.OnActivityResultListener activityResultListener
      = new AlradexBaseActivity.OnActivityResultListener() {
    @Override
    public boolean handleResult(@NonNull AlradexBaseActivity activity, int requestCode, int resultCode, Intent data) {
      boolean isFinished = true;
      switch (requestCode) {
        case ActivityConstants.RequestCode.REQUEST_VIDEO:
          if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("__item")) {
            break;
          }
          Parcelable parcel = data.getParcelableExtra("__item");
          if (!(parcel instanceof YoutubeVideoItem)) {
            break;
          }
          YoutubeVideoItem videoItem = (YoutubeVideoItem)parcel;
          // Goes through setValue, so the share URL fills the input and is embedded after the
          // delay.
          setValue(videoItem.getShareUrl());
          inputBlock.requestFocus();
          break;
        default:
          isFinished = false;
          break;
      }
      return isFinished;
    }
  };

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  /**
   * Each edit restarts the embed delay, so fast typing loads only the text present once typing
   * pauses.
   */
  @Override
  public void afterTextChanged(Editable s) {
    requestEmbedVideo(s.toString());
  }

  private void startVideoSelection() {
    // The context must be a AlradexBaseActivity, otherwise this cast throws.
    AlradexBaseActivity activity = (AlradexBaseActivity)getContext();
    // The listener must be registered before launching so that the selection result is routed back
    // to this field.
    activity.setOnActivityResultListener(activityResultListener);
    ActivityCompat.startActivityForResult(activity,
        new Intent(getContext(), AlradexVideoSelectionActivity.class),
        ActivityConstants.RequestCode.REQUEST_VIDEO,
        null);
  }

  /**
   * Any click this field receives opens the selection screen; initialize registers only the select
   * button.
   */
  @Override
  public void onClick(View v) {
    startVideoSelection();
  }

  @Override
  public boolean onLongClick(View v) {
    // The select button shows its own hint, and other views fall back to the base hint.
    if (v.getId() == R.id.select) {
      ToastUtils.showToast(getContext(), R.string.record_video_select_from_list);
      return true;
    } else{
      return super.onLongClick(v);
    }
  }

}
