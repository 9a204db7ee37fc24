/*
 * Makes the image field editable. Tapping an empty image sends a PICK_IMAGE message with this
 * field as its argument. Tapping a set image opens a dialog whose buttons reselect, delete (clear
 * the Uri) or cancel. Both paths cast the context to AlradexBaseActivity.
 */
package com.alradex.android.block.data.dataitem.image;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.widget.ReselectImageView;

public class ImageDataItemEditField extends ImageDataItemField {

  public ImageDataItemEditField(Context context) {
    super(context);
  }

  /**
   * A no-op, so the title stays as the input layout declares it, whatever displayAlias says.
   */
  @Override
  public void setTitleEnabled(boolean enabled) {
  }

  @Override
  public int getLayout() {
    return R.layout.data_item_image_input_layout;
  }

  @Override
  protected boolean onImageTouched(@Nullable Uri imageUri) {
    if (imageUri != null) {
      showConfirmDialog(imageUri);
    } else {
      requestImageSelection();
    }
    // Always true, so the base click handler hides the keyboard after either path.
    return true;
  }

  private void showConfirmDialog(@NonNull Uri imageUri) {
    // Assumes the view's context is a AlradexBaseActivity; any other context throws
    // ClassCastException.
    AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
    // The dialog is shown only while the activity is not finishing.
    if (!activity.isFinishing()) {
      new AlertDialog.Builder(getContext())
          .setTitle(R.string.confirm_delete_image)
          .setView(new ReselectImageView(getContext(), imageUri))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              requestImageSelection();
            }
          })
          .setNeutralButton(R.string.delete_image, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Clearing goes through setImageUri, so the placeholder is restored and getValue
              // returns null.
              setImageUri(null);
            }
          })
          .setNegativeButton(android.R.string.cancel, null)
          .show();
    }
  }

  private void requestImageSelection() {
    AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
    // Returns quietly when the activity is gone or finishing, so no pick message is sent.
    if (activity == null || activity.isFinishing()) {
      return;
    }
    MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
        .type(MessageType.PICK_IMAGE).addArgument(this).build());
  }
}
