/*
 * Renders one comment row by inflating a row layout into itself and filling the author name,
 * avatar, text and a relative or readable date from a Comment. It reports avatar taps to an
 * optional listener. setComment must run after construction, and onClick forwards only once both a
 * comment and a listener are set. In edit mode initialize is skipped, so the child views stay
 * null.
 */
package com.alradex.android.block.data.dataitem.comment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.block.ui.CircleImageBlock;
import com.alradex.android.service.comment.Comment;
import com.alradex.android.service.profile.ProfileHelper;
import com.alradex.android.service.profile.User;
import com.alradex.android.util.DateTimeUtils;

import java.util.Date;

public class CommentDataItemElementView extends FrameLayout implements View.OnClickListener {

  /**
   * Receives the comment bound to this row when its avatar is tapped.
   */
  public interface OnAuthorClickListener {
    void onAuthorClick(Comment comment);
  }

  private View itemView;
  private CircleImageBlock photoView;
  private TextView nameView;
  private TextView dateView;
  private TextView contentText;
  private View dividerView;

  private Comment comment;
  private OnAuthorClickListener authorClickListener;

  public CommentDataItemElementView(Context context) {
    this(context, null);
  }

  public CommentDataItemElementView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CommentDataItemElementView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    if (!isInEditMode()) {
      initialize(context);
    }
  }

  protected void initialize(Context context) {
    LayoutInflater.from(context).inflate(R.layout.comment_list_item_layout, this, true);

    itemView = findViewById(R.id.comment_item);

    contentText = findViewById(R.id.comment);
    // The text is capped at three lines with a trailing ellipsis, so a long comment keeps the row
    // short.
    contentText.setTextIsSelectable(false);
    contentText.setMaxLines(3);
    contentText.setEllipsize(TextUtils.TruncateAt.END);

    photoView = findViewById(R.id.photo);
    // Only the avatar routes clicks to onClick; taps elsewhere on the row do not reach it.
    photoView.setOnClickListener(this);

    nameView = findViewById(R.id.name);
    dateView = findViewById(R.id.date);
    dividerView = findViewById(R.id.divider);
  }

  public void setOnAuthorClickListener(OnAuthorClickListener listener) {
    authorClickListener = listener;
  }

  public void setDividerVisibility(int visibility) {
    dividerView.setVisibility(visibility);
  }

  /**
   * Replaces the row's padding with the start and end dimensions and sets top and bottom to zero;
   * the owning list calls this only on its final row.
   */
  public void updateLayoutForLastOne() {
    ViewCompat.setPaddingRelative(itemView,
            getResources().getDimensionPixelSize(R.dimen.commentItemPaddingStart),
            0,
            getResources().getDimensionPixelSize(R.dimen.commentItemPaddingEnd),
            0);
  }

  public void setComment(@NonNull Comment comment) {
    this.comment = comment;

    bindAuthorName();
    bindPhoto();
    bindContentAndDate();
  }

  private void bindAuthorName() {
    nameView.setText(comment.getAuthor().getUserName());
  }

  private void bindPhoto() {
    User author = comment.getAuthor();
    // A null photo is passed to the profile helper as an empty string instead of null.
    String photo = (author.getPhoto() != null) ? author.getPhoto() : "";
    ProfileHelper.bindPhotoOnView(getContext(), photo, photoView, true, null);
  }

  private void bindContentAndDate() {
    contentText.setText(comment.getContent());

    // Tries a relative "time ago" label first. If parsing gives null or the label comes back
    // empty, it falls back to a readable form of the raw createdAt string.
    Date date = DateTimeUtils.parseISO8601DateTime(comment.getCreatedAt());
    if (date != null) {
      String timeAgo = DateTimeUtils.getTimeAgo(date.getTime(), getContext());
      if (!TextUtils.isEmpty(timeAgo)) {
        dateView.setText(timeAgo);
        return;
      }
    }
    dateView.setText(DateTimeUtils.getHumanReadableDate(comment.getCreatedAt()));
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.photo) {
      // comment stays null until setComment runs, so a tap before that does nothing.
      if (authorClickListener != null && comment != null) {
        authorClickListener.onAuthorClick(comment);
      }
    }
  }
}
