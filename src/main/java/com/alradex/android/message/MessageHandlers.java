/*
 * Static handlers that turn a Message into an Android action: scanning a barcode, taking a photo,
 * opening the data item editor, or picking an image from a chooser that offers both gallery and
 * camera apps. Each entry point starts an activity for result. Only if the host activity has no
 * result listener yet does it install a one-shot listener. That listener matches its own request
 * code, passes the result to a private handler and then clears itself. Results are written into UI
 * blocks found by id through the BlockManager of a uid, or into the field, block or view passed as
 * the message's first argument.
 */
package com.alradex.android.message;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AdmittanceManager;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexEditDataItemActivity;
import com.alradex.android.barcode.zxing.integration.android.IntentIntegrator;
import com.alradex.android.barcode.zxing.integration.android.IntentResult;
import com.alradex.android.block.BlockManager;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataBlockHelper;
import com.alradex.android.block.data.dataitem.barcode.BarcodeDataItemEditField;
import com.alradex.android.block.data.dataitem.call.CallDataItemEditField;
import com.alradex.android.block.data.dataitem.image.BaseImageDataItemField;
import com.alradex.android.block.data.dataitem.image.ImageListDataItemEditField;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.block.ui.ImageBlock;
import com.alradex.android.block.ui.ImageGalleryBlock;
import com.alradex.android.block.ui.ImageListBlock;
import com.alradex.android.block.ui.LabelBlock;
import com.alradex.android.block.ui.UiBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.util.MessageUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 大多数用户对Message的响应。
 */
class MessageHandlers {

    /**
     * Returns null when no BlockManager is registered for the uid or when the manager has no block
     * with that id, so every caller must null-check the result.
     */
    @Nullable
    private static UiBlock findUiBlock(String callerUid, String uiBlockId) {
        UiBlock uiBlock = null;
        BlockManager manager = BlockManager.find(callerUid);
        if (manager != null) {
            uiBlock = manager.getUiBlock(uiBlockId);
        }
        return uiBlock;
    }

    /**
     * The scanner is launched with the beep off, and the message id and target uid ride along as
     * extras; the result comes back under REQUEST_MESSAGE_SCAN_BARCODE.
     */
    static void scanBarcode(@NonNull final Message message) {
        IntentIntegrator integrator = new IntentIntegrator(message.getActivity());
        integrator.setBeepEnabled(false);
        integrator.addExtra("__messageId", message.getId());
        integrator.addExtra("__callerUid", message.getTargetUid());
        integrator.initiateScan();

        // If the activity already has a listener, none is added here, and the scan result goes to
        // whichever listener is already in place.
        if (!message.getActivity().hasOnActivityResultListener()) {
            message.setActivityResultListener(new AlradexBaseActivity.OnActivityResultListener() {
                @Override
                public boolean handleResult(@NonNull AlradexBaseActivity activity, int requestCode, int resultCode, Intent data) {
                    boolean handled = false;

                    switch (requestCode) {
                        // Barcode scan request.
                        case ActivityConstants.RequestCode.REQUEST_MESSAGE_SCAN_BARCODE:
                            if (resultCode == Activity.RESULT_OK) {
                                handleBarcodeResult(activity, data, message);
                            }
                            // The listener is cleared on success and on cancel alike. Otherwise
                            // hasOnActivityResultListener would stay true, and later messages
                            // would skip installing their own listener.
                            activity.setOnActivityResultListener(null);
                            handled = true;
                            break;
                        // Other request codes return false and leave this listener installed.
                        default:
                            break;
                    }

                    return handled;
                }
            });
        }
    }

    /**
     * A null intent does nothing. If argument 0 is a BarcodeDataItemEditField, the value goes
     * straight into it; otherwise arguments 0 and 1 are treated as UI block ids.
     */
    private static void handleBarcodeResult(@NonNull AlradexBaseActivity activity, @Nullable Intent intent, @NonNull Message message) {
        if (intent != null) {
            // The result is parsed a second time here only so it can be logged in debug builds.
            if (AlradexLog.DEBUG) {
                AlradexLog.d("barcode: %s", IntentIntegrator.parseActivityResult(intent));
            }

            // The uid comes from the activity that received the result, not from the message
            // target uid that was sent as an extra.
            String callerUid = activity.getUid();
            IntentResult result = IntentIntegrator.parseActivityResult(intent);

            Object arg0 = message.getArgumentAtIndex(0);
            if (arg0 != null && arg0 instanceof BarcodeDataItemEditField) {
                setBarcodeValue((BarcodeDataItemEditField) arg0, result);
            } else {
                showBarcodeResult(result, message, callerUid);
            }
        }
    }

