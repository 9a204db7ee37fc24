/*
 * Shows comments in a recycler list, one row each with the author's photo and name, the posting
 * time and the text, and routes taps to actions. Binding stores the Comment as the row view's tag
 * and records each photo view in viewComments. The single onClick(View) reads these back to tell a
 * photo tap from a row tap. A photo tap sends a SHOW_PROFILE message for the author. A row tap
 * keeps the comment in selectedComment and opens a menu dialog whose choice reaches the
 * CommentMenuClickListener; signed-in users get the owner menu on their own comments.
 */
package com.alradex.android.service.comment;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.ui.CircleImageBlock;
import com.alradex.android.block.ui.RecyclerBlockAdapter;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.profile.ProfileHelper;
import com.alradex.android.service.profile.User;
import com.alradex.android.util.DateTimeUtils;
import com.alradex.android.util.ImageUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentListAdapter extends RecyclerBlockAdapter implements DialogInterface.OnClickListener,
        View.OnClickListener {

    /**
     * The dialog reports the position of the chosen item, so these constants rely on copy, edit
     * and delete sitting at positions 0, 1 and 2 of the menu arrays.
     */
    private static final int MENU_COPY = 0;
    private static final int MENU_EDIT = 1;
    private static final int MENU_DELETE = 2;

    private final CommentMenuClickListener menuListener;

    /**
     * Set when a row is tapped and cleared only when the dialog is cancelled; choosing a menu item
     * leaves it set until the next row tap.
     */
    private Comment selectedComment;

    /**
     * Keyed by photo view. View holders are reused, so each rebind overwrites the earlier entry
     * and the map grows no larger than the number of holders.
     */
    private final Map<View, Comment> viewComments = new HashMap<>();

    public CommentListAdapter(@NonNull Context context, int itemViewResourceId, @Nullable List<BaseModel> itemList,
                              @NonNull CommentMenuClickListener menuClickListener) {
        super(context, itemViewResourceId, itemList);
        menuListener = menuClickListener;
    }

    @Override
    public RecyclerBlockViewHolder createViewHolder(@NonNull View itemView) {
        return new CommentViewHolder(itemView, this);
    }

    @Override
    public void onBindRecyclerBlockViewHolder(RecyclerBlockViewHolder baseViewHolder, int position) {
        CommentViewHolder viewHolder = (CommentViewHolder) baseViewHolder;
        Comment comment = (Comment) getItem(position);
        viewHolder.itemView.setTag(comment);
        bindAuthor(viewHolder, comment);
        bindContent(viewHolder, comment);
    }

    private void bindAuthor(CommentViewHolder viewHolder, Comment comment) {
        // Cancels any image load still pending on a recycled photo view, so a late result for the
        // previous author cannot land on this row.
        ImageUtils.getGlideRequestManager(getContext()).clear(viewHolder.photoView);
        viewComments.put(viewHolder.photoView, comment);

        // The author must be non-null, or this bind throws NullPointerException.
        User author = comment.getAuthor();
        viewHolder.nameView.setText(author.getUserName());
        viewHolder.photoView.setOnClickListener(this);
        ProfileHelper.bindPhotoOnView(getContext(), author.getPhoto(), viewHolder.photoView, true, null);
    }

    @Override
    protected void handleDivider(RecyclerBlockViewHolder baseViewHolder, int position) {
        CommentViewHolder viewHolder = (CommentViewHolder) baseViewHolder;
        // INVISIBLE rather than GONE hides the divider while keeping its space: position 0 shows
        // no divider, and position 1 and later do.
        viewHolder.dividerView.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void bindContent(CommentViewHolder viewHolder, Comment comment) {
        viewHolder.itemView.setOnClickListener(this);
        viewHolder.contentView.setText(comment.getContent());

        // A parsable ISO 8601 time is shown relative to now; otherwise the raw string is passed to
        // getHumanReadableDate instead.
        Date createDateTime = DateTimeUtils.parseISO8601DateTime(comment.getCreatedAt());
        if (createDateTime != null) {
            viewHolder.dateView.setText(DateTimeUtils.getTimeAgo(createDateTime.getTime(), getContext()));
        } else {
            viewHolder.dateView.setText(DateTimeUtils.getHumanReadableDate(comment.getCreatedAt()));
        }
    }

    private boolean isOwnComment(Comment comment) {
        AuthInfo authInfo = getSignedInAuthInfo();
        // A comment is owned when the author's email equals the signed-in account.
        // TextUtils.equals treats two nulls as equal and any other null as unequal, and a
        // signed-out user owns nothing.
        return authInfo != null && TextUtils.equals(comment.getAuthor().getEmail(), authInfo.getAccount());
    }

    @Nullable
    private AuthInfo getSignedInAuthInfo() {
        AuthManager authManager = AuthManager.getInstance();
        return authManager.isSignedIn(getContext()) ? authManager.getAuth() : null;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        // Acts only while a row is selected; an index other than the three menu constants is
        // ignored.
        if (selectedComment != null) {
            switch (index) {
                case MENU_COPY:
                    menuListener.onCopyClick(selectedComment);
                    break;
                case MENU_EDIT:
                    menuListener.onEditClick(selectedComment);
                    break;
                case MENU_DELETE:
                    menuListener.onDeleteClick(selectedComment);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Photo views and row views share this listener, so the view id decides which kind of tap
        // this is.
        if (view.getId() == R.id.photo) {
            Comment comment = viewComments.get(view);
            if (comment != null) {
                // The adapter's context must be a AlradexBaseActivity, or this cast throws.
                AlradexBaseActivity activity = (AlradexBaseActivity) getContext();
                Message message = new Message.Builder(activity, activity.getUid())
                        .type(MessageType.SHOW_PROFILE)
                        .addArgument(comment.getAuthor()).build();
                MessageHelper.sendMessage(message);
            }
        } else {
            // The tag was set in onBindRecyclerBlockViewHolder; a row without one opens no menu.
            Comment comment = (Comment) view.getTag();
            if (comment != null) {
                selectedComment = comment;
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.comment)
                        .setItems(
                                isOwnComment(comment) ? R.array.comment_owner_menu : R.array.comment_menu, this)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                selectedComment = null;
                            }
                        })
                        .show();
            }
        }
    }

    private static final class CommentViewHolder extends RecyclerBlockViewHolder {

        CircleImageBlock photoView;

        TextView nameView;

        TextView dateView;

        TextView contentView;

        View dividerView;

        private CommentViewHolder(View view, RecyclerBlockAdapter adapter) {
            super(view, adapter);
            // Clears the row's click listener here; bindContent sets the adapter as the listener
            // again on every bind.
            view.setOnClickListener(null);
            nameView = view.findViewById(R.id.name);
            photoView = view.findViewById(R.id.photo);
            dateView = view.findViewById(R.id.date);
            contentView = view.findViewById(R.id.comment);
            dividerView = view.findViewById(R.id.divider);
        }
    }

    public interface CommentMenuClickListener {
        void onCopyClick(Comment comment);

        void onEditClick(Comment comment);

        void onDeleteClick(Comment comment);
    }
}
