/*
 * Shows a list of comments in one of two modes: comments on one data item, found by a data block
 * id and a data id, or the comments of one user, found by username or email. Arguments are taken
 * from the intent first and then from saved state. They configure a CommentListDataBlock, which a
 * PipelineBlock joins to the recycler UI block, and each data update refreshes the count subtitle.
 * In data-item mode an input row lets a signed-in user post, and each comment's menu offers copy,
 * edit or delete. Every server call shows a progress dialog and reloads the list on HTTP 200; the
 * refreshed flag becomes RESULT_OK when the screen closes.
 */
package com.alradex.android.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.comment.CommentListDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.block.ui.SwipeRefreshBlock;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.comment.Comment;
import com.alradex.android.service.comment.CommentData;
import com.alradex.android.service.comment.CommentHelper;
import com.alradex.android.service.comment.CommentListAdapter;
import com.alradex.android.service.comment.CommentOptions;
import com.alradex.android.util.SnackbarUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.alradex.android.widget.TextEditorView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class AlradexCommentActivity extends AlradexBaseActivity
        implements View.OnClickListener, DataBlock.StatusChangeListener, SwipeRefreshBlock.OnRefreshStatusListener, CommentListAdapter.CommentMenuClickListener {
    /**
     * Read from the "mode" extra and passed to CommentListDataBlock, which chooses the query from
     * it.
     */
    public static final int MODE_DATA_ITEM = 0;
    public static final int MODE_USER_COMMENTS = 1;

    /**
     * Negative means not resolved yet; restoreArguments reads the intent and saved state only
     * while it is below zero.
     */
    private int mode = -1;
    private String dataBlockId;
    private String dataId;
    private String username;
    private String email;
    /**
     * May be null; the only value read from it here is its empty-list message.
     */
    private CommentOptions options;

    private String title;

    private SwipeRefreshBlock refreshBlock;
    private RecyclerBlock recyclerBlock;
    private View inputGroup;
    private EditText inputEditText;
    private Button postButton;
    private CommentListDataBlock commentDataBlock;
    /**
     * Set after any finished pull-to-refresh or any reload triggered here, and turned into
     * RESULT_OK rather than RESULT_CANCELED when the screen is left.
     */
    private boolean refreshed;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_comment;
    }

    @Override
    protected void onPreInitialized(Bundle savedInstanceState) {
        restoreArguments(savedInstanceState, getIntent());
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle state) {
        super.onRestoreInstanceState(state);
        // Keys mirror onSaveInstanceState; a missing mode falls back to MODE_DATA_ITEM rather than
        // -1.
        mode = state.getInt("mode", MODE_DATA_ITEM);
        dataBlockId = state.getString("__dataBlockId");
        dataId = state.getString("__dataId");
        username = state.getString("username");
        email = state.getString("email");
        options = state.getParcelable("options");
        title = state.getString("__title");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must stay identical to the ones read in restoreArguments and
        // onRestoreInstanceState, or state is lost on recreation.
        outState.putInt("mode", mode);
        outState.putString("__dataBlockId", dataBlockId);
        outState.putString("__dataId", dataId);
        outState.putString("username", username);
        outState.putString("email", email);
        outState.putParcelable("options", options);
        outState.putString("__title", title);
    }

    @Override
    protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
        // Above Jelly Bean the toolbar's top margin is set to the status bar height so the toolbar
        // sits below it; the cast assumes the toolbar's parent gives margin layout params.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            if (params != null) {
                ((ViewGroup.MarginLayoutParams) params).topMargin = getStatusBarHeight();
            }
        }
    }

    @Override
    protected void onPostInitialized(Bundle savedInstanceState) {
        // When hasRequiredArguments rejects the arguments, the screen closes with a toast instead
        // of loading.
        if (hasRequiredArguments()) {
            setTranslucentStatus(true);
            // Order matters: initViews binds the input views that updateInputForSignIn then
            // configures.
            setTranslucentToolbarBackground();
            initViews();
            updateInputForSignIn();
        } else {
            ToastUtils.showToast(this, R.string.load_data_item_failed_empty_id);
            ActivityCompat.finishAfterTransition(this);
        }
    }

    private void setTranslucentToolbarBackground() {
        // ARGB colour: black with alpha 0x32, which is 50 of 255, about 20% opaque.
        toolbar.setBackgroundColor(Color.parseColor("#32000000"));
    }

    @Override
    protected List<DataBlock> getDataBlockList() {
        // User mode queries by username and email; every other mode, including an unresolved -1,
        // queries by data block id and data id.
        if (mode == MODE_USER_COMMENTS) {
            commentDataBlock = new CommentListDataBlock(this, getString(R.string.datablock_comment)
                    , mode, username, email, this);
        } else {
            commentDataBlock = new CommentListDataBlock(this, getString(R.string.datablock_comment)
                    , mode, dataBlockId, dataId, this);
        }
        // The block gets a spinner while loading, and registers this activity so that
        // onDataUpdated can refresh the subtitle.
        commentDataBlock.setProgressBarEnabled(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER, R.string.getting_data, 0);
        commentDataBlock.setBlockManager(mBlockManager);
        commentDataBlock.addListener(this);

        List<DataBlock> dataBlockList = new ArrayList<>();
        dataBlockList.add(commentDataBlock);
        return dataBlockList;
    } 

    @Override
    protected List<PipelineBlock> getPipelineBlockList() {
        // Both blocks are looked up by their string-resource names, so the data block name must
        // equal the one used in getDataBlockList for the pipeline to find it.
        PipelineBlock pipelineBlock = new PipelineBlock(
                this,
                getString(R.string.pipelineblock_comment),
                0,
                mBlockManager.getDataBlock(getString(R.string.datablock_comment)),
                mBlockManager.getUiBlock(getString(R.string.uiblock_comment))
        );
        List<PipelineBlock> pipelineBlockList = new ArrayList<>();
        pipelineBlockList.add(pipelineBlock);
        return pipelineBlockList;
    }

    private void updateInputForSignIn() {
        // Signed out, the field is disabled and one line high with a sign-in hint, and the button
        // reads sign in; onClick then sends a sign-in message instead of posting.
        boolean signedIn = AuthManager.getInstance().isSignedIn(this);
        postButton.setText(signedIn ? R.string.post : R.string.sign_in);
        inputEditText.setEnabled(signedIn);
        inputEditText.setScrollContainer(signedIn);
        inputEditText.setMaxLines(signedIn ? 3 : 1);
        inputEditText.setHint(getString(signedIn ?
                R.string.write_comment : R.string.comment_need_sign_in));
    }

    @Override
    protected void onAuthStatusChanged(boolean signedIn) {
        // Reloading through refreshComments also sets refreshed, so a sign-in or sign-out here
        // makes the result RESULT_OK.
        super.onAuthStatusChanged(signedIn);
        updateInputForSignIn();
        refreshComments();
    }

    @Override
    public void onBackPressed() {
        // An empty or whitespace-only draft closes the screen at once; any real text asks before
        // it is thrown away.
        String message = getTrimmedInput();
        if (TextUtils.isEmpty(message)) {
            setResult(refreshed ? RESULT_OK : RESULT_CANCELED);
            ActivityCompat.finishAfterTransition(this);
        } else {
            confirmDiscardDraft();
        }
    }

    /**
     * In debug builds the intent is dumped first. User-comments mode passes only when someone is
     * signed in, whatever username or email was given. Any other mode needs both id extras on the
     * intent; their presence is checked, not their values, and saved state is not consulted.
     */
    private boolean hasRequiredArguments() {
        if (AlradexLog.DEBUG) {
            if (getIntent() != null) {
                Utils.dumpIntent(getIntent());
            } else {
                AlradexLog.d("intent is null!");
            }
        }

        boolean good;
        if (mode == MODE_USER_COMMENTS) {
            good = AuthManager.getInstance().isSignedIn(this);
        } else {
            Intent intent = getIntent();
            good = intent != null &&
                    intent.hasExtra("__dataBlockId") &&
                    intent.hasExtra("__dataId");
        }
        return good;
    }

    private void initViews() { 
        recyclerBlock = findViewById(R.id.comment);

        // The layout's default empty text is kept unless options supplies a non-empty one.
        if (options != null && !TextUtils.isEmpty(options.getEmptyMessage())) {
            recyclerBlock.setEmptyMessage(options.getEmptyMessage());
        }

        refreshBlock = findViewById(R.id.refresh);
        if (refreshBlock != null) {
            refreshBlock.addOnRefreshStatusListener(this);
        }
        View content = findViewById(R.id.content);
        // Padding equals status bar plus toolbar height, so the list starts below the overlaid
        // translucent toolbar; for example 63 px plus 147 px gives 210 px of top padding.
        ViewCompat.setPaddingRelative(content, 0, getStatusBarHeight() + getToolbarHeight(), 0, 0);
        inputEditText = findViewById(R.id.input);
        postButton = findViewById(R.id.post);
        inputGroup = findViewById(R.id.input_group);
        // Only data-item mode can post; the user-comments list is read-only.
        inputGroup.setVisibility(mode == MODE_DATA_ITEM ? View.VISIBLE : View.GONE);

        updateTitle();
    }

    /**
     * Each field is filled only while still unset, trying the intent extra first and saved state
     * second, so on recreation a value in the intent wins over the saved one.
     */
    private void restoreArguments(@Nullable Bundle savedInstanceState, @NonNull Intent intent) {
        if (mode < 0) {
            // -1 when the intent has no mode. Saved state then defaults to MODE_DATA_ITEM. With
            // neither source, mode stays -1: getDataBlockList treats that like MODE_DATA_ITEM and
            // updateTitle sets no title.
            mode = intent.getIntExtra("mode", -1);
            if (mode < 0 && savedInstanceState != null) {
                mode = savedInstanceState.getInt("mode", MODE_DATA_ITEM);
            }
        }

        // Empty strings count as missing, so an empty extra falls through to saved state.
        if (TextUtils.isEmpty(dataBlockId)) {
            dataBlockId = intent.getStringExtra("__dataBlockId");
            if (TextUtils.isEmpty(dataBlockId) && savedInstanceState != null) {
                dataBlockId = savedInstanceState.getString("__dataBlockId");
            }
        }

        if (TextUtils.isEmpty(dataId)) {
            dataId = intent.getStringExtra("__dataId");
            if (TextUtils.isEmpty(dataId) && savedInstanceState != null) {
                dataId = savedInstanceState.getString("__dataId");
            }
        }

        if (TextUtils.isEmpty(username)) {
            username = intent.getStringExtra("username");
            if (TextUtils.isEmpty(username) && savedInstanceState != null) {
                username = savedInstanceState.getString("username");
            }
        }

        if (TextUtils.isEmpty(email)) {
            email = intent.getStringExtra("email");
            if (TextUtils.isEmpty(email) && savedInstanceState != null) {
                email = savedInstanceState.getString("email");
            }
        }

        if (options == null) {
            options = intent.getParcelableExtra("options");
            if (options == null && savedInstanceState != null) {
                options = savedInstanceState.getParcelable("options");
            }
        }

        if (TextUtils.isEmpty(title)) {
            title = intent.getStringExtra("__title");
            if (TextUtils.isEmpty(title) && savedInstanceState != null) {
                title = savedInstanceState.getString("__title");
            }
        }
        updateTitle();
    }

    @Override
    public void onClick(View view) {
        // Both the button and the field are disabled while the post is in flight; postComment's
        // callback enables them again whatever the outcome.
        if (view.getId() == R.id.post) {
            if (AuthManager.getInstance().isSignedIn(this)) {
                String message  = getTrimmedInput();
                if (TextUtils.isEmpty(message)) {
                    ToastUtils.showToast(this, R.string.write_comment_empty);
                } else {
                    postButton.setEnabled(false);
                    inputEditText.setEnabled(false);
                    postComment(message);
                }
            } else {
                // Signed out, the post button acts as a sign-in request; once signed in,
                // onAuthStatusChanged switches the input over.
                MessageHelper.sendMessage(new Message.Builder(this, getUid()).type(MessageType.SIGN_IN).build());
            }
        }
    }

    @Override
    public void onCopyClick(Comment comment) {
        // If no clipboard service is returned, nothing is copied and no snackbar appears.
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            ClipData clipData = ClipData.newPlainText(getString(R.string.comment), comment.getContent());
            clipboardManager.setPrimaryClip(clipData);
            SnackbarUtils.showSnackbar(recyclerBlock, R.string.comment_copied);
        }
    }

    @Override
    public void onEditClick(Comment comment) {
        showEditDialog(comment);
    }

    @Override
    public void onDeleteClick(Comment comment) {
        confirmDeleteComment(comment);
    }

    @Override
    public void onStartRefresh() {
        // Nothing to do!
    }

    @Override
    public void onFinishRefresh() {
        // Set for pull-to-refresh too, so a manual reload alone makes the result RESULT_OK.
        refreshed = true;
    }

    @Override
    public void onDataRequested() {
        // Nothing to do!
    }

    @Override
    public void onDataUpdated(boolean success, @Nullable Object object, boolean invalidated) {
        // Runs on every update, successful or not, so the subtitle always reflects the block's
        // current total.
        updateSubtitle();
    }

    private void updateTitle() {
       // Mode -1 matches neither case, so no title is set.
       switch (mode) {
           case MODE_DATA_ITEM:
               if (TextUtils.isEmpty(title)) {
                   setActionBarTitle(R.string.comment);
               } else {
                   setActionBarTitle(title);
               }
               break;

           case MODE_USER_COMMENTS:
               // Title choice: a username gives the formatted user title; without one, a signed-in
               // user sees the my-comments title; otherwise the email fills the same format.
               if (!TextUtils.isEmpty(username)) {
                   setActionBarTitle(getString(R.string.user_comments_format,
                           username));
               } else if (AuthManager.getInstance().isSignedIn(this)) {
                   setActionBarTitle(R.string.my_comments);
               } else {
                   setActionBarTitle(getString(R.string.user_comments_format, email));
               }
               break;
       }
    }

    private void updateSubtitle() {
        // Example: a total of 0 clears the subtitle, 1 uses the singular format, and 5 uses the
        // plural format with 5.
        int totalCount = commentDataBlock.getTotalCount();
        if (totalCount > 0) {
            String subtitle = getString(totalCount > 1 ? R.string.comment_count_plurals_format :
                    R.string.comment_count_singular_format, totalCount);
            setActionBarSubTitle(subtitle);
        } else {
            setActionBarSubTitle(null);
        }
    }

    private void refreshComments() {
        // Set before the reload starts, so the result is RESULT_OK even if that reload later
        // fails.
        refreshed = true;
        refreshBlock.onRefresh();
    }

    private void deleteComment(Comment comment) {
        // On HTTP 200 the progress bar is dismissed with true and the list reloaded; on any other
        // status it is dismissed with false and the server's message is shown.
        requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.comment, R.string.deleting_comment);
        CommentHelper.delete(this, comment.getId(), new CommentHelper.CommentCallback() {
            @Override
            public void onResult(int statusCode, String message, CommentData data) {
                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        requestDismissProgressBar(true);
                        refreshComments();
                        SnackbarUtils.showSnackbar(recyclerBlock, R.string.comment_deleted);
                        break;

                    default:
                        requestDismissProgressBar(false);
                        SnackbarUtils.showSnackbar(recyclerBlock, message);
                        break;
                }
            }
        });
    }

    /**
     * The edit dialog is closed only on success, so after a failure the user still has the edited
     * text to retry.
     */
    private void editComment(int commentId, @NonNull String content, @NonNull Dialog dialog) {
        requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.comment, R.string.posting_comment);
        CommentHelper.edit(this, commentId, content, new CommentHelper.CommentCallback() {
            @Override
            public void onResult(int statusCode, String message, CommentData data) {
                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        requestDismissProgressBar(true);
                        dialog.dismiss();
                        refreshComments();
                        SnackbarUtils.showSnackbar(recyclerBlock, R.string.write_comment_edited);
                        break;

                    default:
                        requestDismissProgressBar(false);
                        SnackbarUtils.showSnackbar(recyclerBlock, message);
                        break;
                }
            }
        });

    }

    /**
     * On success the input is cleared, so a back press right after posting closes the screen
     * without the discard prompt.
     */
    private void postComment(@NonNull String content) {
        requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.comment, R.string.posting_comment);
        CommentHelper.post(this, dataBlockId, dataId, content,
                new CommentHelper.CommentCallback() {
                    @Override
                    public void onResult(int statusCode, String message, CommentData data) {
                        switch (statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                requestDismissProgressBar(true);
                                refreshComments();
                                inputEditText.setText(null);
                                SnackbarUtils.showSnackbar(recyclerBlock, R.string.write_comment_posted);
                                break;

                            default:
                                requestDismissProgressBar(false);
                                SnackbarUtils.showSnackbar(recyclerBlock, message);
                                break;
                        }
                        // Runs on both paths, undoing the disabling done in onClick.
                        postButton.setEnabled(true);
                        inputEditText.setEnabled(true);
                    }
                });
    }

    /**
     * Returns null for empty or whitespace-only text, otherwise the trimmed text; for example "
     * hi \n" gives "hi". Callers test the result with TextUtils.isEmpty.
     */
    private String getTrimmedInput() {
        String message = null;
        Editable texts = inputEditText.getText();
        if (!TextUtils.isEmpty(texts) && TextUtils.getTrimmedLength(texts) > 0) {
            message = texts.toString().trim();
        }
        return message;
    }

    /**
     * OK closes the screen with the same result rule as onBackPressed; cancel keeps the draft.
     */
    private void confirmDiscardDraft() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_cancel_comment)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResult(refreshed ? RESULT_OK : RESULT_CANCELED);
                        ActivityCompat.finishAfterTransition(AlradexCommentActivity.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The delete request is sent only after OK; cancel does nothing.
     */
    private void confirmDeleteComment(Comment comment) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete_comment)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteComment(comment);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * OK closes the edit dialog and drops the edits; cancel returns to the editor.
     */
    private void confirmDiscardDialog(Dialog dialog) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.comment)
                .setMessage(R.string.confirm_cancel_insert_record)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Both buttons get null listeners at build time and real ones in the show listener, because
     * getButton returns them only after the dialog is shown, and a listener set on the button
     * itself keeps the dialog open when validation fails. Back presses and outside touches cannot
     * dismiss it, so every exit passes the change check.
     */
    private void showEditDialog(Comment comment) {
        final String originalContent = comment.getContent();
        final TextEditorView editor = new TextEditorView(this, originalContent);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(editor)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.hideKeyboard(AlradexCommentActivity.this, view.getWindowToken());
                        // Unchanged text closes at once; changed text asks first.
                        if (!TextUtils.equals(editor.getContent(), originalContent)) {
                            confirmDiscardDialog(dialog);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.hideKeyboard(AlradexCommentActivity.this, view.getWindowToken());
                        String content = editor.getContent();
                        // Unchanged text is reported before emptiness is checked, so clearing text
                        // that was already empty reports not changed.
                        if (TextUtils.equals(content, originalContent)) {
                            SnackbarUtils.showSnackbar(recyclerBlock,
                                    R.string.comment_not_changed);
                        } else if (TextUtils.isEmpty(content)) {
                            SnackbarUtils.showSnackbar(recyclerBlock, R.string.write_comment_empty);
                        } else {
                            editComment(comment.getId(), content, dialog);
                        }
                    }
                });
            }
        });
        dialog.show();
    }
}