    private static void setBarcodeValue(BarcodeDataItemEditField field, IntentResult result) {
        // Joins format and contents with a bare comma, e.g. format "EAN_13" and contents "123" are
        // stored as "EAN_13,123".
        field.setValue(String.format("%s,%s", result.getFormatName(), result.getContents()));
    }

    /**
     * 通过arg0和arg1的uiBlockId来获取指定的UI Block。
     */
    private static void showBarcodeResult(IntentResult result, Message message, String callerUid) {
        // Outcomes: with both blocks found, the format goes to the first and the contents to the
        // second. With only the name block found, both go into it joined by ", ". With only the
        // content block found, nothing is written. Blocks that are neither LabelBlock nor
        // EditTextBlock are silently skipped.
        UiBlock nameBlock = null;
        UiBlock contentBlock = null;

        Object arg0 = message.getArgumentAtIndex(0);
        if (arg0 != null && arg0 instanceof String) {
            nameBlock = findUiBlock(callerUid, (String) arg0);
        }

        Object arg1 = message.getArgumentAtIndex(1);
        if (arg1 != null && arg1 instanceof String) {
            contentBlock = findUiBlock(callerUid, (String) arg1);
        }

        String formatName = result.getFormatName();
        String contents = result.getContents();

        if (nameBlock != null && contentBlock != null) {
            if (nameBlock instanceof LabelBlock) {
                ((LabelBlock) nameBlock).setText(formatName);
            } else if (nameBlock instanceof EditTextBlock) {
                ((EditTextBlock) nameBlock).setText(formatName);
            }

            if (contentBlock instanceof LabelBlock) {
                ((LabelBlock) contentBlock).setText(contents);
            } else if (contentBlock instanceof EditTextBlock) {
                ((EditTextBlock) contentBlock).setText(contents);
            }
        } else if (nameBlock != null) {
            // The separator here includes a space, unlike setBarcodeValue, e.g. "EAN_13, 123".
            if (nameBlock instanceof LabelBlock) {
                ((LabelBlock) nameBlock).setText(String.format("%s, %s", formatName, contents));
            } else if (nameBlock instanceof EditTextBlock) {
                ((EditTextBlock) nameBlock).setText(String.format("%s, %s", formatName, contents));
            }
        }
    }


    /**
     * The output Uri is created before launch and captured as final, so the listener knows where
     * the camera wrote the photo; handleCameraResult treats a null Uri as failure.
     */
    static void takePhoto(@NonNull final Message message) {
        final Uri outputUri = Utils.getOutputMediaFileUri(message.getActivity(), Utils.MEDIA_TYPE_IMAGE);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        ActivityCompat.startActivityForResult(message.getActivity(), intent, ActivityConstants.RequestCode.REQUEST_MESSAGE_CAMERA, null);

        if (!message.getActivity().hasOnActivityResultListener()) {
            message.setActivityResultListener(new AlradexBaseActivity.OnActivityResultListener() {
                @Override
                public boolean handleResult(@NonNull AlradexBaseActivity activity, int requestCode, int resultCode, Intent data) {
                    boolean handled = false;

                    switch (requestCode) {
                        // Camera request.
                        case ActivityConstants.RequestCode.REQUEST_MESSAGE_CAMERA:
                            // A cancelled capture shows no toast at all, because only RESULT_OK
                            // reaches handleCameraResult.
                            if (resultCode == Activity.RESULT_OK) {
                                handleCameraResult(activity, message, outputUri);
                            }
                            activity.setOnActivityResultListener(null);
                            handled = true;
                            break;
                        default:
                            break;
                    }

                    return handled;
                }
            });
        }
    }

    /**
     * The success toast appears only when the Uri is non-null, argument 0 is a String id, and the
     * block found for it is an ImageBlock. Every other path falls through to the failure toast.
     */
    private static void handleCameraResult(@NonNull AlradexBaseActivity activity, @NonNull Message message, @Nullable Uri cameraOutputUri) {
        if (cameraOutputUri != null) {
            Object arg0 = message.getArgumentAtIndex(0);
            if (arg0 != null && arg0 instanceof String) {
                // The block is looked up under the message target uid.
                UiBlock uiBlock = findUiBlock(message.getTargetUid(), (String) arg0);
                if (uiBlock != null && uiBlock instanceof ImageBlock) {
                    ((ImageBlock) uiBlock).setImageURI(cameraOutputUri);

                    ToastUtils.showToast(activity, R.string.camera_success);
                    return;
                }
            }
        }

        ToastUtils.showToast(activity, R.string.camera_failure);
    }

