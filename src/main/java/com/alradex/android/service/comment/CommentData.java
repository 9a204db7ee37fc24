/*
 * Holds one page of comments as Gson maps it from JSON: totalItems, startIndex, itemsPerPage and
 * the items array. It also moves between components as a Parcel, which carries the three counts
 * first and then the comments as a typed array. The Parcel constructor must read them back in that
 * same order. Each Comment is parcelled through Comment.CREATOR, without class names in the
 * stream.
 */
package com.alradex.android.service.comment;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public final class CommentData implements Parcelable {

    @SerializedName("totalItems")
    private int totalCount;

    @SerializedName("startIndex")
    private int startIndex;

    @SerializedName("itemsPerPage")
    private int itemsPerPage;

    @SerializedName("items")
    private Comment[] comments;

    public CommentData(Parcel in) {
        totalCount = in.readInt();
        startIndex = in.readInt();
        itemsPerPage = in.readInt();
        // Pairs with writeTypedArray: each element is rebuilt with Comment.CREATOR, and a null
        // array written there reads back as null.
        comments = in.createTypedArray(Comment.CREATOR);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    /**
     * Returns the backing array itself, so changes to its elements affect this object.
     */
    public Comment[] getComments() {
        return comments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalCount);
        dest.writeInt(startIndex);
        dest.writeInt(itemsPerPage);
        dest.writeTypedArray(comments, flags);
    }

    public static final Creator<CommentData> CREATOR = new ClassLoaderCreator<CommentData>() {
        @Override
        public CommentData createFromParcel(Parcel parcel) {
            return newCommentData(parcel);
        }

        @Override
        public CommentData createFromParcel(Parcel parcel, ClassLoader loader) {
            return newCommentData(parcel, loader);
        }

        public CommentData newCommentData(Parcel parcel, ClassLoader loader) {
            return new CommentData(parcel);
        }

        public CommentData newCommentData(Parcel parcel) {
            return new CommentData(parcel);
        }

        @Override
        public CommentData[] newArray(int size) {
            return newCommentDataArray(size);
        }

        public CommentData[] newCommentDataArray(int size) {
            return new CommentData[size];
        }
    };

    @Override
    public String toString() {
        // Arrays.toString prints each comment through Comment.toString, and prints null when no
        // items array was set.
        return getClass().getName() + " <mTotalCount=" + getTotalCount() +
                ", mStartIndex=" + getStartIndex() + ", mItemsPerPage=" + getItemsPerPage()
                + ", mComments=" + Arrays.toString(getComments()) + ">";
    }
}
