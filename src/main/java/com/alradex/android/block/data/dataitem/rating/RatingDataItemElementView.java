/*
 * Renders one rating row: the author's photo, the rating title, the numeric score and a star bar.
 * setRating stores the rating and its options, then fills each sub-view in turn. The options
 * decide whether the author is shown and how the score is scaled onto the bar. A tap on the photo
 * is forwarded to an OnAuthorClickListener, but only when the options do not allow anonymous
 * ratings.
 */
package com.alradex.android.block.data.dataitem.rating;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.block.ui.CircleImageBlock;
import com.alradex.android.service.profile.ProfileHelper;
import com.alradex.android.service.profile.User;
import com.alradex.android.service.rating.Rating;
import com.alradex.android.service.rating.RatingOptions;

import java.util.Locale;

public class RatingDataItemElementView extends FrameLayout implements View.OnClickListener {
    private OnAuthorClickListener authorClickListener;
    private View itemView;
    private Rating rating;
    private TextView titleView;
    private TextView ratingView;
    private RatingBar ratingBar;
    private CircleImageBlock photoView;
    private RatingOptions options;

    public RatingDataItemElementView(Context context) {
        this(context, null);
    }

    public RatingDataItemElementView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingDataItemElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor's preview mode, inflation and view lookups are skipped, so the
        // child view fields stay null there.
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    protected void initialize(Context context) {
        LayoutInflater.from(context).inflate(R.layout.rating_list_item_simple_layout, this, true);
        itemView = findViewById(R.id.rating_item);
        titleView = findViewById(R.id.title);
        ratingView = findViewById(R.id.rating);
        ratingBar = findViewById(R.id.rating_bar);
        photoView = findViewById(R.id.photo);
        photoView.setOnClickListener(this);
    }

    public void setOnAuthorClickListener(OnAuthorClickListener listener) {
        authorClickListener = listener;
    }

    public void setRating(@NonNull Rating rating, @NonNull RatingOptions options) {
        this.rating = rating;
        this.options = options;
        bindAuthorPhoto();
        bindTitle();
        bindRatingValues();
    }

    private void bindAuthorPhoto() {
        User owner = rating.getAuthor();
        String url = "";
        // When anonymous ratings are allowed the URL stays empty, so the author's photo address is
        // never handed to the photo binder; a null photo is also turned into an empty string.
        if (!options.getAnonymousAllowed()) {
            url = owner.getPhoto() == null ? "" : owner.getPhoto();
        }
        ProfileHelper.bindPhotoOnView(this.getContext(), url, photoView, true, null);
    }

    private void bindTitle() {
        titleView.setText(rating.getTitle());
    }

    private void bindRatingValues() {
        // Shows the raw score with one decimal in the device locale, e.g. 4 becomes "4.0".
        ratingView.setText(
                String.format(Locale.getDefault(), "%.1f", rating.getRating())
        );
        // The bar value is the score times the options' weight, e.g. a score of 8 with weight 0.5
        // fills 4 stars.
        ratingBar.setRating(rating.getRating() * options.getWeight());
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Author taps are ignored when no listener is set or anonymous ratings are allowed,
        // matching the empty photo bound in bindAuthorPhoto.
        if (viewId == R.id.photo
                && authorClickListener != null
                && !options.getAnonymousAllowed()) {
            if (rating != null) {
                authorClickListener.onAuthorClick(rating);
            }
        }
    }

    /**
     * Receives the rating whose author photo was tapped.
     */
    public interface OnAuthorClickListener {
        void onAuthorClick(Rating rating);
    }
}
