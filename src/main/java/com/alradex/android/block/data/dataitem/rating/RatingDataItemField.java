/*
 * Shows a rating summary for one data item: an average with a star bar and maximum, the first page
 * of ratings, and a button to the full list. setValue parses a JSON string into a data block id, a
 * data id and RatingOptions. Unless told to delay, it then asks RatingHelper for page 1, and
 * onResult fills either the list or the empty state. Both buttons and author photo taps become
 * messages sent through MessageHelper from the hosting AlradexBaseActivity. Each result,
 * successful or not, is announced with a local broadcast carrying this view's id.
 */
package com.alradex.android.block.data.dataitem.rating;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexRatingActivity;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemFieldHelper;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.data.dataitem.Extension;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.rating.Rating;
import com.alradex.android.service.rating.RatingData;
import com.alradex.android.service.rating.RatingHelper;
import com.alradex.android.service.rating.RatingOptions;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingDataItemField extends FrameLayout
        implements View.OnClickListener
        , DataItemField<DataItemFieldInfo>
        , DataItemFieldDeploymentTarget
        , Extension
        , RatingDataItemElementView.OnAuthorClickListener
        , RatingHelper.RatingCallback {

    /**
     * Only page 1 is ever requested, with this page size.
     */
    private static final int PAGE_SIZE = 5;
    private TextView titleView;
    private LinearLayout ratingsContainer;
    private View noRatingsGroup;
    private RatingBar averageRatingBar;
    private View averageRatingItem;
    private TextView averageRatingView;
    private TextView denominatorView;
    private Button moreRatingsButton;
    private Button noRatingsButton;
    private DataItemFieldInfo fieldInfo;
    private String dataBlockId;
    private String dataId;
    /**
     * Parsed from the value's "options" object and null until a value parses; updateAverage and
     * every row use it to scale ratings.
     */
    private RatingOptions options;

    @Override
    public String getDataBlockId() {
        return dataBlockId;
    }

    @Override
    public String getDataId() {
        return dataId;
    }

    public RatingOptions getOptions() {
        return options;
    }

    public RatingDataItemField(Context context) {
        this(context, null);
    }

    public RatingDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingDataItemField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        ViewCompat.setNestedScrollingEnabled(this, false);
        titleView = findViewById(R.id.title);
        ratingsContainer = findViewById(R.id.rating);
        averageRatingBar = findViewById(R.id.average_rating_bar);
        averageRatingItem = findViewById(R.id.average_rating_item);
        averageRatingView = findViewById(R.id.average_rating);
        denominatorView = findViewById(R.id.average_rating_denominator);
        noRatingsGroup = findViewById(R.id.no_ratings_group);
        moreRatingsButton = findViewById(R.id.more_ratings);
        moreRatingsButton.setOnClickListener(this);
        noRatingsButton = findViewById(R.id.no_ratings);
        noRatingsButton.setOnClickListener(this);
        // Every instance takes this same fixed id, which deploy returns and onResult's broadcast
        // carries.
        setId(R.id.data_item_rating);
    }

    @Override
    public int getLayout() {
        return R.layout.data_item_rating_layout;
    }

    @Override
    public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorViewIdWhenEditing) {
        // Padding depends on the deployment mode and is set before the view is added to its
        // parent.
        DataItemFieldHelper.setPaddingForOrdinaryField(getContext(), this, mode, anchorViewIdWhenEditing);
        viewToDeployOn.addView(this);
        return getId();
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo field, @Nullable Object value) {
        fieldInfo = field;
        setTitleEnabled(fieldInfo.displayAlias());
        // Falls back to the field's name when the alias is empty or null.
        titleView.setText(TextUtils.isEmpty(fieldInfo.getAlias()) ? fieldInfo.getName() : fieldInfo.getAlias());
        // Passes delayLoading as true, so attaching field info parses the value but fetches
        // nothing; a later setValue(Object) or refresh triggers the request.
        setValue(value, true);
    }

    @Override
    @Nullable
    public DataItemFieldInfo getDataItemFieldInfo() {
        return fieldInfo;
    }

    @Override
    @NonNull
    public View getView() {
        return this;
    }

    @Override
    public void setTitleEnabled(boolean isEnabled) {
        titleView.setVisibility(isEnabled ? VISIBLE : GONE);
    }

    @Override
    @Nullable
    public Object getValue() {
        // Always null: the field only displays ratings and contributes no value to whoever
        // collects field values.
        return null;
    }

    @Override
    public void setValue(Object value) {
        setValue(value, false);
    }

    public void setValue(Object value, boolean delayLoading) {
        // Only String values are parsed; anything else leaves ids and options as they were.
        if (value != null && value instanceof String) {
            try {
                JSONObject json = new JSONObject(String.valueOf(value));
                // getString and getJSONObject throw when a key is missing, so the catch logs and
                // stops. Keys read before the missing one are already stored, e.g. a value lacking
                // "data_id" updates dataBlockId but keeps the old dataId and options.
                dataBlockId = json.getString("datablock_id");
                dataId = json.getString("data_id");
                JSONObject optionsJSON = json.getJSONObject("options");
                Gson gson = new Gson();
                options = gson.fromJson(optionsJSON.toString(), RatingOptions.class);
                // Custom empty-state text from the options wins; empty or null falls back to the
                // string resource.
                if (TextUtils.isEmpty(options.getEmptyMessage())) {
                    noRatingsButton.setText(R.string.empty_rating);
                } else {
                    noRatingsButton.setText(options.getEmptyMessage());
                }
                if (!delayLoading) {
                    loadRatings();
                }
            } catch (JSONException e) {
                AlradexLog.e(e, "Failed to get value for rating.");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both moreRatingsButton and noRatingsButton use this listener, so either one opens the
        // full rating list.
        openRatingDetail();
    }

    @Override
    public void onResult(int code, String message, RatingData data) {
        // Only code 200 counts as success; any other code shows the message as a toast and leaves
        // the current rows in place.
        if (code == 200) {
            showRatings(data);
        } else {
            ToastUtils.showToast(getContext(), message);
        }
        // Sent after either branch, so receivers learn that loading ended even on failure; "__id"
        // tells them which view finished.
        Intent intent = new Intent();
        intent.setAction("com.alradex.android.intent.action.message.RATING_LOADED");
        intent.putExtra("__id", this.getId());
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
    }

    private void loadRatings() {
        // Uses the ids from the last parsed value, with this view as the callback that receives
        // onResult.
        RatingHelper.get(getContext(), dataBlockId, dataId, PAGE_SIZE, 1, this);
    }

    private void openRatingDetail() {
        AlradexBaseActivity activity = getActivity();
        if (activity != null) {
            // Nothing is sent unless the context itself is a AlradexBaseActivity.
            MessageHelper.sendMessage(
                    new Message.Builder(activity, activity.getUid())
                            .type(MessageType.SHOW_RATINGS)
                            .addArgument(AlradexRatingActivity.MODE_DATA_ITEM)
                            .addArgument(dataBlockId)
                            .addArgument(dataId)
                            .addArgument(options)
                            .addArgument(fieldInfo.getAlias())
                            .build()
            );
        }
    }

    private void showRatings(RatingData data) {
        List<Rating> ratingItems = new ArrayList<>();
        int total = 0;
        // A null result is treated as no ratings with a total of 0, which leads to the empty
        // state.
        if (data != null) {
            ratingItems = Arrays.asList(data.getRatings());
            total = data.getTotalCount();
        }
        updateAverage(data);
        populateRatings(ratingItems, total);
    }

    private void updateAverage(RatingData data) {
        float average = 0;
        if (data != null) {
            average = data.getAverageRating();
        }
        // With average 3.5 and weight 1 the bar shows 3.5 stars, the text reads "3.5", and the
        // denominator shows the options' maximum, e.g. "5.0".
        averageRatingBar.setRating(average * options.getWeight());
        averageRatingView.setText(
                String.format(Locale.getDefault(), "%.1f", average)
        );
        denominatorView.setText(
                String.format(Locale.getDefault(), "%.1f", options.getMaxRate())
        );
    }

    private void populateRatings(List<Rating> ratingItems, int total) {
        // An empty list hides the rows, the average and the more button and shows the no-ratings
        // group; a non-empty list reverses this and puts the total into the button text.
        if (ratingItems.isEmpty()) {
            moreRatingsButton.setVisibility(GONE);
            ratingsContainer.setVisibility(GONE);
            noRatingsGroup.setVisibility(VISIBLE);
            averageRatingItem.setVisibility(GONE);
        } else {
            moreRatingsButton.setText(getContext().getString(
                    R.string.rating_detail_format,
                    total
            ));
            moreRatingsButton.setVisibility(VISIBLE);
            ratingsContainer.setVisibility(VISIBLE);
            noRatingsGroup.setVisibility(GONE);
            averageRatingItem.setVisibility(VISIBLE);
        }

        // Old rows are removed before rebuilding, so repeated results replace rather than stack.
        ratingsContainer.removeAllViews();
        for (int i = 0; i < ratingItems.size(); i++) {
            RatingDataItemElementView elem = new RatingDataItemElementView(getContext());
            elem.setRating(ratingItems.get(i), options);
            elem.setOnAuthorClickListener(this);
            ratingsContainer.addView(elem);
            // Every row except the last gets a bottom gap, e.g. with three ratings rows 0 and 1
            // get the margin. The cast holds because the LinearLayout container gives added
            // children LinearLayout.LayoutParams, which extend MarginLayoutParams.
            if (i < ratingItems.size() - 1) {
                ViewGroup.MarginLayoutParams params = (MarginLayoutParams) elem.getLayoutParams();
                params.bottomMargin = Utils.getPixels(getContext(), R.dimen.ratingItemSimplePaddingBottom);
            }
        }
    }

    @Nullable
    private AlradexBaseActivity getActivity() {
        // Returns null for any context that is not itself an AlradexBaseActivity, in which case
        // callers send nothing.
        return getContext() instanceof AlradexBaseActivity ? (AlradexBaseActivity) getContext() : null;
    }

    @Override
    public void onAuthorClick(Rating rating) {
        AlradexBaseActivity activity = getActivity();
        if (activity != null) {
            MessageHelper.sendMessage(
                    new Message.Builder(activity, activity.getUid())
                            .type(MessageType.SHOW_PROFILE)
                            .addArgument(rating.getAuthor())
                            .build()
            );
        }
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // The container's pending animation is cancelled only once this view has been laid out.
        if (ViewCompat.isLaidOut(this)) {
            ratingsContainer.animate().cancel();
        }
    }

    /**
     * Fetches page 1 again, using the ids and options from an earlier successful setValue.
     */
    public void refresh() {
        loadRatings();
    }

    @Override
    public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener listener) {
    }
}