    /**
     * Steps in order: a BlockManager must exist for the target uid, or the method returns
     * silently; the permission check must pass, or a toast is shown; the UI block id argument must
     * be a String, or nothing happens.
     */
    static void editDataItem(@NonNull Message message) {
        BlockManager manager = BlockManager.find(message.getTargetUid());
        if (manager == null) {
            return;
        }

        if (!MessageUtils.isPermittedMessage(message)) {
            ToastUtils.showToast(
                    message.getActivity(),
                    R.string.menu_perm_write_not_allowed
            );
            return;
        }

        Object o = message.getArgumentAtIndex(MessageHandler.WRITE_DATA_ITEM_INDEX_UIBLOCK_ID);
        if (o instanceof String) {
            String retrievedDataBlockId = null;
            // Starts as the raw argument and is replaced by the block's own id when the block is
            // found.
            String uiBlockId = String.valueOf(o);

            UiBlock uiBlock = findUiBlock(message.getTargetUid(), (String) o);
            if (uiBlock != null) {
                uiBlockId = uiBlock.getBlockId();

                DataBlock dataBlock = manager.findDataBlockForUiBlock(uiBlock);
                if (dataBlock != null) {
                    retrievedDataBlockId = dataBlock.getBlockId();
                }
            }

            // Falls back to the data block id argument, via toString, when the UI block or its
            // linked data block was not found or has an empty id.
            if (TextUtils.isEmpty(retrievedDataBlockId)) {
                Object o2 = message.getArgumentAtIndex(MessageHandler.WRITE_DATA_ITEM_INDEX_DATABLOCK_ID);
                if (o2 != null) {
                    retrievedDataBlockId = o2.toString();
                }
            }

            // Both ids are required; if either is missing, the same not-allowed toast as a
            // permission failure is shown.
            if (!TextUtils.isEmpty(uiBlockId) && !TextUtils.isEmpty(retrievedDataBlockId)) {
                startEditDataItemActivity(message.getActivity(), manager, retrievedDataBlockId, uiBlockId);
            } else {
                ToastUtils.showToast(
                        message.getActivity(),
                        R.string.menu_perm_write_not_allowed
                );
            }
        }
    }

    /**
     * Passes the owner uid and both ids as extras to the editor. Unlike the other handlers, the
     * listener is set directly on the activity rather than through the message.
     */
    private static void startEditDataItemActivity(
            @NonNull final AlradexBaseActivity activity,
            @NonNull BlockManager manager,
            @NonNull String dataBlockId,
            @NonNull final String uiBlockId) {
        Intent intent = new Intent(activity, AlradexEditDataItemActivity.class);
        intent.putExtra("__callerUid", manager.getOwnerUid());
        intent.putExtra("__dataBlockId", dataBlockId);
        intent.putExtra("__uiBlockId", uiBlockId);
        ActivityCompat.startActivityForResult(activity, intent, ActivityConstants.RequestCode.REQUEST_MESSAGE_INSERT_RECORD, null);

        if (!activity.hasOnActivityResultListener()) {
            activity.setOnActivityResultListener(new AlradexBaseActivity.OnActivityResultListener() {
                @Override
                public boolean handleResult(@NonNull AlradexBaseActivity activity, int requestCode, int resultCode, Intent data) {
                    boolean handled = false;

                    switch (requestCode) {
                        // Edit data item request.
                        case ActivityConstants.RequestCode.REQUEST_MESSAGE_INSERT_RECORD:
                            if (resultCode == Activity.RESULT_OK) {
                                // The manager is looked up again from the activity that received
                                // the result, and the data block is found by UI block id.
                                BlockManager manager = BlockManager.find(activity);
                                if (manager != null) {
                                    DataBlock dataBlock = manager.findDataBlockForUiBlockId(uiBlockId);
                                    if (dataBlock != null) {
                                        // Resets the block's request info, then queries again with
                                        // the type DataBlockHelper picks for the block, so the
                                        // edited data is reloaded.
                                        dataBlock.getNetworkRequestInfo().reset();
                                        dataBlock.query(DataBlockHelper.getQueryType(dataBlock), null);
                                    }
                                }
                            }

                            // This switch has no default, so other request codes return false and
                            // keep the listener installed.
                            activity.setOnActivityResultListener(null);
                            handled = true;
                            break;
                    }

                    return handled;
                }
            });
        }
    }

