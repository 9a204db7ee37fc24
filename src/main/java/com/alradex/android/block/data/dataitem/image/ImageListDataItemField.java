/*
 * Shows a titled list of images for a string key, as one field in a data item layout.
 * setItemFieldInfo sets the view id and the title, then passes the value to setValue, which keeps
 * the key and asks ImageHelper for that key's images. The callback passes the result to
 * updateImageList, which hides the whole field when there are no image URIs. Otherwise it gives
 * the full and thumbnail URIs to the ImageListBlock. The lifecycle hooks and the load listener
 * registration do nothing here.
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.ui.ImageListBlock;
import com.alradex.android.service.image.ImageData;
import com.alradex.android.service.image.ImageHelper;
import com.alradex.android.util.ToastUtils;

import java.util.List;

public class ImageListDataItemField extends FrameLayout implements DataItemField<DataItemFieldInfo>,
        DataItemFieldDeploymentTarget {
    protected DataItemFieldInfo mFieldInfo;
    protected TextView mTitleView;

    /**
     * The value of this field is a key, not image data: getValue returns it as given, and
     * loadImages uses it to fetch the images.
     */
    protected String mKey;
    private ImageListBlock imageListBlock;

    public ImageListDataItemField(Context context) {
        this(context, null);
    }

    public ImageListDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageListDataItemField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout editor preview skips inflation, so the child views stay null there.
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    protected void initialize(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        mTitleView = findViewById(R.id.title);
        imageListBlock = findViewById(R.id.images);
    }

    @Override
    public int getLayout() {
        return R.layout.data_item_image_list_layout;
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
    public void registerOnLoadCompleteListener(
            DataItemLoader.OnLoadCompleteListener l) {
    }

    @Override
    public int deploy(int mode,
                      @NonNull ViewGroup viewToDeployOn,
                      int anchorId) {
        // Padding depends on the deploy mode and the anchor. The field is then added to the
        // parent, and its id, which setItemFieldInfo sets from the field info, is returned to the
        // caller.
        DataItemFieldHelper.setPaddingForOrdinaryField(getContext(), this, mode, anchorId);
        viewToDeployOn.addView(this);
        return getId();
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo field,
                                 @Nullable Object object) {
        mFieldInfo = field;
        setId(mFieldInfo.getId());
        setTitleEnabled(mFieldInfo.displayAlias());
        // The alias is used as the title when it is non-empty; otherwise the field name is used.
        mTitleView.setText(TextUtils.isEmpty(mFieldInfo.getAlias()) ?
                mFieldInfo.getName() : mFieldInfo.getAlias());
        setValue(object);
    }

    @Nullable
    @Override
    public DataItemFieldInfo getDataItemFieldInfo() {
        return mFieldInfo;
    }

    @NonNull
    @Override
    public final View getView() {
        return this;
    }

    @Override
    public void setTitleEnabled(boolean isEnabled) {
        mTitleView.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    @Nullable
    @Override
    public Object getValue() {
        return mKey;
    }

    @Override
    public void setValue(Object object) {
        // Null or non-String values are ignored, which keeps the previous key and its images. Each
        // String value starts a new fetch, even when it equals the current key.
        if (object != null && object instanceof String) {
            mKey = (String) object;
            loadImages();
        }
    }

    private void loadImages() {
        ImageHelper.get(getContext(), mKey, new ImageHelper.ImageCallback() {
            @Override
            public void onResult(int resultCode,
                                 String message,
                                 ImageData imageData) {
                // The list is updated before the result code is checked, so every result replaces
                // the images with what imageData holds. Any code other than 200 also shows the
                // message as a toast.
                updateImageList(imageData);
                if (resultCode != 200) {
                    ToastUtils.showToast(getContext(), message);
                }
            }
        });
    }

    protected void updateImageList(ImageData imageData) {
        List<Uri> uriList = imageData.getImageUris();
        // An empty URI list hides this entire field, title included, rather than showing an empty
        // block.
        setVisibility(uriList.isEmpty() ? View.GONE : View.VISIBLE);
        imageListBlock.setImageUriList(uriList, imageData.getThumbImageUris());
    }
}
