/*
 * Fetches a list of ratings as JSON and turns it into models for a rating list adapter, along with
 * summary figures from the same response. The constructor builds the request URL from the search
 * mode and keys and also creates the adapter. Each handleResponse call first resets the
 * per-response state. It then parses items one by one into the model class, and finally reads the
 * total count, the average and the caller's own ratings, which the getters expose.
 */
package com.alradex.android.block.data.rating;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexRatingActivity;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.ui.BaseListAdapter;
import com.alradex.android.service.rating.Rating;
import com.alradex.android.service.rating.RatingListAdapter;
import com.alradex.android.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingListDataBlock extends JsonListDataBlock {

  /**
   * handleResponse clears and refills this same list object each time, so a caller holding it sees
   * the contents of the next response.
   */
  private List<Rating> myRatings = new ArrayList<>();
  private double averageRating;
  private int totalCount;

  public RatingListDataBlock(@NonNull Context context,
                             @NonNull String id,
                             int searchBy, String searchKey_username, String searchKey_email,
                             @NonNull RatingListAdapter.RatingMenuClickListener onClickListener,
                             @NonNull RatingListAdapter.OnRequestEditMyRatingListener onRequestEditMyRatingListener) {
    super(
        context,
        id,
        Rating.class,
        null, null, null,
        buildUrl(context, searchBy, searchKey_username, searchKey_email),
        null,
        true,
        createAdapter(context, onClickListener, onRequestEditMyRatingListener));
  }

  /**
   * Example for MODE_USER_RATINGS: a null username with email "a@b" gives
   * base/ratings?email=a%40b, and a non-null username always wins over the email. Other modes
   * place both keys unencoded as path segments, so "x" and "y" give base/datablock/x/y/ratings.
   */
  private static String buildUrl(Context context, int searchBy, @Nullable String searchKey_username, @Nullable String searchKey_email) {
    String url;
    switch (searchBy) {
      case AlradexRatingActivity.MODE_USER_RATINGS: {
        final String key = (searchKey_username != null ? "username" : "email");
        final String value = Uri.encode(searchKey_username != null ? searchKey_username : searchKey_email);
        url = String.format("%s/%s?%s=%s", Utils.getBaseUrl(context), "ratings", key, value);
      } break;
      default: {
        String uri = String.format("datablock/%s/%s/ratings", searchKey_username, searchKey_email);
        url = String.format("%s/%s", Utils.getBaseUrl(context), uri);
      }
    }

    return url;
  }

  private static BaseListAdapter createAdapter(@NonNull Context context,
                                               @NonNull RatingListAdapter.RatingMenuClickListener onClickListener,
                                               @NonNull RatingListAdapter.OnRequestEditMyRatingListener onRequestEditMyRatingListener) {
    return new RatingListAdapter(context, R.layout.rating_list_item_layout, null,
        onClickListener,
        onRequestEditMyRatingListener);
  }

  public int getTotalCount() {
    return totalCount;
  }

  public List<Rating> getMyRatings() {
    return myRatings;
  }

  public double getAverageRating() {
    return averageRating;
  }

  @Override
  @NonNull
  public List<BaseModel> handleResponse(@Nullable JSONObject response) {
    // Reset first, so a null or unparsable response keeps no count or own ratings from an earlier
    // one.
    myRatings.clear();
    totalCount = 0;

    final List<BaseModel> list = new ArrayList<>();
    if (response == null || mModelClass == null) {
      return list;
    }

    try {
      final Gson gson = new Gson();
      final JSONObject data = response.getJSONObject("data");

      final JSONArray items = data.getJSONArray("items");
      // Each item is parsed on its own: with three items and the second malformed, the list holds
      // the other two and the error is only logged.
      for (int index = 0; index < items.length(); index++) {
        try {
          final JSONObject item = items.getJSONObject(index);
          BaseModel itemModel = gson.fromJson(item.toString(), mModelClass);
          // Links each parsed model back to this block.
          itemModel.setDataBlock(this);
          list.add(itemModel);
        }catch (JSONException|JsonSyntaxException exception) {
          AlradexLog.d("failed to parse (%s).", exception.getLocalizedMessage());
        }
      }

      // This is the server's total, not the list size. It is read after the items loop, so a
      // missing totalItems still returns the parsed items but leaves totalCount at 0.
      totalCount = data.getInt("totalItems");
      averageRating = data.getDouble("averageRating");
      final JSONArray myRatingArray = data.getJSONArray("myRatings");
      for (int index = 0; index < myRatingArray.length(); index++) {
        try {
          final JSONObject myRatingObject = myRatingArray.getJSONObject(index);
          final Rating item = gson.fromJson(myRatingObject.toString(), Rating.class);
          myRatings.add(item);

        }catch (JSONException|JsonSyntaxException exception) {
          AlradexLog.d("failed to parse (%s).", exception.getLocalizedMessage());
        }
      }
    } catch (JSONException e) {
    }
    // A JSONException outside the per-item loops, such as a missing data or items key, ends
    // parsing and returns whatever was parsed before it.
    return list;
  }
}
