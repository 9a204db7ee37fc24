/*
 * Holds server-provided rating settings: the score range, whether a review is required, whether
 * authors are shown anonymously, and an empty-list message. Gson maps these fields from JSON keys,
 * and the class can be passed between Android components as a Parcelable. The parcel constructor
 * and writeToParcel must keep the same field order. getWeight turns a score into a value on a 0–5
 * scale for rating bars.
 */
package com.alradex.android.service.rating;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public final class RatingOptions extends BaseModel {
  /**
   * Both createFromParcel variants ignore the class loader and call the parcel constructor, since
   * every field is a primitive or a String.
   */
  public static final Parcelable.Creator<RatingOptions> CREATOR = new Parcelable.ClassLoaderCreator<RatingOptions>() {
    @Override
    public RatingOptions createFromParcel(Parcel in) {
      return readFromParcel(in);
    }

    @Override
    public RatingOptions createFromParcel(Parcel in, ClassLoader loader) {
      return readFromParcelWithLoader(in, loader);
    }

    @Override
    public RatingOptions[] newArray(int size) {
      return newRatingOptionsArray(size);
    }

    private RatingOptions readFromParcelWithLoader(Parcel in, ClassLoader loader) {
      return new RatingOptions(in);
    }

    private RatingOptions readFromParcel(Parcel in) {
      return new RatingOptions(in);
    }

    private RatingOptions[] newRatingOptionsArray(int size) {
      return new RatingOptions[size];
    }
  };

  @SerializedName("min_rate")
  private double minRate;

  @SerializedName("max_rate")
  private double maxRate;

  @SerializedName("review_required")
  private boolean reviewRequired;

  @SerializedName("anonymous_allowed")
  private boolean anonymousAllowed;

  @SerializedName("empty_message")
  private String emptyMessage;

  /**
   * BaseModel display hooks; the options carry no title, text or icon, so each returns null.
   */
  @Override
  public String getTitleResId() {
    return null;
  }

  @Override
  public String getText1() {
    return null;
  }

  @Override
  public String getText2() {
    return null;
  }

  @Override
  public String getText3() {
    return null;
  }

  @Override
  public String getIconUrl() {
    return null;
  }

  @Override
  public String getIconResId() {
    return null;
  }

  /**
   * Reads in exactly the order writeToParcel writes: min, max, review flag, anonymous flag,
   * message. Booleans travel as ints, and only 1 reads as true.
   */
  public RatingOptions(Parcel in) {
    minRate = in.readDouble();
    maxRate = in.readDouble();
    reviewRequired = in.readInt() == 1;
    anonymousAllowed = in.readInt() == 1;
    emptyMessage = in.readString();
  }

  public double getMinRate() {
    return minRate;
  }

  public double getMaxRate() {
    return maxRate;
  }

  /**
   * Maps a score onto five stars: maxRate 10 gives 0.5, so a score of 8 becomes 4.
   */
  public float getWeight() {
    return (float) (5.0 / maxRate);
  }

  public boolean getReviewRequired() { return reviewRequired; }

  public boolean getAnonymousAllowed() { return anonymousAllowed; }

  public String getEmptyMessage() {
    return emptyMessage;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeDouble(minRate);
    dest.writeDouble(maxRate);
    // Booleans are written as 1 or 0 to match the constructor's == 1 check.
    dest.writeInt(reviewRequired ? 1 : 0);
    dest.writeInt(anonymousAllowed ? 1 : 0);
    dest.writeString(emptyMessage);
  }

  @Override
  public String toString() {
    return getClass().getName() + " <mMinRate=" + getMinRate()
        + ", mMaxRate=" + getMaxRate()
        + ", mReviewRequired=" + getReviewRequired()
        + ", mAnonymousAllowed=" + getAnonymousAllowed()
        + ", mEmptyMessage=" + getEmptyMessage()
        + ">";
  }
}
