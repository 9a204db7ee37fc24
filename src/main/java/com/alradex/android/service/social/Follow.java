/*
 * Models one follow relation between two users, the follower and the followed, plus a since
 * string, filled by Gson from the JSON keys follower, followed and since and moved between
 * components as a Parcelable. The Parcel constructor and writeToParcel must keep the same field
 * order. Its BaseModel display getters supply nothing.
 */
package com.alradex.android.service.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.alradex.android.service.profile.User;
import com.google.gson.annotations.SerializedName;

public class Follow extends BaseModel {
  @SerializedName("follower")
  private User mFollower;

  @SerializedName("followed")
  private User mFollowed;

  @SerializedName("since")
  private String mSince;

  /**
   * Reads follower, followed, then since, the order writeToParcel writes them; changing one side
   * alone misreads the parcel.
   */
  public Follow(Parcel in) {
    super();
    mFollower = (User) in.readValue(User.class.getClassLoader());
    mFollowed = (User) in.readValue(User.class.getClassLoader());
    mSince = in.readString();
  }

  public User getFollower() {
    return mFollower;
  }

  public User getFollowed() {
    return mFollowed;
  }

  public String getSince() {
    return mSince;
  }

  /**
   * Each BaseModel display getter here returns null, so this model gives no text, title or icon to
   * block views.
   */
  @Override
  public String getText1() {
    return null;
  }

  @Override
  public String getTitleResId() {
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

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Written with writeValue to match readValue in the Parcel constructor.
    dest.writeValue(mFollower);
    dest.writeValue(mFollowed);
    dest.writeString(mSince);
  }

  @Override
  public String toString() {
    return getClass().getName()
        + " <"
        + "mFollower="
        + mFollower
        + ", "
        + "mFollowed="
        + mFollowed
        + ", "
        + "mSince="
        + mSince
        + ">";
  }

  /**
   * Both createFromParcel overloads ignore the given loader; the constructor loads Users with
   * User's own class loader.
   */
  public static final Parcelable.Creator<Follow> CREATOR =
      new Parcelable.ClassLoaderCreator<Follow>() {
        public Follow createFromParcel(Parcel in, ClassLoader loader) {
          return new Follow(in);
        }

        public Follow createFromParcel(Parcel in) {
          return new Follow(in);
        }

        public Follow[] newArray(int size) {
          return new Follow[size];
        }
      };
}
