/*
 * Represents one video in a YouTube search result, filled by Gson from the id, title and
 * description keys and parcelable for passing between Android components. The id is also used to
 * build a short share link. The Parcel constructor and writeToParcel must keep the same field
 * order, and the inherited text and icon getters return null.
 */
package com.alradex.android.block.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.net.URI;

/**
 * An item of entry in YouTube search result.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class YoutubeVideoItem extends BaseModel {

    // The video id, used both for the share link and by the list adapter to form the thumbnail
    // address.
    @SerializedName("id")
    private String mId;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("description")
    private String mDescription;

    public YoutubeVideoItem(Parcel in) {
        mId = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
    }

    public String getId() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    public URI getShareUrl() {
        // Appends the id to the short-link prefix. URI.create throws IllegalArgumentException if
        // the id holds characters a URI cannot contain, and a null id becomes the text null.
        return URI.create("https://youtu.be/" + mId);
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes three strings in id, title, description order, which the Parcel constructor
        // mirrors.
        dest.writeString(mId);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
    }

    // The class-loader variant of createFromParcel ignores its loader, and both variants end in
    // the Parcel constructor.
    public static final Parcelable.Creator<YoutubeVideoItem> CREATOR
        = new Parcelable.ClassLoaderCreator<YoutubeVideoItem>() {
        @Override
        public YoutubeVideoItem createFromParcel(Parcel source) {
            return createItem(source);
        }

        @Override
        public YoutubeVideoItem createFromParcel(Parcel source, ClassLoader loader) {
            return createItem(source, loader);
        }

        @Override
        public YoutubeVideoItem[] newArray(int size) {
            return createItemArray(size);
        }

        public YoutubeVideoItem createItem(Parcel source, ClassLoader loader) {
            return new YoutubeVideoItem(source);
        }

        public YoutubeVideoItem createItem(Parcel source) {
            return new YoutubeVideoItem(source);
        }

        public YoutubeVideoItem[] createItemArray(int size) {
            return new YoutubeVideoItem[size];
        }
    };

    @Override
    public String toString() {
        return getClass().getName() +
            " <mId=" + getId()
            + ", mTitle=" + getTitle()
            + ", mDescription=" + getDescription()
            + ">";
    }
}
