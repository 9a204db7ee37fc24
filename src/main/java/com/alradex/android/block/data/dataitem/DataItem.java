/*
 * Models one data item as Gson reads it from JSON: its author, created and updated strings, like
 * and bookmark flags, view, like and comment counts, and its field list. It is Parcelable so it
 * can travel between Android components. The Parcel constructor must read values in exactly the
 * order writeToParcel writes them. The display-text getters inherited from BaseModel all return
 * null here.
 */
package com.alradex.android.block.data.dataitem;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.service.profile.User;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class DataItem extends BaseModel implements Parcelable {
    @SerializedName("author")
    private User mAuthor;

    @SerializedName("created")
    private String mCreated;

    @SerializedName("updated")
    private String mUpdated;

    /**
     * The like flag from the server, exposed through isFavorite and setIsFavorite.
     */
    @SerializedName("like")
    private boolean mLike;

    @SerializedName("bookmark")
    private boolean mBookmarked;

    @SerializedName("views")
    private int mViews;

    @SerializedName("like_count")
    private int mLikeCount;

    @SerializedName("comment_count")
    private int mCommentCount;

    /**
     * Field descriptors with values, mapped from the "fields" array and written to parcels as a
     * typed array.
     */
    @SerializedName("fields")
    private DataItemFieldInfo[] mFields;

    /**
     * The read order mirrors writeToParcel field for field. A value added to one method must be
     * added to the other at the same position, or every later value is misread.
     */
    public DataItem(Parcel in) {
        mAuthor = in.readParcelable(User.class.getClassLoader());
        mCreated = in.readString();
        mUpdated = in.readString();
        // Booleans travel as ints, and only 1 reads as true, matching the 1 or 0 written in
        // writeToParcel.
        mLike = in.readInt() == 1 ? true : false;
        mBookmarked = in.readInt() == 1 ? true : false;
        mViews = in.readInt();
        mLikeCount = in.readInt();
        mCommentCount = in.readInt();
        // Rebuilds the array with DataItemFieldInfo.CREATOR, matching the writeTypedArray call on
        // the writing side.
        mFields = in.createTypedArray(DataItemFieldInfo.CREATOR);
    }

    public User getAuthor() {
        return mAuthor;
    }

    public String getCreated() {
        return mCreated;
    }

    public String getUpdated() {
        return mUpdated;
    }

    public boolean isFavorite() {
        return mLike;
    }

    public void setIsFavorite(boolean isFavorite) {
        // The like count changes only when the flag actually flips. For example, with count 5 and
        // liked, setting false gives 4, setting false again stays 4, and setting true gives 5.
        mLikeCount += mLike != isFavorite ? (isFavorite ? 1 : -1) : 0;
        mLike = isFavorite;
    }

    public boolean isBookmarked() {
        return mBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        // Unlike likes, bookmarks have no counter, so only the flag is updated.
        mBookmarked = isBookmarked;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public int getViews() {
        return mViews;
    }

    public DataItemFieldInfo[] getFields() {
        return mFields;
    }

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

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mAuthor, flags);
        dest.writeString(mCreated);
        dest.writeString(mUpdated);
        dest.writeInt(mLike ? 1 : 0);
        dest.writeInt(mBookmarked ? 1 : 0);
        dest.writeInt(mViews);
        dest.writeInt(mLikeCount);
        dest.writeInt(mCommentCount);
        dest.writeTypedArray(mFields, flags);
    }

    /**
     * Both createFromParcel variants use the Parcel constructor. The supplied loader is not used;
     * the author is read with User's own class loader.
     */
    public static final Parcelable.Creator<DataItem> CREATOR = new ClassLoaderCreator<DataItem>() {
        @Override
        public DataItem createFromParcel(Parcel in) {
            return new DataItem(in);
        }

        @Override
        public DataItem createFromParcel(Parcel in, ClassLoader loader) {
            return new DataItem(in);
        }

        @Override
        public DataItem[] newArray(int size) {
            return new DataItem[size];
        }
    };

    @Override
    public String toString() {
        // Arrays.toString prints a null field array as "null", so logging an item without fields
        // doesn't throw.
        return getClass().getName() + " <mAuthor=" + getAuthor() +
                ", mCreated=" + mCreated +
                ", mUpdated=" + mUpdated +
                ", mLike=" + mLike +
                ", mBookmarked=" + mBookmarked +
                ", mViews=" + mViews +
                ", mLikeCount=" + mLikeCount +
                ", mCommentCount=" + mCommentCount +
                ", mFields=" + Arrays.toString(getFields()) +
                ">";
    }
}
