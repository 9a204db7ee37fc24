/*
 * Holds one page of a follower listing: the total item count, the start index, the page size and
 * the followers on this page, filled by Gson from totalItems, startIndex, itemsPerPage and items.
 * It parcels the three ints and then the array, and reads them back in that order.
 */
package com.alradex.android.service.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public final class FollowerData implements Parcelable {
  @SerializedName("totalItems")
  private int mTotalCount;

  @SerializedName("startIndex")
  private int mStartIndex;

  @SerializedName("itemsPerPage")
  private int mItemsPerPage;

  @SerializedName("items")
  private Follower[] mFollowers;

  public FollowerData(Parcel in) {
    mTotalCount = in.readInt();
    mStartIndex = in.readInt();
    mItemsPerPage = in.readInt();
    // Each element is rebuilt through Follower.CREATOR; an array written as null comes back as
    // null.
    mFollowers = in.createTypedArray(Follower.CREATOR);
  }

  public int getTotalCount() {
    return mTotalCount;
  }

  public int getStartIndex() {
    return mStartIndex;
  }

  public int getItemsPerPage() {
    return mItemsPerPage;
  }

  /**
   * Returns the held array itself, so edits by a caller change this object.
   */
  public Follower[] getFollowers() {
    return mFollowers;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(mTotalCount);
    dest.writeInt(mStartIndex);
    dest.writeInt(mItemsPerPage);
    dest.writeTypedArray(mFollowers, flags);
  }

  @Override
  public String toString() {
    // Arrays.toString prints null when there are no followers and calls each Follower's toString
    // otherwise.
    return getClass().getName()
        + " <"
        + "mTotalCount="
        + getTotalCount()
        + ", "
        + "mStartIndex="
        + getStartIndex()
        + ", "
        + "mItemsPerPage="
        + getItemsPerPage()
        + ", "
        + "mFollowers="
        + Arrays.toString(getFollowers())
        + ">";
  }

  public static final Creator<FollowerData> CREATOR =
      new ClassLoaderCreator<FollowerData>() {
        @Override
        public FollowerData createFromParcel(Parcel in, ClassLoader loader) {
          return new FollowerData(in);
        }

        @Override
        public FollowerData createFromParcel(Parcel in) {
          return new FollowerData(in);
        }

        @Override
        public FollowerData[] newArray(int size) {
          return new FollowerData[size];
        }
      };
}
