/*
 * Models one comment as Gson maps it from JSON (commentId, created, updated, content, author) and
 * as it travels between Android components in a Parcel. A Parcel is read back by position, so the
 * Parcel constructor and writeToParcel must handle the five fields in the same order: id,
 * createdAt, updatedAt, content, then author. As a BaseModel it exposes only the content, through
 * getText1; the other display getters return null.
 */
package com.alradex.android.service.comment;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.alradex.android.service.profile.User;
import com.google.gson.annotations.SerializedName;

public class Comment extends BaseModel {

    @SerializedName("commentId")
    private int id;

    @SerializedName("created")
    private String createdAt;

    @SerializedName("updated")
    private String updatedAt;

    @SerializedName("content")
    private String content;

    @SerializedName("author")
    private User author;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The author is a nested
     * Parcelable and is rebuilt with User's class loader so that its class can be found.
     */
    public Comment(Parcel in) {
        id = in.readInt();
        createdAt = in.readString();
        updatedAt = in.readString();
        content = in.readString();
        author = in.readParcelable(User.class.getClassLoader());
    }

    public final int getId() {
        return id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getContent() {
        return content;
    }

    public User getAuthor() {
        return author;
    }

    @Override
    public String getTitleResId() {
        return null;
    }

    /**
     * The comment body is the only text this model supplies through the BaseModel getters.
     */
    @Override
    public String getText1() {
        return content;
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
        dest.writeInt(id);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        dest.writeString(content);
        dest.writeParcelable(author, flags);
    }

    /**
     * Both createFromParcel overloads end in the Parcel constructor, so a class loader passed by
     * the system makes no difference to how a comment is read.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new ClassLoaderCreator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel parcel) {
            return newComment(parcel);
        }

        @Override
        public Comment createFromParcel(Parcel parcel, ClassLoader loader) {
            return newComment(parcel, loader);
        }

        public Comment newComment(Parcel parcel, ClassLoader loader) {
            return new Comment(parcel);
        }

        public Comment newComment(Parcel parcel) {
            return new Comment(parcel);
        }

        @Override
        public Comment[] newArray(int size) {
            return newCommentArray(size);
        }

        public Comment[] newCommentArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public String toString() {
        return getClass().getName() + " <mId=" + getId() +
                ", mCreatedAt=" + getCreatedAt() + ", mUpdatedAt=" + getUpdatedAt() +
                ", mContent=" + getContent() + ", mAuthor=" + getAuthor() + ">";
    }
}
