/*
 * Extends a User with the since string and a flag saying whether the requesting user follows this
 * person, read from the JSON keys since and following. Parceling writes the User fields first
 * through super, then these two, and reading follows that same order.
 */
package com.alradex.android.service.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.service.profile.User;
import com.google.gson.annotations.SerializedName;

public class Follower extends User {
  @SerializedName("since")
  private String mSince;

  // Whether this follower is followed by the requester (i.e. the current
  // user).
  @SerializedName("following")
  private boolean mFollowing;

  /**
   * Order must mirror writeToParcel; any stored int other than 1 reads back as false.
   */
  public Follower(Parcel in) {
    super(in);
    mSince = in.readString();
    mFollowing = in.readInt() == 1;
  }

  public String getSince() {
    return mSince;
  }

  public boolean isFollowedByRequester() {
    return mFollowing;
  }

  /**
   * The follower list adapter calls this after a successful follow or unfollow, when it has a
   * requester id, so the flag matches the new state on the next bind.
   */
  public void setIsFollowedByRequester(boolean isFollowedByRequester) {
    mFollowing = isFollowedByRequester;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(mSince);
    dest.writeInt(mFollowing ? 1 : 0);
  }

  @Override
  public String toString() {
    return getClass().getName()
        + " <"
        + "mId="
        + getId()
        + ", "
        + "mUserName="
        + getUserName()
        + ", "
        + "mEmail="
        + getEmail()
        + ", "
        + "mPhoto="
        + getPhoto()
        + ", "
        + "mSince="
        + getSince()
        + ", "
        + "mFollowing="
        + isFollowedByRequester()
        + ">";
  }

  public static final Parcelable.Creator<Follower> CREATOR =
      new Parcelable.ClassLoaderCreator<Follower>() {
        @Override
        public Follower createFromParcel(Parcel source, ClassLoader loader) {
          return new Follower(source);
        }

        @Override
        public Follower createFromParcel(Parcel source) {
          return new Follower(source);
        }

        @Override
        public Follower[] newArray(int size) {
          return new Follower[size];
        }
      };
}
