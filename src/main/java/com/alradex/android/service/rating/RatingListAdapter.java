/*
 * Drives a scrolling list of ratings: a header with the aggregate score and either the signed-in
 * user's own rating or a post/sign-in button, then one row per Rating from the item list. Callers
 * supply display rules through setOptions and header data through setHeaderInfo; options must be
 * set before any row binds, because every bind multiplies by its weight. The adapter is the click
 * listener for rows, photos and the button, and dispatches on view id. A row click opens a
 * copy/edit/delete menu whose pick, remembered in selectedRating, goes to the menu listener; a
 * photo click looks up viewRatings and posts a SHOW_PROFILE message.
 */
package com.alradex.android.service.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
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

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RatingListAdapter extends RecyclerBlockAdapter implements DialogInterface.OnClickListener, View.OnClickListener {
  private static final int TYPE_HEADER = 0;
  private static final int TYPE_ITEM = 1;
  private static final int TYPE_EXTRA = 2;

  /**
   * Maps each photo view to the rating last bound to it; holders are recycled, so every bind
   * overwrites that view's entry and onClick resolves a tapped photo to the rating it currently
   * shows.
   */
  private final Map<View, Rating> viewRatings = new HashMap<>();

  /**
   * Supplies the max rate and the star weight used by every bind.
   */
  private RatingOptions options;
  /**
   * Aggregate values shown in the header, written only through setHeaderInfo.
   */
  private int ratingCount;
  private double averageRating;

  /**
   * The signed-in user's own rating, or null, which switches the header between showing that card
   * and showing the post button.
   */
  private Rating myRating;

  public interface RatingMenuClickListener {
    void onCopyClick(Rating rating);

    void onEditClick(Rating rating);

    void onDeleteClick(Rating rating);
  }

  public interface OnRequestEditMyRatingListener {
    void onRequest(Rating rating);
  }

  /**
   * Rating whose menu dialog is open: set just before the dialog shows, cleared on cancel, read
   * when a menu entry is picked.
   */
  private Rating selectedRating;
  private final RatingMenuClickListener menuClickListener;
  private final OnRequestEditMyRatingListener editMyRatingListener;

  public RatingListAdapter(@NonNull Context context,
                           int itemViewResourceId,
                           @Nullable List<BaseModel> itemList,
                           @NonNull RatingMenuClickListener menuClickListener,
                           @NonNull OnRequestEditMyRatingListener editMyRatingListener) {
    super(context, itemViewResourceId, itemList);

    this.menuClickListener = menuClickListener;
    this.editMyRatingListener = editMyRatingListener;
  }

  @Override
  public RecyclerBlockViewHolder createHeaderViewHolder(@NonNull View itemView) {
    return new HeaderViewHolder(itemView, this);
  }

  @Override
  public RecyclerBlockViewHolder createViewHolder(@NonNull View itemView) {
    return new ItemViewHolder(itemView, this);
  }

  /**
   * With ratingCount 0 the header shows a fixed "0.0" and the empty-rating text instead of the
   * average. Otherwise the bar gets average × weight: an average of 7.5 with max rate 10 gives
   * weight 0.5, so 3.75 on the bar, while the text reads "7.5" over "10.0" in the default locale's
   * number format.
   */
  @Override
  public void onBindRecyclerBlockHeaderViewHolder(RecyclerBlockViewHolder baseHolder, int position) {
    final HeaderViewHolder holder = (HeaderViewHolder) baseHolder;

    if (ratingCount > 0) {
      holder.averageRatingBar.setRating((float) averageRating * options.getWeight());
      holder.averageRatingText.setText(String.format(Locale.getDefault(), "%.1f", averageRating));
      holder.averageRatingDenominator.setText(
          String.format(Locale.getDefault(), "%.1f", options.getMaxRate()));
      final String count = getContext()
          .getString(R.string.ratings_count_plurals_format,
              NumberFormat.getNumberInstance(Locale.getDefault()).format(ratingCount));
      holder.averageRatingCount.setText(count);
    } else {
      holder.averageRatingBar.setRating(0.0f);
      holder.averageRatingText.setText("0.0");
      holder.averageRatingDenominator.setText(
          String.format(Locale.getDefault(), "%.1f", options.getMaxRate()));
      holder.averageRatingCount.setText(R.string.empty_rating);
    }

    // The own-rating card and the post button are mutually exclusive; the card's click listener is
    // removed whenever it is hidden.
    if (myRating != null) {
      bindMyRating(holder, myRating);
      holder.myRatingItem.setOnClickListener(this);
      holder.myRatingItem.setVisibility(View.VISIBLE);
      holder.postRatingButton.setVisibility(View.GONE);
    } else {
      holder.myRatingItem.setOnClickListener(null);
      holder.myRatingItem.setVisibility(View.GONE);
      holder.postRatingButton.setVisibility(View.VISIBLE);
    }
    // Runs on every header bind so the button label follows the current sign-in state.
    updateSignInButton(holder);
  }

  /**
   * The label switches between post and sign in, but a click takes the same post_rating branch of
   * onClick in both cases.
   */
  private void updateSignInButton(HeaderViewHolder holder) {
    final boolean signedIn = AuthManager.getInstance().isSignedIn(getContext());
    holder.postRatingButton.setText(signedIn ? R.string.post_rating : R.string.sign_in);
    holder.postRatingButton.setOnClickListener(this);
  }

  private void bindMyRating(HeaderViewHolder holder, Rating rating) {
    holder.ratingValue.setText(String.format(Locale.getDefault(), "%.1f", rating.getRating()));
    holder.ratingBar.setRating(rating.getRating() * options.getWeight());
    holder.itemView.setOnClickListener(this);
    holder.ratingTitle.setText(rating.getTitle());
    holder.ratingDescription.setText(rating.getDescription());

    // When createdAt cannot be parsed (null result), the raw string is shown in readable form
    // instead of a relative "time ago".
    final Date timestamp = DateTimeUtils.parseISO8601DateTime(rating.getCreatedAt());
    if (timestamp != null) {
      holder.ratingDate.setText(DateTimeUtils.getTimeAgo(timestamp.getTime(), getContext()));
    } else {
      holder.ratingDate.setText(DateTimeUtils.getHumanReadableDate(rating.getCreatedAt()));
    }

    bindHeaderAuthor(holder, rating);
  }

  private void bindHeaderAuthor(HeaderViewHolder holder, Rating rating) {
    // Clearing the Glide request first cancels any pending load on this recycled photo view, so an
    // earlier image cannot land on it.
    ImageUtils.getGlideRequestManager(getContext()).clear(holder.authorPhoto);
    viewRatings.put(holder.authorPhoto, rating);
    final User author = rating.getAuthor();
    if (author != null) {
      holder.authorName.setText(author.getUserName());
      holder.authorPhoto.setOnClickListener(this);
      ProfileHelper.bindPhotoOnView(getContext(), author.getPhoto(), holder.authorPhoto, true, null);
    } else {
      // With no author, the name reads as the user's own ratings and the photo is bound with an
      // empty URL.
      holder.authorName.setText(R.string.my_ratings);
      ProfileHelper.bindPhotoOnView(getContext(), "", holder.authorPhoto, true, null);
    }
  }

  /**
   * Tags the row view with its Rating so onClick can read it back from the clicked view; binding
   * then runs author, score, text and date.
   */
  @Override
  public void onBindRecyclerBlockViewHolder(RecyclerBlockViewHolder baseHolder, int position) {
    final ItemViewHolder holder = (ItemViewHolder) baseHolder;
    final Rating item = (Rating) getItem(position);

    holder.itemView.setTag(item);

    bindItemAuthor(holder, item);

    bindItemRating(holder, item);

    bindItemDetails(holder, item);
  }

  /**
   * When options allow anonymity, every row shows "anonymous", an empty photo and no profile
   * click, whoever the author is; otherwise the author's name and photo are used and the photo
   * becomes clickable.
   */
  private void bindItemAuthor(ItemViewHolder holder, Rating item) {
    ImageUtils.getGlideRequestManager(getContext()).clear(holder.authorPhoto);

    viewRatings.put(holder.authorPhoto, item);
    final User author = item.getAuthor();
    if (isAnonymousAllowed()) {
      holder.authorName.setText(R.string.anonymous);
      holder.authorPhoto.setOnClickListener(null);
      ProfileHelper.bindPhotoOnView(getContext(), "", holder.authorPhoto, true, null);
    } else {
      holder.authorName.setText(author.getUserName());
      holder.authorPhoto.setOnClickListener(this);
      ProfileHelper.bindPhotoOnView(getContext(), author.getPhoto(), holder.authorPhoto, true, null);
    }
  }

  private void bindItemRating(ItemViewHolder holder, Rating item) {
    // The bar shows rating × weight; the text shows the raw rating to one decimal.
    holder.ratingBar.setRating(item.getRating() * options.getWeight());
    holder.ratingValue.setText(String.format(Locale.getDefault(), "%.1f", item.getRating()));
  }

  private void bindItemDetails(ItemViewHolder holder, Rating item) {
    holder.itemView.setOnClickListener(this);
    holder.ratingTitle.setText(item.getTitle());
    holder.ratingDescription.setText(item.getDescription());

    final Date timestamp = DateTimeUtils.parseISO8601DateTime(item.getCreatedAt());
    if (timestamp != null) {
      holder.ratingDate.setText(DateTimeUtils.getTimeAgo(timestamp.getTime(), getContext()));
    } else {
      holder.ratingDate.setText(DateTimeUtils.getHumanReadableDate(item.getCreatedAt()));
    }
  }

  private boolean isAnonymousAllowed() {
    // False while options have not been set.
    return options != null && options.getAnonymousAllowed();
  }

  /**
   * A rating is the user's own when the author's email equals the signed-in account; with no
   * sign-in or no author, it is not.
   */
  private boolean isOwnRating(Rating rating) {
    final AuthInfo auth = getCurrentAuth();
    final User author = rating.getAuthor();
    return auth != null && author != null && TextUtils.equals(author.getEmail(), auth.getAccount());
  }

  @Nullable
  private AuthInfo getCurrentAuth() {
    final AuthManager authManager = AuthManager.getInstance();
    return authManager.isSignedIn(getContext()) ? authManager.getAuth() : null;
  }

  public void setOptions(RatingOptions options) {
    this.options = options;
  }

  /**
   * Count and average are stored without any refresh. Position 0 is rebound only when the myRating
   * reference differs (identity, not equals), so a change to the count alone is not redrawn by
   * this call.
   */
  public void setHeaderInfo(int ratingCount, double averageRating, Rating myRating) {
    this.ratingCount = ratingCount;

    this.averageRating = averageRating;

    if (this.myRating != myRating) {
      this.myRating = myRating;
      notifyItemChanged(0);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (selectedRating != null) {
      switch (which) {
        case 0:
          menuClickListener.onCopyClick(selectedRating);
          break;
        case 1:
          menuClickListener.onEditClick(selectedRating);
          break;
        case 2:
          menuClickListener.onDeleteClick(selectedRating);
          break;
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.photo) {
      final Rating rating = viewRatings.get(v);
      if (rating != null) {
        // The context must be an AlradexBaseActivity; its uid addresses the profile message.
        final AlradexBaseActivity activity = (AlradexBaseActivity) getContext();

        MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
            .type(MessageType.SHOW_PROFILE)
            .addArgument(rating.getAuthor())
            .build());
      }
    }

    else if (v.getId() == R.id.rating_item) {
      final Rating rating = (Rating) v.getTag();
      if (rating != null) {
        // Stored before the dialog shows, because the dialog callback receives only a position and
        // needs this to know its target.
        selectedRating = rating;

        new AlertDialog.Builder(getContext())
            .setTitle(R.string.rating)
            .setItems(isOwnRating(rating) ? R.array.rating_owner_menu : R.array.rating_menu, this)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                selectedRating = null;
              }
            })
            .show();
      }
    }

    else if (v.getId() == R.id.my_rating_item) {
      if (myRating != null) {
        // The header card is always the user's own rating, so the owner menu is used without an
        // ownership check.
        selectedRating = myRating;

        new AlertDialog.Builder(getContext())
            .setTitle(R.string.rating)
            .setItems(R.array.rating_owner_menu, this)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                selectedRating = null;
              }
            })
            .show();
      }
    }

    else if (v.getId() == R.id.post_rating) {
      if (editMyRatingListener != null) {
        // Requests an edit with null in place of an existing rating.
        editMyRatingListener.onRequest(null);
      }
    }
  }

  /**
   * Row holder; child views are looked up once by id so that binds do not repeat findViewById.
   */
  private static final class ItemViewHolder extends RecyclerBlockViewHolder {
    private CircleImageBlock authorPhoto;
    private TextView authorName;
    private TextView ratingDate;
    private TextView ratingTitle;
    private TextView ratingDescription;
    private RatingBar ratingBar;
    private TextView ratingValue;
    private View divider;

    private ItemViewHolder(View itemView, RecyclerBlockAdapter adapter) {
      super(itemView, adapter);

      // prevent default click action on View to set.
      itemView.setOnClickListener(null);

      authorName = itemView.findViewById(R.id.name);
      authorPhoto = itemView.findViewById(R.id.photo);
      ratingDate = itemView.findViewById(R.id.date);
      ratingTitle = itemView.findViewById(R.id.title);
      ratingDescription = itemView.findViewById(R.id.description);
      ratingValue = itemView.findViewById(R.id.rating);
      ratingBar = itemView.findViewById(R.id.rating_bar);
      divider = itemView.findViewById(R.id.divider);
    }
  }

  /**
   * Header holder with both the aggregate views and the own-rating card, whose children use the
   * same ids as a list row, so the same kinds of binding apply to both.
   */
  private static final class HeaderViewHolder extends RecyclerBlockViewHolder {
    View averageRatingItem;
    TextView averageRatingText;
    TextView averageRatingDenominator;
    RatingBar averageRatingBar;
    TextView averageRatingCount;
    Button postRatingButton;

    View myRatingItem;

    TextView authorName;
    CircleImageBlock authorPhoto;
    TextView ratingDate;
    TextView ratingTitle;
    TextView ratingDescription;
    TextView ratingValue;
    RatingBar ratingBar;

    private HeaderViewHolder(View itemView, RecyclerBlockAdapter adapter) {
      super(itemView, adapter);

      // As in rows, removes the default click action from the header root.
      itemView.setOnClickListener(null);

      averageRatingItem = itemView.findViewById(R.id.average_rating_item);
      averageRatingText = itemView.findViewById(R.id.average_rating);
      averageRatingDenominator = itemView.findViewById(R.id.average_rating_denominator);
      averageRatingBar = itemView.findViewById(R.id.average_rating_bar);
      averageRatingCount = itemView.findViewById(R.id.average_rating_count);
      postRatingButton = itemView.findViewById(R.id.post_rating);

      myRatingItem = itemView.findViewById(R.id.my_rating_item);

      authorName = itemView.findViewById(R.id.name);
      authorPhoto = itemView.findViewById(R.id.photo);
      ratingDate = itemView.findViewById(R.id.date);
      ratingTitle = itemView.findViewById(R.id.title);
      ratingDescription = itemView.findViewById(R.id.description);
      ratingValue = itemView.findViewById(R.id.rating);
      ratingBar = itemView.findViewById(R.id.rating_bar);
    }
  }
}
