/*
 * Shows one image loaded from a URL, with a title and a required-field marker, as an abstract
 * FrameLayout that subclasses finish by supplying getLayout and overriding onImageTouched. The
 * constructor inflates the layout, checks that three child ids exist and wires the image click.
 * setItemFieldInfo sets the view id and title, then passes the value through setValue into
 * setImageUri, which keeps only a valid URL; getValue returns that Uri or null. deploy adds the
 * view to a parent and returns its id for the next field to anchor on.
 */
package com.alradex.android.block.data.dataitem.image;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.ui.NetworkImageBlock;
import com.alradex.android.util.Utils;

public abstract class BaseImageDataItemField extends FrameLayout
    implements View.OnClickListener, DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget, EditableDataItemField {

  protected DataItemFieldInfo mFieldInfo;

  protected NetworkImageBlock mImageBlock;

  protected TextView mTitleView;

  protected View mRequiredView;

  protected Uri mImageUri;

  public BaseImageDataItemField(Context context) {
    this(context, null);
  }

  public BaseImageDataItemField(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BaseImageDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Skipped in the layout editor preview, so nothing is inflated or looked up there.
    if (!isInEditMode()) {
      // Runs from the constructor, so subclass overrides of getLayout and setImageUri run before
      // any subclass constructor body.
      initialize(context);
    }
  }

  protected void initialize(Context context) {
    int layoutId = getLayout();
    // A zero or negative resource id is rejected before inflation.
    if (layoutId <= 0) {
      throw new IllegalStateException("set valid layout resource id!");
    }
    LayoutInflater.from(context).inflate(layoutId, this, true);
    // Checked before the lookups below, so a layout without these ids fails with a clear message
    // instead of a NullPointerException at setOnClickListener.
    checkRequiredViews();

    mImageBlock = findViewById(R.id.image);
    mImageBlock.setOnClickListener(this);

    mTitleView = findViewById(R.id.title);
    mRequiredView = findViewById(R.id.required);

    // Dispatches to the subclass override, so a subclass's empty-image styling applies from the
    // start.
    setImageUri(null);
  }

  private void checkRequiredViews() {
    if (findViewById(R.id.image) == null) {
      throw new IllegalStateException("NetworkImageBlock which has the id, R.id.image, must be present.");
    }
    if (findViewById(R.id.title) == null) {
      throw new IllegalStateException("TextView which has the id, R.id.title, must be present.");
    }
    if (findViewById(R.id.required) == null) {
      throw new IllegalStateException("View which has the id, R.id.required, must be present.");
    }
  }

  @Override
  public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId) {
    DataItemFieldHelper.setPaddingForOrdinaryField(getContext(), this, mode, anchorId);
    viewToDeployOn.addView(this);
    // The id comes from setItemFieldInfo; the deployer uses the returned value as the anchor for
    // the next field.
    return getId();
  }

  @Override
  public void setItemFieldInfo(@NonNull DataItemFieldInfo fieldInfo, @Nullable Object value) {
    mFieldInfo = fieldInfo;

    setId(mFieldInfo.getId());
    setTitleEnabled(mFieldInfo.displayAlias());
    // A null or empty alias falls back to the field name.
    mTitleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias()) ? mFieldInfo.getName() : mFieldInfo.getAlias());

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
    return mImageUri;
  }

  @Override
  public void setTitleEnabled(boolean enabled) {
    mTitleView.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }

  @Override
  public void setValue(Object value) {
    if (value == null) {
      setImageUri(null);
    } else if (value instanceof Uri) {
      setImageUri((Uri) value);
    } else if (value instanceof String) {
      setImageUri(Uri.parse((String) value));
    } else {
      setImageUri(null);
    }
  }

  public void setImageUri(Uri uri) {
    if (AlradexLog.DEBUG) AlradexLog.d("uri: %s", uri);
    mImageUri = uri;
    // A URI failing URLUtil.isValidUrl, such as "abc" with no scheme, is dropped, so getValue
    // returns null rather than the rejected URI.
    if (mImageUri != null) {
      if (URLUtil.isValidUrl(mImageUri.toString())) {
        // A usable image clears the required marker.
        setError(null);
        mImageBlock.setImageUrl(mImageUri.toString());
      } else {
        if (AlradexLog.DEBUG) AlradexLog.d("invalid uri: %s", mImageUri);
        mImageUri = null;
      }
    }
    if (mImageUri == null) {
      // Resource 0 removes any drawable left from an earlier URL.
      mImageBlock.setImageResource(0);
    }
  }

  @Override
  @NonNull
  public View getView() {
    return this;
  }

  @NonNull
  public ImageView getImageView() {
    return mImageBlock;
  }

  @Override
  public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener onLoadCompleteListener) {
  }

  @Override
  public void setError(@Nullable CharSequence value) {
    // Only the visibility of the marker changes; the message text itself is never displayed.
    mRequiredView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onClick(View view) {
    // The Uri may be null when no image is set; the base hook returns false, so the keyboard is
    // left alone.
    if (onImageTouched(mImageUri)) {
      Utils.hideKeyboard(getContext(), getWindowToken());
    }
  }

  protected boolean onImageTouched(@Nullable Uri imageUri) {
    return false;
  }
}
