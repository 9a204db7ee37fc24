/*
 * Lets the user insert a new record or edit an existing one, using a form built from field
 * descriptions loaded from the server. onPreInitialized checks and stores the intent extras.
 * onPostInitialized starts a RecordFieldsDataBlock load, and loadListener posts MSG_BUILD_FIELDS
 * so that buildFields creates one editable view per field, prefilled by name from the intent's
 * field list. The done action checks required fields and runs DataItemPreSubmitTask over
 * fieldViews. A true result from that task leads to saveRecord, which posts or updates through a
 * lazily created DataItemDataBlock. saveListener then returns the ids to the caller and finishes.
 * fieldViews is the shared state: its keys carry the values that are submitted, and lifecycle
 * calls are forwarded to its views.
 */
package com.alradex.android.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.Response;
import com.alradex.android.block.data.dataitem.DataItemDataBlock;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.data.dataitem.RecordFieldsDataBlock;
import com.alradex.android.block.data.dataitem.image.ImageListDataItemEditField;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.constants.DataBlockConstants;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.task.BaseTask;
import com.alradex.android.task.DataItemPreSubmitTask;
import com.alradex.android.util.RealPathUtil;
import com.alradex.android.util.SnackbarUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AlradexEditDataItemActivity extends AlradexBaseActivity {
    /**
     * Message ids that EditMessageHandler handles itself; any other id goes to the base handler.
     */
    private static final int MSG_SHOW_AUTH_DIALOG = 33;
    private static final int MSG_BUILD_FIELDS = 34;
    /**
     * Must be non-empty for the screen to open, and is echoed back in the result intent.
     */
    private String callerUid;
    /**
     * Picks the default title, whether non-editable fields are shown (only in WRITE mode), and
     * whether saveRecord posts or updates.
     */
    private int mode;
    private String dataId;
    private String dataBlockId;
    private String uiBlockId;
    /**
     * Fields from the intent, used only as a name-to-value lookup for prefilling; it may be null.
     */
    private List<DataItemFieldInfo> initialFieldInfos;
    /**
     * Set by loadListener only when the load returns a list of DataItemFieldInfo, then read by
     * buildFields.
     */
    private List<DataItemFieldInfo> loadedFieldInfos;
    private ViewGroup fieldContainer;
    /**
     * The LinkedHashMap keeps insertion order, which is the sorted display order, so validation,
     * change checks and value collection all walk fields as shown. Its keys are the infos that
     * collectFieldValues fills and submits.
     */
    private final Map<DataItemFieldInfo, EditableDataItemField> fieldViews = new LinkedHashMap<>();
    /**
     * Set when the user cancels the submit progress and read in onEndRequest, so a cancelled run
     * never reaches saveRecord.
     */
    private volatile boolean cancelled;
    /**
     * Created on the first save by getOrCreateDataBlock and reused after that, so saveListener is
     * added only once.
     */
    private DataItemDataBlock dataItemBlock;
    private DataBlock.StatusChangeListener loadListener = new DataBlock.StatusChangeListener() {
        @Override
        public void onDataRequested() {
            requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR);
        }

        @Override
        public void onDataUpdated(boolean isSuccessful, Object value, boolean invalidated) {
            requestDismissProgressBar(false);
            // Only a successful result that Utils.isListOf accepts as DataItemFieldInfo items is
            // used. A failure or any other value shows an error and closes the screen once the
            // snackbar is dismissed.
            if (isSuccessful && value != null && value instanceof List && Utils.isListOf((List) value, DataItemFieldInfo.class)) {
                loadedFieldInfos = (List<DataItemFieldInfo>) value;
                // View building is deferred to the handler instead of running inside this
                // callback.
                sendMessage(MSG_BUILD_FIELDS);
            } else {
                SnackbarUtils.showSnackbar(fieldContainer, R.string.error_not_enough_field_info, 1000, 0, null, new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(final Snackbar snackbar, final int event) {
                        ActivityCompat.finishAfterTransition(AlradexEditDataItemActivity.this);
                    }
                });
            }
        }
    };
    private BaseTask.TaskListener submitTaskListener = new BaseTask.TaskListener() {
        @Override
        public void onBeginRequest(final BaseTask task) {
            requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.write_post, R.string.submitting_post, new OnProgressCancelListener() {
                @Override
                public boolean onProgressCancel(final boolean dismissedByUser) {
                    // When dismissedByUser is false, a task that is still pending or running is
                    // cancelled and true is returned. A finished task clears the flag and returns
                    // false. When dismissedByUser is true, nothing is done and true is returned.
                    if (!dismissedByUser) {
                        final AsyncTask.Status status = task.getStatus();
                        if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                            cancelled = true;
                            task.cancel(true);
                            ToastUtils.showToast(AlradexEditDataItemActivity.this, R.string.task_cancelled);
                            return true;
                        } else if (status == AsyncTask.Status.FINISHED) {
                            cancelled = false;
                            return false;
                        }
                    }
                    return true;
                }
            });
        }

        @Override
        public void onEndRequest(final BaseTask task, final Object status) {
            // The cancel flag is checked first, so a task that was cancelled never saves, whatever
            // status it returns.
            if (cancelled) {
                requestDismissProgressBar(false);
                ToastUtils.showToast(AlradexEditDataItemActivity.this, R.string.task_cancelled);
            } else if (status == null || ((boolean) status) == false) {
                requestDismissProgressBar(false);
            } else {
                // The progress is not dismissed here. The data block shows its own dialog, and
                // saveListener dismisses it when the save completes.
                saveRecord();
            }
        }
    };
    private DataBlock.StatusChangeListener saveListener = new DataBlock.StatusChangeListener() {
        @Override
        public void onDataRequested() {

        }

        @Override
        public void onDataUpdated(final boolean isSuccessful, final Object value, final boolean invalidated) {
            requestDismissProgressBar(false);
            if (isSuccessful) {
                // On success the caller gets RESULT_OK and the ids from buildResultIntent.
                setResult(RESULT_OK, buildResultIntent());
                ActivityCompat.finishAfterTransition(AlradexEditDataItemActivity.this);
            } else if (value != null && value instanceof VolleyError) {
                final Response response = ResponseHandler.getErrorResponse(AlradexEditDataItemActivity.this, (VolleyError) value);
                if (response != null && response.getError() != null) {
                    ToastUtils.showToast(AlradexEditDataItemActivity.this, response.getError().getMessage());
                }
            }
        }
    };

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_edit_data_item;
    }

    @Override
    protected int getTitleResourceId() {
        int titleResourceId = super.getTitleResourceId();
        // A title from the base class wins. Only a value of zero or less falls back to the insert
        // or edit title, chosen by mode.
        if (titleResourceId <= 0) {
            titleResourceId = mode == ActivityConstants.DataItemMode.WRITE ? R.string.record_insert_title : R.string.record_edit_title;
        }
        return titleResourceId;
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.activity_edit_data_item_menu;
    }

    @Override
    protected void onPreInitialized(final Bundle savedInstanceState) {
        final Intent intent = getIntent();
        // With invalid extras the caller gets RESULT_CANCELED, and none of the fields below are
        // set.
        if (!hasRequiredExtras(intent)) {
            setResult(RESULT_CANCELED);
            ToastUtils.showToast(this, R.string.error_not_enough_field_info);
            ActivityCompat.finishAfterTransition(this);
        } else {
            if (AlradexLog.DEBUG) {
                Utils.dumpIntent(intent);
            }
            callerUid = intent.getStringExtra("__callerUid");
            // Absent "mode" defaults to WRITE, the same default that hasRequiredExtras uses, so
            // the check and its use agree.
            mode = intent.getIntExtra("mode", ActivityConstants.DataItemMode.WRITE);
            dataId = intent.getStringExtra("__dataId");
            dataBlockId = intent.getStringExtra("__dataBlockId");
            uiBlockId = intent.getStringExtra("__uiBlockId");
            initialFieldInfos = getIntent().getParcelableArrayListExtra("__dataItemFieldInfoList");
        }
    }

    private void setTranslucentToolbarBackground() {
        // Color.parseColor reads the #AARRGGBB format, so this is a partly transparent black.
        toolbar.setBackgroundColor(Color.parseColor("#32000000"));
    }

    @Override
    protected void onToolbarInitialized(@NonNull final Toolbar toolbar) {
        // On JELLY_BEAN and older the toolbar is left as is. Otherwise its top margin is set to
        // the status bar height so it sits below the translucent status bar. The cast assumes
        // margin layout params.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        final ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        if (lp != null) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin = getStatusBarHeight();
        }
    }

    @Override
    protected void onPostInitialized(final Bundle savedInstanceState) {
        // initContentViews must find fieldContainer before loadFieldInfos starts the load whose
        // callback builds views into it.
        setTranslucentStatus(true);
        setTranslucentToolbarBackground();
        initContentViews();
        loadFieldInfos();
    }

    private void initContentViews() {
        fieldContainer = findViewById(R.id.data_item_content);
        // The content is padded by the status bar plus toolbar height, so the first field starts
        // below the overlaid toolbar.
        ViewCompat.setPaddingRelative(findViewById(R.id.content), 0, getStatusBarHeight() + getToolbarHeight(), 0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle callback here and below is forwarded to every field view so that the
        // views can manage their own resources.
        for (DataItemField dataItemField : fieldViews.values()) {
            dataItemField.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (DataItemField dataItemField : fieldViews.values()) {
            dataItemField.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (DataItemField dataItemField : fieldViews.values()) {
            dataItemField.onRestart();
        }
    }

    @Override
    protected void onPostCleanUp() {
        // Cleanup destroys every field view, the same step clearFields takes before a rebuild.
        for (DataItemField dataItemField : fieldViews.values()) {
            dataItemField.onDestroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.action_done);
        if (item != null && item.getIcon() != null) {
            // The done icon is tinted to the toolbar icon color. The method returns true whatever
            // super returned.
            DrawableCompat.setTint(item.getIcon(), getToolbarIconColor());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        // The keyboard is hidden for every menu item, not only the done action.
        if (getCurrentFocus() != null) {
            Utils.hideKeyboard(this, getCurrentFocus().getWindowToken());
        }
        if (item.getItemId() == R.id.action_done) {
            submit();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // If no field holds a value, back leaves at once. Otherwise the user must confirm, because
        // leaving drops the entered data.
        if (isUnchanged()) {
            super.onBackPressed();
        } else {
            confirmCancel();
        }
    }

    private void loadFieldInfos() {
        // Loads the field descriptions; the result arrives in loadListener.
        // A record screen opened by message 2309 passes no UI block id.
        RecordFieldsDataBlock dataBlock = new RecordFieldsDataBlock(this, dataBlockId, uiBlockId == null ? "" : uiBlockId);
        dataBlock.setProgressBarEnabled(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR, 0, 0);
        dataBlock.addListener(loadListener);
        dataBlock.query(NetworkRequest.QUERY_TYPE_LOAD, null);
    }

    private void submit() {
        // If any required field is empty, errors are shown and nothing runs.
        if (checkRequiredFields()) {
            // The flag is reset so that a cancel from an earlier attempt does not suppress this
            // one.
            cancelled = false;
            executeSubmit(submitTaskListener);
        }
    }

    private void executeSubmit(BaseTask.TaskListener taskListener) {
        final DataItemPreSubmitTask task = new DataItemPreSubmitTask(this, fieldViews, taskListener);
        // The thread pool executor lets this task run in parallel with other AsyncTasks instead of
        // waiting on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void saveRecord() {
        // Runs only after the pre-submit task reported true. collectFieldValues first copies the
        // view values into the infos. A mode other than 2 or 3 sends nothing.
        final DataItemDataBlock block = getOrCreateDataBlock();
        final List<DataItemFieldInfo> updatedFields = collectFieldValues();
        // The array is cast to Object[] below so it is passed as the varargs array itself: each
        // info becomes one argument, not one array argument.
        final DataItemFieldInfo[] fieldInfos = updatedFields.toArray(new DataItemFieldInfo[updatedFields.size()]);
        switch (mode) {
            // insert
            case ActivityConstants.DataItemMode.WRITE:
                block.post(null, (Object[]) fieldInfos);
                break;
            // update
            case ActivityConstants.DataItemMode.EDIT:
                // An update targets the record id from the intent. An insert passes no id.
                block.setDataId(dataId);
                block.update(null, (Object[]) fieldInfos);
                break;
        }
    }

    /**
     * Synchronized lazy creation, so there is at most one block and one saveListener registration
     * however many times the user submits.
     */
    private synchronized DataItemDataBlock getOrCreateDataBlock() {
        if (dataItemBlock == null) {
            dataItemBlock = new DataItemDataBlock(this, dataBlockId, null, null);
            dataItemBlock.setBlockManager(mBlockManager);
            dataItemBlock.addListener(saveListener);
            // If the save dialog is cancelled but not dismissedByUser, the pending request is
            // cancelled and the dialog is hidden.
            dataItemBlock.setProgressBarEnabled(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.write_post, R.string.submitting_post, new OnProgressCancelListener() {
                @Override
                public boolean onProgressCancel(final boolean dismissedByUser) {
                    if (!dismissedByUser) {
                        dataItemBlock.cancel();
                        requestDismissProgressBar(false);
                        ToastUtils.showToast(AlradexEditDataItemActivity.this, R.string.task_cancelled);
                    }
                    return true;
                }
            });
        }
        return dataItemBlock;
    }

    @Override
    protected WeakReferencedHandler getWeakReferenceHandler() {
        return new EditMessageHandler(this);
    }

    private void showAuthDialog() {
        // Shown only through MSG_SHOW_AUTH_DIALOG. OK starts sign-in, and cancel just closes the
        // dialog.
        new AlertDialog.Builder(this).setMessage(R.string.confirm_authorization).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                AuthManager.getInstance().signIn(AlradexEditDataItemActivity.this);
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void confirmCancel() {
        new AlertDialog.Builder(this).setMessage(R.string.confirm_cancel_insert_record).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // Only OK discards the input and returns RESULT_CANCELED. The negative button
                // keeps the form.
                setResult(RESULT_CANCELED);
                ActivityCompat.finishAfterTransition(AlradexEditDataItemActivity.this);
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void buildFields() {
        // Old views are destroyed and removed first, so a rebuild never shows duplicate fields.
        clearFields();
        if (loadedFieldInfos != null) {
            boolean atLeastOneEditable = false;
            final DataItemFieldInfo[] fieldInfos = loadedFieldInfos.toArray(new DataItemFieldInfo[loadedFieldInfos.size()]);
            // Uses the reverse of DataItemFieldInfo's natural ordering. For infos ordered A < B <
            // C, the form shows C, B, A.
            Arrays.sort(fieldInfos, Collections.reverseOrder());
            for (DataItemFieldInfo fieldInfo : fieldInfos) {
                // In WRITE mode every field is shown. In EDIT mode only editable fields are shown.
                if (mode == ActivityConstants.DataItemMode.WRITE || fieldInfo.isEditable()) {
                    atLeastOneEditable = true;
                    // Overwrites the loaded value with the intent's value for the same name, or
                    // with null when the intent has none.
                    fieldInfo.setValue(findInitialValue(fieldInfo.getName()));
                    final EditableDataItemField dataItemField = DataItemFieldHelper.createEditableField(this, fieldInfo);
                    // A field the helper cannot create is skipped, but it has already counted
                    // toward atLeastOneEditable.
                    if (dataItemField != null) {
                        fieldViews.put(fieldInfo, dataItemField);
                        addFieldView(fieldContainer, dataItemField);
                    }
                }
            }
            // With nothing to edit, a message is shown and the screen closes when it is dismissed.
            if (!atLeastOneEditable) {
                SnackbarUtils.showSnackbar(fieldContainer, R.string.record_not_editable, 1000, 0, null, new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(final Snackbar snackbar, final int event) {
                        ActivityCompat.finishAfterTransition(AlradexEditDataItemActivity.this);
                    }
                });
            }
        } else {
            // Without field infos, the message is shown and the screen stays open.
            SnackbarUtils.showSnackbar(fieldContainer, R.string.data_failed_to_load);
        }
    }

    private void clearFields() {
        for (EditableDataItemField itemField : fieldViews.values()) {
            itemField.onDestroy();
        }
        fieldContainer.removeAllViews();
        fieldViews.clear();
    }

    /**
     * Returns the value of the first initial info whose name matches. TextUtils.equals treats two
     * null names as equal. Returns null when initialFieldInfos is null or has no match.
     */
    private Object findInitialValue(String name) {
        if (initialFieldInfos != null) {
            for (DataItemFieldInfo dataItemFieldInfo : initialFieldInfos) {
                if (TextUtils.equals(dataItemFieldInfo.getName(), name)) {
                    return dataItemFieldInfo.getValue();
                }
            }
        }
        return null;
    }

    private void addFieldView(@NonNull final ViewGroup parent, @NonNull DataItemField viewField) {
        final View view = viewField.getView();
        // Full width and wrapped height. These are LinearLayout params, so the container is
        // expected to be a LinearLayout.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(view);
    }

    private boolean checkRequiredFields() {
        boolean allValid = true;
        final Set<DataItemFieldInfo> keys = fieldViews.keySet();
        for (DataItemFieldInfo fieldInfo : keys) {
            final EditableDataItemField field = fieldViews.get(fieldInfo);
            if (fieldInfo.isRequired()) {
                // For image lists, a required field passes if any Uri in its updated-status map is
                // true. For example, {u1:false, u2:true} passes, while an empty map fails. The
                // cast assumes these types always get an ImageListDataItemEditField.
                switch (fieldInfo.getFieldType()) {
                    // image list fields: at least one image must be marked as updated
                    case DataBlockConstants.DataItemFieldType.IMAGE_LIST:
                    case DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER:
                        ImageListDataItemEditField imageField = (ImageListDataItemEditField) field;
                        boolean hasAtLeastOneImage = false;
                        for (Map.Entry<Uri, Boolean> entry : imageField.getUpdatedStatus().entrySet()) {
                            if (entry.getValue() == true) {
                                hasAtLeastOneImage = true;
                                break;
                            }
                        }
                        if (hasAtLeastOneImage) {
                            field.setError(null);
                        } else {
                            // The loop goes on after a failure, so every invalid field gets its
                            // error, not only the first.
                            allValid = false;
                            field.setError(getString(R.string.error_required_field));
                        }
                        break;
                    default:
                        // Any non-null value counts as filled in, including an empty string.
                        final Object value = field.getValue();
                        if (value != null) {
                            field.setError(null);
                        } else {
                            allValid = false;
                            field.setError(getString(R.string.error_required_field));
                        }
                        break;
                }
            }
        }
        if (!allValid) {
            SnackbarUtils.showSnackbar(fieldContainer, R.string.record_error_required_field);
        }
        return allValid;
    }

    private boolean hasRequiredExtras(final Intent intent) {
        boolean success = false;
        if (intent != null) {
            final int mode = intent.getIntExtra("mode", ActivityConstants.DataItemMode.WRITE);
            // Valid only for WRITE or EDIT mode, where a missing mode means WRITE, and with
            // non-empty callerUid and dataBlockId. dataId, uiBlockId and the field list are not
            // required here.
            if (mode == ActivityConstants.DataItemMode.WRITE || mode == ActivityConstants.DataItemMode.EDIT) {
                final String callerUid = intent.getStringExtra("__callerUid");
                final String dataBlockId = intent.getStringExtra("__dataBlockId");
                intent.getParcelableArrayListExtra("__dataItemFieldInfoList");
                success = !TextUtils.isEmpty(callerUid) && !TextUtils.isEmpty(dataBlockId);
            }
        }
        return success;
    }

    /**
     * Returns false at the first field that holds a non-null value, or at an image list with any
     * status entry. With no fields it returns true.
     */
    private boolean isUnchanged() {
        final Set<DataItemFieldInfo> keys = fieldViews.keySet();
        for (DataItemFieldInfo fieldInfo : keys) {
            final DataItemField field = fieldViews.get(fieldInfo);
            switch (fieldInfo.getFieldType()) {
                case DataBlockConstants.DataItemFieldType.IMAGE_LIST:
                case DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER:
                    if (!((ImageListDataItemEditField) field).getUpdatedStatus().isEmpty()) {
                        return false;
                    }
                    break;
            }
            // Image lists that pass the status check are still tested by value below.
            if (field.getValue() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies each view's value into its info key, then returns those infos in display order.
     */
    private List<DataItemFieldInfo> collectFieldValues() {
        final Set<DataItemFieldInfo> keys = fieldViews.keySet();
        for (DataItemFieldInfo fieldInfo : keys) {
            final DataItemField field = fieldViews.get(fieldInfo);
            final int fieldType = fieldInfo.getFieldType();
            switch (fieldType) {
                // fields holding a content Uri are submitted as a local file
                case DataBlockConstants.DataItemFieldType.IMAGE:
                case DataBlockConstants.DataItemFieldType.IMAGE_HEADER:
                    final Object value = field.getValue();
                    // An image whose value is a Uri with a resolvable path is submitted as a File.
                    // Otherwise the info keeps the value it already had, such as the prefilled
                    // one.
                    if (value != null && value instanceof Uri) {
                        final String realPath = RealPathUtil.getPathFromUri(this, (Uri) value);
                        if (!TextUtils.isEmpty(realPath)) {
                            fieldInfo.setValue(new File(realPath));
                        }
                    }
                    break;
                default:
                    fieldInfo.setValue(field.getValue());
                    break;
            }
        }
        // The new list keeps the map's key order and is separate from the map itself.
        return new ArrayList<>(fieldViews.keySet());
    }

    private Intent buildResultIntent() {
        final Intent intent = new Intent();
        // Returns the ids this screen received, so the caller can tell which block was saved.
        intent.putExtra("__dataBlockId", dataBlockId);
        intent.putExtra("__callerUid", callerUid);
        intent.putExtra("__uiBlockId", uiBlockId);
        return intent;
    }

    private final class EditMessageHandler extends AlradexBaseActivity.ActivityHandler {
        private EditMessageHandler(final Object target) {
            super(target);
        }

        @Override
        public boolean handleMessage(final Message msg) {
            boolean handled = true;
            switch (msg.what) {
                case MSG_BUILD_FIELDS:
                    buildFields();
                    break;
                case MSG_SHOW_AUTH_DIALOG:
                    // No dialog is shown while the activity is finishing.
                    if (!isFinishing()) {
                        showAuthDialog();
                    }
                    break;
                default:
                    handled = super.handleMessage(msg);
                    break;
            }
            return handled;
        }
    }
}