    /**
     * Choosing the output Uri: a non-null "uri" extra is used as is. If the key is absent or maps
     * to null, a new media file Uri is made. If that also yields null, the message is marked
     * handled and nothing is launched.
     */
    static void pickImage(@NonNull final Message message) {
        final Uri outputUri;

        Bundle bundle = message.getExtras();
        if (bundle != null && bundle.containsKey("uri")) {
            Uri targetUri = bundle.getParcelable("uri");
            if (targetUri == null) {
                if ((outputUri = Utils.getOutputMediaFileUri(message.getActivity(), Utils.MEDIA_TYPE_IMAGE)) == null) {
                    message.notifyHandled();
                    return;
                }
            } else {
                outputUri = targetUri;
            }
        } else {
            if ((outputUri = Utils.getOutputMediaFileUri(message.getActivity(), Utils.MEDIA_TYPE_IMAGE)) == null) {
                message.notifyHandled();
                return;
            }
        }

        // Builds one explicit capture intent per activity that can handle ACTION_IMAGE_CAPTURE,
        // each told to write to the same output Uri.
        List<Intent> explicitIntentList = new ArrayList<>();

        // One explicit intent per camera app, each writing to the output Uri.
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = message.getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // From API 16 on, the output Uri is also attached as ClipData labelled "output".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                intent.setClipData(ClipData.newUri(message.getActivity().getContentResolver(), "output", outputUri));
            }
            explicitIntentList.add(intent);
        }

        // Filesystem src type.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // An optional Boolean in argument 1 turns multi-select on or off, and is applied only on
        // API 18 or higher, where EXTRA_ALLOW_MULTIPLE exists.
        Object o = message.getArgumentAtIndex(1);
        if (o != null && o instanceof Boolean) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, (boolean) o);
            }
        }
        AdmittanceManager.getInstance().requestOneTimePass(message.getActivity());

        // The chooser shows the local-only image gallery as its main target, with the camera
        // intents added as extra initial choices.
        Intent chooserIntent = Intent.createChooser(
                galleryIntent,
                message.getActivity().getString(R.string.get_content_pick_image_title)
        );
        // Conversion from List<> to an Array.
        chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                explicitIntentList.toArray(new Parcelable[explicitIntentList.size()])
        );

        ActivityCompat.startActivityForResult(message.getActivity(), chooserIntent, ActivityConstants.RequestCode.REQUEST_MESSAGE_PICK_IMAGE, null);
        // When a listener is already present, the message is marked handled at once. When a new
        // one is installed, notifyHandled is not called here.
        if (!message.getActivity().hasOnActivityResultListener()) {

            message.setActivityResultListener(new AlradexBaseActivity.OnActivityResultListener() {
                @Override
                public boolean handleResult(@NonNull AlradexBaseActivity activity, int requestCode, int resultCode, Intent data) {
                    // The listener is cleared before the request code is checked, so even a
                    // non-matching result removes it, unlike the scan and camera listeners.
                    activity.setOnActivityResultListener(null);

                    boolean handled = false;

                    switch (requestCode) {
                        // Get content request.
                        case ActivityConstants.RequestCode.REQUEST_MESSAGE_PICK_IMAGE:
                            if (resultCode == Activity.RESULT_OK) {
                                handlePickImageResult(data, message, outputUri);
                            }
                            handled = true;
                            break;
                        default:
                            break;
                    }

                    return handled;
                }
            });
        } else {
            message.notifyHandled();
        }
    }

    // 有可能返回两个Uri。
    private static void handlePickImageResult(@Nullable Intent data, @NonNull Message message, @Nullable Uri cameraOutputUri) {
        Uri outputUri = null;
        boolean isCamera = (data == null || data.getData() == null);
        if (isCamera) outputUri = cameraOutputUri;
        else if (data != null) {
            outputUri = data.getData();
        }

        // Nothing happens without a Uri or without arguments. The first matching argument type
        // wins. Single-image targets get the one Uri, and an ImageGalleryBlock has its list
        // replaced by a mutable one-element list.
        if (outputUri != null && !message.getArgumentList().isEmpty()) {
            final Object arg = message.getArgumentAtIndex(0);
            if (arg instanceof BaseImageDataItemField) {
                ((BaseImageDataItemField) arg).setImageUri(outputUri);
            } else if (arg instanceof ImageListDataItemEditField) {
                // List targets receive every Uri from ClipData, or just the single Uri when there
                // is no clip data.
                List<Uri> receivedUris = getImageUris(data);
                if (receivedUris.isEmpty()) {
                    receivedUris.add(outputUri);
                }

                ((ImageListDataItemEditField) arg).addImageUris(receivedUris);
            } else if (arg instanceof ImageListBlock) {
                List<Uri> receivedUris = getImageUris(data);
                if (receivedUris.isEmpty()) {
                    receivedUris.add(outputUri);
                }

                ((ImageListBlock) arg).addImageUris(receivedUris);
            } else if (arg instanceof ImageGalleryBlock) {
                ((ImageGalleryBlock) arg).setImageList(new ArrayList<>(Collections.singletonList(outputUri)));
            } else if (arg instanceof CallDataItemEditField) {
                ((CallDataItemEditField) arg).setImage(outputUri);
            } else if (arg instanceof ImageView) {
                ((ImageView) arg).setImageURI(outputUri);
            }
        }
    }

    /**
     * Always returns a new mutable list, since callers add to it. The list is empty below API 16,
     * for null data, or when there is no ClipData; an item that holds no Uri adds null.
     */
    @NonNull
    private static List<Uri> getImageUris(@Nullable Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            }
        }

        return uris;
    }
}
