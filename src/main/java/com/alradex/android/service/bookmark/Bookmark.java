/*
 * Model holding a single "since" string, filled by Gson from the JSON key since or rebuilt from a
 * Parcel. It extends BaseModel but returns null from every display getter, so it supplies no text
 * or icon of its own. writeToParcel and the Parcel constructor must handle fields in the same
 * order, and CREATOR sends both of its creation paths to that constructor.
 */
package com.alradex.android.service.bookmark;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public class Bookmark extends BaseModel {
    @SerializedName("since")
    private String since;

    /**
     * Reads exactly one string, matching writeToParcel; any new field must be written and read in
     * the same position.
     */
    public Bookmark(Parcel in) {
        since = in.readString();
    }

    public String getSince() {
        return since;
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
        dest.writeString(since);
    }

    @Override
    public String toString() {
        return getClass().getName() + " <mSince=" + since + ">";
    }

    public static final Parcelable.Creator<Bookmark> CREATOR = new Parcelable.ClassLoaderCreator<Bookmark>() {

        @Override
        public Bookmark createFromParcel(Parcel in) {
            return readBookmark(in);
        }

        @Override
        public Bookmark createFromParcel(Parcel in, ClassLoader loader) {
            // The class loader is not passed on; the only field is a String, which needs none.
            return readBookmarkWithLoader(in, loader);
        }

        @Override
        public Bookmark[] newArray(int size) {
            // Returns an array of the requested size holding only nulls.
            return createBookmarkArray(size);
        }

        Bookmark readBookmarkWithLoader(Parcel in, ClassLoader loader) {
            return new Bookmark(in);
        }

        Bookmark readBookmark(Parcel in) {
            return new Bookmark(in);
        }

        Bookmark[] createBookmarkArray(int size) {
            return new Bookmark[size];
        }

    };
}
