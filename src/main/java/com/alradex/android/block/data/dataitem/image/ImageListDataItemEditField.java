/*
 * Edits a list of at most 10 images. Its own initialize inflates the input layout and puts an
 * ImageListBlock in edit mode with this class as its edit and status listener. Every add, remove
 * or check event refreshes a counter showing "selected/max". updateImageList filters ImageData
 * URLs down to network, content and file schemes before replacing the list. getUpdatedStatus
 * exposes the block's map from each Uri to its checked flag.
 */
package com.alradex.android.block.data.dataitem.image;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.block.ui.ImageListBlock;
import com.alradex.android.service.image.ImageData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageListDataItemEditField extends ImageListDataItemField
    implements EditableDataItemField,
    ImageListBlock.ImageListEditListener,
    ImageListBlock.ImageStatusChangedListener {

  /**
   * Passed to the block as its limit and shown as the counter's denominator.
   */
  private static final int MAX_IMAGE_COUNT = 10;

  protected TextView mCounterView;

  protected ImageListBlock mImageListBlock;

  protected View mRequiredView;

  public ImageListDataItemEditField(Context context) {
    super(context);
  }

  @Override
  protected void initialize(Context context) {
    // Does not call super.initialize, so all setup for this layout happens here.
    LayoutInflater.from(context).inflate(getLayout(), this, true);

    mTitleView = findViewById(R.id.title);
    mCounterView = findViewById(R.id.counter);

    mRequiredView = findViewById(R.id.required);

    mImageListBlock = findViewById(R.id.images);

    mImageListBlock.setMaxCount(MAX_IMAGE_COUNT);
    mImageListBlock.setImageStatusChangedListener(this);
    mImageListBlock.setImageListEditListener(this);
    mImageListBlock.setEditMode(true);

    // The counter reads "0/10" before any image is selected.
    updateCounterView();
  }

  @Override
  public int getLayout() {
    return R.layout.data_item_image_list_input_layout;
  }

  @Override
  public void setTitleEnabled(boolean enabled) {

  }

  @Override
  @Nullable
  public EditTextBlock getEditable() {
    return null;
  }

  @Override
  public void setError(@Nullable CharSequence value) {
    // INVISIBLE keeps the marker's space, so showing it does not shift the layout.
    mRequiredView.setVisibility(TextUtils.isEmpty(value) ? View.INVISIBLE : View.VISIBLE);
  }

  @Override
  public void setAnchor(boolean anchor) {
  }

  @Override
  public boolean isAnchor() {
    return false;
  }

  public Map<Uri, Boolean> getUpdatedStatus() {
    // Maps each image Uri to whether it is checked in edit mode.
    return mImageListBlock.getImageEditModeStatus();
  }

  public void addImageUri(Uri uri) {
    if (AlradexLog.DEBUG) AlradexLog.d("uri: %s", uri);
    mImageListBlock.addImageUri(uri);
  }

  public void addImageUris(List<Uri> uris) {
    if (AlradexLog.DEBUG) AlradexLog.d("uris: %s", uris);
    mImageListBlock.addImageUris(uris);
  }

  @Override
  protected void updateImageList(ImageData data) {
    List<Uri> uris = new ArrayList<>();
    if (data != null && data.getImageUrls() != null) {
      for (String url : data.getImageUrls()) {
        // Keeps http, https, content and file URLs; for example, a bare path like "/sdcard/a.jpg"
        // is dropped.
        if (URLUtil.isNetworkUrl(url) ||
            URLUtil.isContentUrl(url) ||
            URLUtil.isFileUrl(url)) {
          Uri uri = Uri.parse(url);
          AlradexLog.d("uri: %s", uri);
          if (uri != null) {
            uris.add(uri);
          }
        }
      }
    }
    // Replaces the whole list; null data or null URLs give an empty list.
    mImageListBlock.setImageUriList(uris);
    updateCounterView();
  }

  @Override
  public void onAddImage(Uri uri) {
    updateCounterView();
    // Scrolls only when an actual Uri was added.
    if (uri != null) {
      mImageListBlock.smoothScrollToBottom();
    }
  }

  @Override
  public void onRemoveImage(Uri uri) {
    updateCounterView();
  }

  @Override
  public void onEditModeChanged(boolean editMode) {
  }

  @Override
  public void onImageChecked(boolean checked, Uri uri) {
    updateCounterView();
  }

  private int getSelectedImageCount() {
    int count = 0;
    // For example, the map {a: true, b: false, c: true} counts 2.
    Iterator<Map.Entry<Uri, Boolean>> iterator = mImageListBlock.getImageEditModeStatus().entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Uri, Boolean> entry = iterator.next();
      if (entry.getValue()) {
        count++;
      }
    }
    return count;
  }

  private void updateCounterView() {
    // Shows selected images, not total images, over the maximum, such as "2/10".
    mCounterView.setText(String.format("%s/%s", getSelectedImageCount(), MAX_IMAGE_COUNT));
  }
}
