/*
 * Previews up to five comments for one data record with their total, and lets a signed-in user
 * post a new one. setItemFieldInfo parses the JSON value for the datablock id, data id and options
 * but does not load. A later setValue, refresh or successful post fetches page 1 through
 * CommentHelper and rebuilds the rows as element views. Taps on the more or empty buttons, the
 * sign-in prompt and author avatars become messages to the host activity, sent only when the
 * context is an AlradexBaseActivity. After each load, a local broadcast carries this view's id.
 */
package com.alradex.android.block.data.dataitem.comment;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexCommentActivity;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.data.dataitem.Extension;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.comment.Comment;
import com.alradex.android.service.comment.CommentData;
import com.alradex.android.service.comment.CommentHelper;
import com.alradex.android.service.comment.CommentOptions;
import com.alradex.android.util.ToastUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment data item field.
 */
public class CommentDataItemField extends FrameLayout implements
        View.OnClickListener,
        DataItemField<DataItemFieldInfo>,
        DataItemFieldDeploymentTarget,
        Extension,
        CommentDataItemElementView.OnAuthorClickListener {

  /**
   * Number of comments fetched for the inline preview; only page 1 is ever requested here.
   */
  private static final int COMMENT_PAGE_SIZE = 5;

  private TextView titleView;

  private LinearLayout commentContainer;
  private View moreCommentsGroup;
  private View noCommentsGroup;
  private Button noCommentsButton;
  private Button moreCommentsButton;


  private Button postButton;

  private EditText inputField;

  private DataItemFieldInfo fieldInfo;

  @Override
  public String getDataBlockId() {
    return dataBlockId;
  }

  @Override
  public String getDataId() {
    return dataId;
  }

  public CommentOptions getOptions() {
    return options;
  }

  /**
   * These are filled only by setValue from the JSON value and stay null until a string value has
   * been parsed.
   */
  private String dataBlockId;
  private String dataId;
  private CommentOptions options;

  public CommentDataItemField(Context context) {
    this(context, null);
  }

  public CommentDataItemField(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CommentDataItemField(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.setupViews(context);
  }

  private void setupViews(Context context) {
    LayoutInflater.from(context).inflate(this.getLayout(), this, true);
    ViewCompat.setNestedScrollingEnabled(this, false);

    this.titleView = this.findViewById(R.id.title);

    this.commentContainer = this.findViewById(R.id.comment);

    this.moreCommentsGroup = this.findViewById(R.id.more_comments_group);
    this.noCommentsGroup = this.findViewById(R.id.no_comments_group);
    this.moreCommentsButton = this.findViewById(R.id.more_comments);
    this.moreCommentsButton.setOnClickListener(this);
    this.noCommentsButton = this.findViewById(R.id.no_comments);
    this.noCommentsButton.setOnClickListener(this);

    this.inputField = this.findViewById(R.id.input);

    this.postButton = this.findViewById(R.id.post);
    this.postButton.setOnClickListener(this);
    // This fixed id is what deploy returns and what the load broadcast carries.
    this.setId(R.id.data_item_comment);
    // Sets the button label, input enablement and hint from the current sign-in state; onRestart
    // repeats this.
    this.updateSignInState();
  }

  @Override
  public int getLayout() {
    return R.layout.data_item_comment_layout;
  }

  @Override
  public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId) {
    // Applies ordinary-field padding for the given mode and anchor, then adds itself to the parent
    // and returns its own id.
    DataItemFieldHelper.setPaddingForOrdinaryField(this.getContext(), this, mode, anchorId);
    viewToDeployOn.addView(this);
    return this.getId();
  }

  @Override
  public void setItemFieldInfo(@NonNull DataItemFieldInfo fieldInfo,
                               @Nullable Object value) {
    this.fieldInfo = fieldInfo;
    this.setTitleEnabled(this.fieldInfo.displayAlias());
    // Falls back to the field name when the alias is empty.
    this.titleView.setText(
            TextUtils.isEmpty(this.fieldInfo.getAlias()) ? this.fieldInfo.getName() : this.fieldInfo.getAlias());
    // Passing isInit true parses the value without starting a network load.
    this.setValue(value, true);
  }

  @Override
  @Nullable
  public DataItemFieldInfo getDataItemFieldInfo() {
    return this.fieldInfo;
  }

  /**
   * No listener is kept, so nothing is notified through this path.
   */
  @Override
  public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener listener) {

  }

  @Override
  @NonNull
  public View getView() {
    return this;
  }

  @Override
  public void setTitleEnabled(boolean enabled) {
    this.titleView.setVisibility(enabled ? VISIBLE : GONE);
  }

  /**
   * The field holds no user-entered value; the comments live remotely.
   */
  @Override
  @Nullable
  public Object getValue() {
    return null;
  }

  @Override
  public void setValue(Object value) {
    this.setValue(value, false);
  }

  /**
   * Expects a JSON string with datablock_id, data_id and an options object, e.g.
   * {"datablock_id":"b1","data_id":"d7","options":{}}. Null or non-string values are ignored. A
   * missing key throws JSONException, which is logged and can leave the fields partly updated; for
   * example, dataBlockId changes and then data_id fails.
   */
  public void setValue(Object value, boolean isInit) {
    if (null != value && value instanceof String) {
      try {
        JSONObject json = new JSONObject(String.valueOf(value));
        this.dataBlockId = json.getString("datablock_id");
        this.dataId = json.getString("data_id");
        JSONObject optionsJson = json.getJSONObject("options");
        this.options = new Gson().fromJson(optionsJson.toString(), CommentOptions.class);
        // An empty or absent empty-message option uses the default string resource.
        if(TextUtils.isEmpty(this.options.getEmptyMessage()))
        {
          this.noCommentsButton.setText(R.string.empty_comment);
        }else
        {
          this.noCommentsButton.setText(this.options.getEmptyMessage());
        }
        // Only non-initial calls fetch comments; the initial bind just stores the ids and options.
        if (!isInit) {
          this.loadComments();
        }
      } catch (JSONException je) {
        AlradexLog.e(je, "Failed to get value for comment.");
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.more_comments || view.getId() == R.id.no_comments) {
      this.openMoreComments();
    } else if (view.getId() == R.id.post) {
      // When signed out, the post button acts as a sign-in prompt, matching the label set in
      // updateSignInState.
      if (AuthManager.getInstance().isSignedIn(this.getContext())) {
        String comment = this.getWrittenComment();
        if (TextUtils.isEmpty(comment)) {
          ToastUtils.showToast(this.getContext(), R.string.write_comment_empty);
        } else {
          // The button and input are disabled while posting and re-enabled in the post callback
          // whatever the status.
          this.postButton.setEnabled(false);
          this.inputField.setEnabled(false);
          this.postComment(comment);
        }
      } else {
        // Sign in
        AlradexBaseActivity activity = this.getActivity();
        if (activity != null) {
          MessageHelper.sendMessage(new Message.Builder(activity,
                  activity.getUid()).type(MessageType.SIGN_IN).build());
        }
      }
    }
  }

  /**
   * Returns the trimmed text, or null for empty or whitespace-only input: "  hi " gives "hi" and "
   * " gives null.
   */
  private String getWrittenComment() {
    Editable comment = this.inputField.getText();
    if (!TextUtils.isEmpty(comment) && TextUtils.getTrimmedLength(comment) > 0) {
      return comment.toString().trim();
    } else {
      return null;
    }
  }

  /**
   * Requests page 1 with COMMENT_PAGE_SIZE items. Status 200 renders the data, and any other
   * status toasts the returned message. The broadcast is sent in both cases.
   */
  private void loadComments() {

    CommentHelper.get(this.getContext(),
            this.dataBlockId,
            this.dataId,
            COMMENT_PAGE_SIZE,
            1,
            new CommentHelper.CommentCallback() {
              @Override
              public void onResult(int status, String message, CommentData data) {
                if (200 == status) {
                  applyCommentData(data);
                } else {
                  ToastUtils.showToast(getContext(), message);
                }

                // Broadcast an intent to notify that this field loaded the comments.
                Intent intent = new Intent();
                intent.setAction("com.alradex.android.intent.action.message.COMMENT_LOADED");
                // The "__id" extra holds this view's id so that a receiver can tell which field
                // finished loading.
                intent.putExtra("__id", getId());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
              }
            });
  }

  private void openMoreComments() {
    AlradexBaseActivity activity = this.getActivity();
    if (activity != null) {
      // Sends the comment screen the mode, both ids, the options and the field alias, in that
      // order.
      MessageHelper.sendMessage(new Message.Builder(activity,
              activity.getUid()).type(MessageType.SHOW_COMMENTS)
              .addArgument(Integer.valueOf(AlradexCommentActivity.MODE_DATA_ITEM))
              .addArgument(this.dataBlockId)
              .addArgument(this.dataId)
              .addArgument(this.options)
              .addArgument(this.fieldInfo.getAlias())
              .build());
    }
  }

  private void applyCommentData(CommentData commentData) {
    List<Comment> commentList;
    int total;
    // Null data is treated as no comments with a total of zero.
    if (commentData != null) {
      commentList = Arrays.asList(commentData.getComments());
      total = commentData.getTotalCount();
    } else {
      commentList = new ArrayList<>();
      total = 0;
    }

    this.renderComments(commentList, total);
  }

  private void renderComments(final List<Comment> commentList, int total) {
    // An empty list shows only the no-comments group. Otherwise the list and the more button show,
    // and the button is labelled with the server total; e.g. 12 while only five rows are shown.
    if (commentList.isEmpty()) {
      this.moreCommentsGroup.setVisibility(GONE);
      this.commentContainer.setVisibility(GONE);
      this.noCommentsGroup.setVisibility(VISIBLE);
    } else {
      // Update the button description;
      // note that we are inserting the actual total to the format string.
      this.moreCommentsButton.setText(this.getContext().getString(R.string.comment_detail_format,
              total));
      this.moreCommentsGroup.setVisibility(VISIBLE);
      this.commentContainer.setVisibility(VISIBLE);
      this.noCommentsGroup.setVisibility(GONE);
    }
    // Old rows are cleared before every render, so a reload replaces rows instead of appending to
    // them.
    this.commentContainer.removeAllViews();

    for (int index = 0; index < commentList.size(); index++) {
      CommentDataItemElementView commentView = new CommentDataItemElementView(this.getContext());
      Comment comment = commentList.get(index);
      commentView.setComment(comment);
      commentView.setOnAuthorClickListener(this);
      // The divider is INVISIBLE on the first row, keeping its space, and visible above each later
      // row.
      commentView.setDividerVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);

      this.commentContainer.addView(commentView);
      // Only the final row gets its padding replaced through updateLayoutForLastOne.
      if (index == commentList.size() - 1) {
        commentView.updateLayoutForLastOne();
      }
    }
  }

  private void postComment(@NonNull String comment) {
    final AlradexBaseActivity activity = this.getActivity();
    // The progress dialog is shown only when the context is the activity, and the callback
    // dismisses it under the same condition.
    if (activity != null) {
      activity.requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG,
              R.string.comment,
              R.string.posting_comment);
    }

    CommentHelper.post(this.getContext(),
            this.dataBlockId,
            this.dataId,
            comment,
            new CommentHelper.CommentCallback() {
              @Override
              public void onResult(int status, String message, CommentData data) {
                if (activity != null) {
                  activity.requestDismissProgressBar(false);
                }


                // On 200 it reloads the preview, clears the input and toasts success. Otherwise it
                // toasts the returned message and keeps the typed text for another try.
                switch (status) {
                  case 200:
                    loadComments();
                    inputField.setText(null);
                    ToastUtils.showToast(getContext(), R.string.write_comment_posted);
                    break;
                  default:
                    ToastUtils.showToast(getContext(), message);
                    break;
                }

                postButton.setEnabled(true);
                inputField.setEnabled(true);
              }
            });
  }

  /**
   * Only a context that is itself a AlradexBaseActivity is returned; a wrapping context yields
   * null, and callers then skip their message or progress step.
   */
  @Nullable
  private AlradexBaseActivity getActivity() {
    AlradexBaseActivity activity = null;
    if (this.getContext() instanceof AlradexBaseActivity) {
      activity = (AlradexBaseActivity) this.getContext();
    }
    return activity;
  }

  /**
   * Avatar taps from any row open that comment author's profile through a message.
   */
  @Override
  public void onAuthorClick(Comment comment) {
    AlradexBaseActivity activity = this.getActivity();
    if (activity != null) {
      MessageHelper.sendMessage(new Message.Builder(activity,
              activity.getUid()).type(MessageType.SHOW_PROFILE)
              .addArgument(comment.getAuthor())
              .build());
    }

  }

  /**
   * Extension methods.
   */

  @Override
  public void onResume() {

  }

  @Override
  public void onPause() {

  }

  /**
   * Cancels any running animation on the list, but only once this view has been laid out.
   */
  @Override
  public void onDestroy() {
    if (ViewCompat.isLaidOut(this)) {
      commentContainer.animate().cancel();
    }
  }

  /**
   * Sign-in may have changed while the activity was stopped, so the labels and input state are
   * recomputed.
   */
  @Override
  public void onRestart() {
    this.updateSignInState();
  }

  /**
   * Public reload entry point; it runs the same page-1 fetch as after a post.
   */
  public void refresh() {
    this.loadComments();
  }

  private void updateSignInState() {
    boolean signedIn = AuthManager.getInstance().isSignedIn(this.getContext());

    this.postButton.setText(signedIn ? R.string.post : R.string.sign_in);
    this.inputField.setEnabled(signedIn);
    // When signed out, the input is disabled and limited to one line, and its hint asks the user
    // to sign in.
    this.inputField.setMaxLines(signedIn ? 3 : 1);
    this.inputField.setScrollContainer(signedIn);
    this.inputField.setHint(this.getContext()
            .getString(signedIn ? R.string.write_comment : R.string.comment_need_sign_in));
  }
}
