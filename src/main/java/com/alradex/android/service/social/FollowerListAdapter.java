/*
 * Shows followers in a recycler list, each row with user name, email, photo and a follow toggle
 * button. Binding a row records the follower's following flag by user id, stores the follower
 * against the row view and the button, and picks the button icon from that state. Tapping the
 * button asks SocialHelper to follow or unfollow; on a 200 result the state is updated and every
 * row is rebound. Tapping anywhere else on a row sends a show-profile message for that follower.
 */
package com.alradex.android.service.social;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.ui.CircleImageBlock;
import com.alradex.android.block.ui.RecyclerBlockAdapter;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.profile.ProfileHelper;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.util.ToastUtils;
import com.bumptech.glide.RequestManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FollowerListAdapter extends RecyclerBlockAdapter
    implements View.OnClickListener {
  /**
   * Row views are recycled, so binding overwrites the entry for a reused view; the map holds one
   * follower per row view, not per list item.
   */
  private Map<View, Follower> followerByView = new HashMap<>();
  /**
   * Stays null when AuthManager or its auth is missing.
   */
  private String currentUserEmail;
  private RequestManager glideManager;
  private FollowerMenuClickListener menuClickListener;
  /**
   * Following state by user id; an id with no entry reads as true, that is, already followed.
   */
  private SparseBooleanArray followingStates = new SparseBooleanArray();
  // This adapter can be used without a requester Id.
  private boolean noRequesterId;

  public FollowerListAdapter(
      @NonNull
          Context context,
      int itemViewResourceId,
      @Nullable
          List<BaseModel> itemList,
      int requesterId,
      FollowerMenuClickListener menuClickListener) {
    super(context, itemViewResourceId, itemList);
    this.menuClickListener = menuClickListener;
    // Any negative id, such as -1, means no requester; zero counts as a real requester.
    this.noRequesterId = requesterId < 0;
    glideManager = ImageUtils.getGlideRequestManager(context);
    AuthManager authManager = AuthManager.getInstance();
    if (authManager != null
        && authManager.getAuth() != null) {
      this.currentUserEmail = AuthManager.getInstance().getAuth().getAccount();
    }
  }

  @Override
  public RecyclerBlockViewHolder createViewHolder(@NonNull
      View itemView) {
    RecyclerBlockAdapter.RecyclerBlockViewHolder viewHolder =
        new FollowerViewHolder(itemView, this);
    // Row clicks reach onClick, which finds the follower through followerByView.
    viewHolder.itemView.setOnClickListener(this);
    return viewHolder;
  }

  @Override
  public void onBindRecyclerBlockViewHolder(
      RecyclerBlockAdapter.RecyclerBlockViewHolder baseHolder, int position) {
    FollowerListAdapter.FollowerViewHolder viewHolder =
        (FollowerListAdapter.FollowerViewHolder) baseHolder;
    Follower follower = (Follower) getItem(position);
    // State is recorded before the button is bound, since bindFollowButton reads it.
    bindFollowingState(follower);
    bindViewHolder(follower, viewHolder);
    bindFollowButton(follower, viewHolder);
  }

  private void bindFollowingState(Follower follower) {
    // Without a requester the server flag is not recorded, so entries come only from follow and
    // unfollow results.
    if (!noRequesterId) {
      followingStates.put(follower.getId(), follower.isFollowedByRequester());
    }
  }

  private void bindViewHolder(final Follower follower,
      FollowerListAdapter.FollowerViewHolder viewHolder) {
    // Clears any pending image load on a recycled photo view so a previous follower's picture
    // cannot land on this row.
    ImageUtils.getGlideRequestManager(getContext()).clear(viewHolder.photoView);
    followerByView.put(viewHolder.itemView, follower);
    viewHolder.userNameView.setText(follower.getUserName());
    viewHolder.emailView.setText(follower.getEmail());
    ProfileHelper.bindPhotoOnView(getContext(), follower.getPhoto(),
        viewHolder.photoView, true, null);
  }

  private void bindFollowButton(final Follower follower,
      FollowerListAdapter.FollowerViewHolder viewHolder) {
    // Hides the button on the current user's own row; TextUtils.equals also matches when both
    // emails are null.
    if (TextUtils.equals(follower.getEmail(), currentUserEmail)) {
      viewHolder.followButton.setVisibility(View.GONE);
    } else {
      viewHolder.followButton.setOnClickListener(this);
      viewHolder.followButton.setVisibility(View.VISIBLE);
      viewHolder.followButton.setTag(follower);
      // Same default as onClick: for id 42 with no entry the people icon shows and a tap
      // unfollows.
      if (followingStates.get(follower.getId(), true)) {
        viewHolder.followButton.setImageResource(R.drawable
            .ic_people_black);
      } else {
        viewHolder.followButton.setImageResource(R.drawable
            .ic_person_add_black);
      }
    }
  }

  private void followUser(final Follower follower) {
    SocialHelper.follow(getContext(), follower.getId(),
        new SocialHelper.FollowCallback() {
          @Override
          public void onResult(int statusCode, String message, Follow
              follow) {
            // Only 200 changes anything; error codes and messages are dropped silently.
            if (statusCode == 200) {
              ToastUtils.showToast(getContext(),
                  getContext().getString(R.string
                      .request_follow_success, follower.getUserName()));
              // Stored even without a requester; notifyDataSetChanged then rebinds all rows, and
              // bindFollowingState re-reads the follower flag only when a requester exists.
              followingStates.put(follower.getId(), true);
              if (!noRequesterId) {
                follower.setIsFollowedByRequester(true);
              }
              notifyDataSetChanged();
            }
          }
        });
  }

  private void unfollowUser(final Follower follower) {
    SocialHelper.unfollow(getContext(), follower.getId(),
        new SocialHelper.FollowCallback() {
          @Override
          public void onResult(int statusCode, String message, Follow
              follow) {
            if (statusCode == 200) {
              ToastUtils.showToast(getContext(),
                  getContext().getString(R.string
                      .request_unfollow_success, follower.getUserName()));
              followingStates.put(follower.getId(), false);
              if (!noRequesterId) {
                follower.setIsFollowedByRequester(false);
              }
              notifyDataSetChanged();
            }
          }
        });
  }

  private void sendMessageTo(final Follower follower) {
    // The adapter's context must be a AlradexBaseActivity; any other context throws
    // ClassCastException.
    AlradexBaseActivity activity = ((AlradexBaseActivity) getContext());
    // Asks for the follower's profile to be shown, the follower travelling as the message
    // argument.
    MessageHelper.sendMessage(
        new Message.Builder(activity, activity.getUid())
            .type(MessageType.SHOW_PROFILE)
            .addArgument(follower)
            .build());
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.follow) {
      if (v.getTag() != null) {
        Follower follower = (Follower) v.getTag();
        // Must share bindFollowButton's default so the action matches the icon shown.
        boolean alreadyFollowing = followingStates.get(follower.getId(),
            true);
        if (alreadyFollowing) {
          unfollowUser(follower);
        } else {
          followUser(follower);
        }
      }
    } else {
      // Null for any view never bound as a row, so such clicks are ignored.
      Follower follower = followerByView.get(v);
      if (follower != null) {
        sendMessageTo(follower);
      }
    }
  }

  private static final class FollowerViewHolder extends
      RecyclerBlockViewHolder {
    TextView userNameView;
    TextView emailView;
    CircleImageBlock photoView;
    ImageButton followButton;

    /**
     * Looks up the four child views once per holder so binding only sets values.
     */
    private FollowerViewHolder(View itemView,
        RecyclerBlockAdapter adapter) {
      super(itemView, adapter);
      userNameView = itemView.findViewById(R.id.username);
      emailView = itemView.findViewById(R.id.email);
      photoView = itemView.findViewById(R.id.photo);
      followButton = itemView.findViewById(R.id
          .follow);
    }
  }

  public interface FollowerMenuClickListener {
  }
}
