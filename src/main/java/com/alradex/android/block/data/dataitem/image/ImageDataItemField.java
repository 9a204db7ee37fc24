/*
 * Shows one read-only image and reacts to its load through Glide. setImageUri switches between a
 * URL load with this class as the RequestListener and a colorPrimary placeholder background when
 * no valid image is set. When a drawable is ready, the image view is resized to the target's width
 * and a local IMAGE_RESIZED broadcast carries this view's id. Tapping a set image sends a
 * SHOW_IMAGE message naming the image block. The anchor and lifecycle methods do nothing.
 */
package com.alradex.android.block.data.dataitem.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.util.Utils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

public class ImageDataItemField extends BaseImageDataItemField
    implements RequestListener<Drawable> {

  public ImageDataItemField(Context context) {
    super(context);
  }

  @Override
  public int getLayout() {
    return R.layout.data_item_image_layout;
  }

  @Override
  public void setImageUri(Uri uri) {
    if (AlradexLog.DEBUG) AlradexLog.d("uri: %s", uri);
    mImageUri = uri;
    if (mImageUri != null) {
      if (URLUtil.isValidUrl(mImageUri.toString())) {
        setError(null);
        mImageBlock.setImageUrl(mImageUri.toString(), this);
        // Removes the placeholder colour once a valid URL is loading.
        mImageBlock.setBackgroundResource(0);
      } else {
        if (AlradexLog.DEBUG) AlradexLog.d("invalid uri: %s", mImageUri);
        mImageUri = null;
      }
    }
    if (mImageUri == null) {
      mImageBlock.setImageResource(0);
      // The empty state shows the theme's colorPrimary as a solid background in place of an image.
      mImageBlock.setBackgroundWithColor(Utils.getAttrColor(getContext(), R.attr.colorPrimary));
    }
  }

  @Override
  @Nullable
  public EditTextBlock getEditable() {
    return null;
  }

  @Override
  public void setAnchor(boolean anchor) {
  }

  @Override
  public boolean isAnchor() {
    return false;
  }

  @Override
  protected boolean onImageTouched(@Nullable Uri imageUri) {
    // A null Uri sends nothing, but true is still returned, so the keyboard is hidden.
    if (imageUri != null) {
      AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
      MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
          .uiBlock(mImageBlock).type(MessageType.SHOW_IMAGE).build());
    }
    return true;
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

  @Override
  public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
    // Returning false lets Glide go on with its normal failure handling on the target.
    return false;
  }

  @Override
  public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
    // The size callback runs only once the target knows its measured size, so width is the real
    // layout width.
    target.getSize(new SizeReadyCallback() {
      @Override
      public void onSizeReady(int width, int height) {
        // Scale the image view to the target width, keeping the drawable's aspect ratio.
        float scale = (float) width / resource.getIntrinsicWidth();
        // For example, a target width of 1080 and a 540x300 drawable give a scale of 2.0, so the
        // params become 1080x600; this cast requires MarginLayoutParams from the parent.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImageBlock.getLayoutParams();
        params.width = (int) (resource.getIntrinsicWidth() * scale);
        params.height = (int) (resource.getIntrinsicHeight() * scale);

        Intent intent = new Intent();
        intent.setAction("com.alradex.android.intent.action.message.IMAGE_RESIZED");
        // The "__id" extra lets a receiver tell which field was resized.
        intent.putExtra("__id", getId());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
      }
    });

    // Returning false lets Glide set the drawable on the target as usual.
    return false;
  }
}
