/*
 * Before a data item is submitted, uploads the local images of its image list and call fields and
 * writes the resulting server values back into those fields. The constructor picks the uploadable
 * fields from the map. doInBackground hands an UploadJob to launchAndWaitJob, which blocks until
 * the job signals. Each field counts down pendingCount when it finishes without error, the last
 * countdown signals, and any failure signals at once. The result is true only when every field
 * finished, so a failure leaves pendingCount above zero and yields false.
 */
package com.alradex.android.task;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.data.dataitem.call.CallDataItemEditField;
import com.alradex.android.block.data.dataitem.image.ImageListDataItemEditField;
import com.alradex.android.constants.DataBlockConstants;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.service.image.ImageData;
import com.alradex.android.service.image.ImageHelper;
import com.alradex.android.util.RealPathUtil;
import com.alradex.android.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DataItemPreSubmitTask extends BaseTask {

    /**
     * Number of uploadable fields not yet done; the UploadJob constructor sets it to the field
     * count, and upload callbacks decrement it.
     */
    private volatile int pendingCount;

    private Map<DataItemFieldInfo, EditableDataItemField> fieldMap;
    private List<EditableDataItemField> fields;

    public DataItemPreSubmitTask(@NonNull Context context, @NonNull Map<DataItemFieldInfo, EditableDataItemField> dataFieldMap, @Nullable TaskListener listener) {
        super(context, listener);

        this.fieldMap = dataFieldMap;
        this.fields = collectUploadableFields();
    }

    @Override
    public BaseTask getTask() {
        return this;
    }

    private List<EditableDataItemField> collectUploadableFields() {
        List<EditableDataItemField> fields = new ArrayList<>();

        for (DataItemFieldInfo fieldInfo : fieldMap.keySet()) {
            boolean uploadable = isUploadableType(fieldInfo.getFieldType());
            if (uploadable) {
                fields.add(fieldMap.get(fieldInfo));
            }
        }

        return fields;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // With no uploadable fields there is nothing to wait for, so the result is true without
        // starting a job.
        if (fields.isEmpty()) {
            return true;
        }

        launchAndWaitJob(new UploadJob());

        // For example, two image list fields start the count at 2: two successful callbacks bring
        // it to 0 and the result is true, while a failure on the first one signals with the count
        // still at 2 and the result is false.
        return pendingCount < 1;
    }

    // Field types whose images must be uploaded before the item is submitted
    private static boolean isUploadableType(int type) {
        return type == DataBlockConstants.DataItemFieldType.IMAGE_LIST || type == DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER || type == DataBlockConstants.DataItemFieldType.CALL;
    }

    private final class UploadJob implements Runnable {

        private UploadJob() {
            pendingCount = fields.size();
        }

        private boolean decrementPendingCount() {
            // Pre-decrement, so the call that takes the count from 1 to 0 is the one that signals.
            boolean last = --pendingCount < 1;
            if (last) {
                notifyFinishJob();
            }
            return last;
        }

        @Override
        public void run() {
            // Each branch either starts an upload or finishes its field directly; completion is
            // reported through decrementPendingCount or notifyFinishJob, not through this method
            // returning.
            for (EditableDataItemField field : fields) {
                if (field instanceof ImageListDataItemEditField) {
                    uploadImageList((ImageListDataItemEditField) field);
                } else if (field instanceof CallDataItemEditField) {
                    uploadCallImage((CallDataItemEditField) field);
                }
            }
        }

        private void uploadCallImage(final CallDataItemEditField callField) {
            DataItemFieldInfo fieldInfo = callField.getDataItemFieldInfo();
            // Without field info there is no block id to upload to, so the wait ends early and the
            // result is false.
            if (fieldInfo == null) {
                notifyFinishJob();
                return;
            }

            // No image, or an image already at a network URL, needs no upload, so the field counts
            // as done.
            if (TextUtils.isEmpty(callField.getImage()) || URLUtil.isNetworkUrl(callField.getImage())) {
                decrementPendingCount();
                return;
            }

            String realPath = RealPathUtil.getPathFromUri(mContext, Uri.parse(callField.getImage()));
            if (TextUtils.isEmpty(realPath)) {
                notifyFinishJob();
                return;
            }

            ImageHelper.DataBlockImageCallback callback = new ImageHelper.DataBlockImageCallback() {
                @Override
                public void onResult(int code, String msg, Map<String, String> imageData) {
                    // Every returned value is set as the image in turn, so with several entries
                    // the last one iterated remains.
                    if (code == 200 && !imageData.isEmpty()) {
                        for (String key : imageData.keySet()) {
                            callField.setImage(Uri.parse(imageData.get(key)));
                        }
                        decrementPendingCount();
                    } else {
                        notifyFinishJob();
                        ToastUtils.showToast(mContext, msg);
                    }
                }
            };

            NetworkRequest<? extends Object> request = ImageHelper.uploadForDataBlock(mContext, fieldInfo.getDataBlock().getBlockId(), Collections.singletonList(Uri.parse(callField.getImage())), callback);

            // Checked after the request is issued, so a task cancelled in the meantime cancels its
            // request.
            if (DataItemPreSubmitTask.this.isCancelled()) {
                request.cancel();
            }
        }

        private void uploadImageList(final ImageListDataItemEditField imageField) {
            Map<Uri, Boolean> updated = imageField.getUpdatedStatus();
            // No added or removed images means there is nothing to send for this field.
            if (updated.isEmpty()) {
                decrementPendingCount();
                return;
            }

            String token = null;
            if (imageField.getValue() != null) {
                token = (String) imageField.getValue();
            }

            List<Uri> updatedUris = new ArrayList<>();
            List<Uri> removedUris = new ArrayList<>();
            // true marks an image the user added, kept only if it is a local content or file Uri;
            // false marks a removed image, kept only if it is a network URL.
            for (Uri uri : updated.keySet()) {
                if (updated.get(uri)) {
                    if (URLUtil.isContentUrl(uri.toString()) || URLUtil.isFileUrl(uri.toString())) {
                        updatedUris.add(uri);
                    }
                } else if (URLUtil.isNetworkUrl(uri.toString())) {
                    removedUris.add(uri);
                }
            }

            ImageHelper.ImageCallback callback = new ImageHelper.ImageCallback() {
                @Override
                public void onResult(int statusCode, String msg, ImageData data) {
                    if (statusCode == 200) {
                        imageField.setValue(data.getKey());
                        decrementPendingCount();
                    } else {
                        notifyFinishJob();
                        ToastUtils.showToast(mContext, msg);
                    }
                }
            };

            NetworkRequest<? extends Object> request;
            // Without an existing token the images are uploaded as a new set; with one, the set
            // for that token is updated with the added and removed images.
            if (TextUtils.isEmpty(token)) {
                request = ImageHelper.upload(mContext, updatedUris, callback);
            } else {
                request = ImageHelper.update(mContext, token, updatedUris, removedUris, callback);
            }

            if (DataItemPreSubmitTask.this.isCancelled()) {
                request.cancel();
            }
        }
    }
}
