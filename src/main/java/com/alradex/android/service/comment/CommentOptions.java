/*
 * Carries the single empty_message option that Gson reads from JSON, and moves it between
 * components as a Parcel holding just that one string. Through BaseModel it supplies no display
 * text, icon or title, because every such getter returns null. Both CREATOR paths build it through
 * the Parcel constructor, which reads back the string writeToParcel wrote.
 */
package com.alradex.android.service.comment;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public final class CommentOptions extends BaseModel {

    @SerializedName("empty_message")
    private String emptyMessage;

    /**
     * Reads the one string writeToParcel writes; adding a field means changing both methods in the
     * same order.
     */
    public CommentOptions(Parcel in) {
        emptyMessage = in.readString();
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(emptyMessage);
    }

    public static final Creator<CommentOptions> CREATOR = new ClassLoaderCreator<CommentOptions>() {
        @Override
        public CommentOptions createFromParcel(Parcel parcel) {
            return newCommentOptions(parcel);
        }

        @Override
        public CommentOptions createFromParcel(Parcel parcel, ClassLoader loader) {
            return newCommentOptions(parcel, loader);
        }

        public CommentOptions newCommentOptions(Parcel parcel, ClassLoader loader) {
            return new CommentOptions(parcel);
        }

        public CommentOptions newCommentOptions(Parcel parcel) {
            return new CommentOptions(parcel);
        }

        @Override
        public CommentOptions[] newArray(int size) {
            return newCommentOptionsArray(size);
        }

        public CommentOptions[] newCommentOptionsArray(int size) {
            return new CommentOptions[size];
        }
    };

    @Override
    public String toString() {
        // Prints the message as null when none was set.
        return getClass().getName() + " <mEmptyMessage=" + getEmptyMessage() + ">";
    }
}
