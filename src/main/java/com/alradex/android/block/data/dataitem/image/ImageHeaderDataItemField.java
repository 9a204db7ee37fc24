/*
 * Shows a header image gallery whose value is a Bundle holding a "uris" Parcelable Uri list and a
 * "keys" string list. Only deploy in IMAGE or STYLED_ARTICLE mode adds the view and starts
 * loadImages. Direct uris go into the gallery at once, each key is fetched asynchronously through
 * ImageHelper, and its thumbnail URLs are appended as results arrive. loadImages and the callbacks
 * share two counters, and the last callback calls the empty onImagesLoaded hook. setValue must
 * supply a Bundle before such a deploy, because loadImages reads it.
 */
package com.alradex.android.block.data.dataitem.image;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alradex.android.R;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldDeployer;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.ui.ImageGalleryBlock;
import com.alradex.android.service.image.ImageData;
import com.alradex.android.service.image.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ImageHeaderDataItemField extends FrameLayout
    implements DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget {

  protected DataItemFieldInfo mFieldInfo;

  private ImageGalleryBlock imageGallery;
  /**
   * Set only by setValue with a Bundle; stays null until then.
   */
  private Bundle arguments;
  /**
   * Key lookups still outstanding in the current load.
   */
  private int pendingRequests;
  /**
   * Direct uris plus thumbnail URLs gathered so far.
   */
  private int totalImageCount;

  public ImageHeaderDataItemField(Context context) {
    this(context, null);
  }

  public ImageHeaderDataItemField(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ImageHeaderDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    if (!isInEditMode()) {
      initialize(context);
    }
  }

  protected void initialize(Context context) {
    LayoutInflater.from(context).inflate(getLayout(), this, true);
    imageGallery = findViewById(R.id.images);
    // A fixed id, so deploy can hand it back as the anchor.
    setId(R.id.data_item_header_group);
  }

  @Override
  public void setItemFieldInfo(@NonNull DataItemFieldInfo fieldInfo, @Nullable Object value) {
    mFieldInfo = fieldInfo;
    setValue(value);
  }

  @Nullable
  @Override
  public DataItemFieldInfo getDataItemFieldInfo() {
    return mFieldInfo;
  }

  @Nullable
  @Override
  public Object getValue() {
    return arguments;
  }

  @Override
  public void setValue(Object value) {
    // Values other than a Bundle are ignored, and any earlier arguments are kept.
    if (value != null && value instanceof Bundle) {
      arguments = (Bundle) value;
    }
  }

  @Override
  public int getLayout() {
    return R.layout.data_item_image_header_layout;
  }

  @Override
  @NonNull
  public View getView() {
    return this;
  }

  @Override
  public void setTitleEnabled(boolean enabled) {

  }

  @Override
  public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener onLoadCompleteListener) {

  }

  @Override
  public int deploy(int mode, @NonNull final ViewGroup viewToDeployOn, int anchorId) {

    // RelativeLayout params at full width and wrapped height, whichever branch runs.
    setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

    // Only mode 2 or 3 shows the header. Any other value clears the gallery, drops the id to
    // 0, hides the view and returns anchorId unchanged.
    switch (mode) {
      case DataItemFieldDeployer.Deployment.IMAGE:
      case DataItemFieldDeployer.Deployment.STYLED_ARTICLE:
        // The id is set again, since an earlier deploy in another mode may have set it to 0.
        setId(R.id.data_item_header_group);
        setVisibility(View.VISIBLE);
        viewToDeployOn.addView(this);

        // Called after addView; it dereferences arguments, so a Bundle must already be set.
        loadImages();

        // Later fields anchor below the header.
        anchorId = getId();
        break;
      default:
        imageGallery.setImageList(null);
        setId(0);
        setVisibility(View.GONE);
        break;
    }

    return anchorId;
  }

  private void loadImages() {
    // Both counters restart on each deploy that loads.
    pendingRequests = 0;
    totalImageCount = 0;

    List<Uri> imageUris = arguments.getParcelableArrayList("uris");
    if (imageUris != null) {
      imageGallery.setImageList(imageUris);
      // For example, 2 uris, then keys yielding 3 and 1 thumbnails, give a total of 6.
      totalImageCount += imageUris.size();
    }

    List<String> imageKeys = arguments.getStringArrayList("keys");
    if (imageKeys != null && !imageKeys.isEmpty()) {
      // Set to the full count before any request starts, so a callback that arrives straight away
      // cannot reach zero while other keys are still unsent.
      pendingRequests = imageKeys.size();
      for (String key : imageKeys) {
        ImageHelper.get(getContext(), key, new ImageHelper.ImageCallback() {
          @Override
          public void onResult(int code, String message, ImageData imageData) {
            // Each callback counts down whatever its result code is.
            pendingRequests--;

            String[] imageUrls = imageData.getThumbImageUrls();
            if (!ArrayUtils.isEmpty(imageUrls)) {
              totalImageCount += imageUrls.length;

              List<Uri> imageUris = new ArrayList<>();
              for (String imageUrl : imageUrls) {
                imageUris.add(Uri.parse(imageUrl));
              }
              imageGallery.addImageList(imageUris);
            }
            // With 3 keys the count goes 3, 2, 1, 0, so only the last callback reports the final
            // total.
            if (pendingRequests <= 0) {
              onImagesLoaded(totalImageCount);
            }
          }
        });
      }
    } else {
      // With no keys the total, only direct uris, is reported at once.
      onImagesLoaded(totalImageCount);
    }
  }

  /**
   * Receives the final image count; the body is empty.
   */
  private void onImagesLoaded(int totalImageCount) {

  }

  @Override
  public void onRestart() {

  }

  @Override
  public void onResume() {

  }

  @Override
  public void onPause() {

  }

  @Override
  public void onDestroy() {

  }

}
