/*
 * Holds one popup banner from the "popupBanner" JSON object: a start value, an end value, an image
 * URL and a link, all kept as raw strings. The getters return them unchanged, with no parsing or
 * checking of the start and end values, and null for any field the JSON left out. Config carries
 * it as a nested parcelable, so the constructor and writeToParcel must keep the same four-string
 * order.
 */
package com.alradex.android.service.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public class PopupBanner extends BaseModel implements Parcelable {

    /**
     * Start and end are plain strings; any comparison with the current time has to parse them
     * outside this class.
     */
    @SerializedName("start")
    private String mStartAt;
    @SerializedName("end")
    private String mEndAt;
    @SerializedName("imageUrl")
    private String mImageUrl;
    @SerializedName("link")
    private String mLink;

    /**
     * Reads start, end, image URL and link, in the order writeToParcel writes them.
     */
    public PopupBanner(Parcel in) {
        mStartAt = in.readString();
        mEndAt = in.readString();
        mImageUrl = in.readString();
        mLink = in.readString();
    }

    public String getStartAt() {
        return mStartAt;
    }

    public String getEndAt() {
        return mEndAt;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getLink() {
        return mLink;
    }

    /**
     * BaseModel display hooks; the banner supplies none of them, so each returns null.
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
        dest.writeString(mStartAt);
        dest.writeString(mEndAt);
        dest.writeString(mImageUrl);
        dest.writeString(mLink);
    }

    public static final Parcelable.Creator<PopupBanner> CREATOR = new Parcelable.ClassLoaderCreator<PopupBanner>() {

        @Override
        public PopupBanner createFromParcel(Parcel source, ClassLoader loader) {
            return new PopupBanner(source);
        }

        @Override
        public PopupBanner createFromParcel(Parcel source) {
            return new PopupBanner(source);
        }

        @Override
        public PopupBanner[] newArray(int size) {
            return new PopupBanner[size];
        }
    };

    @Override
    public String toString() {
        // Lists the raw values exactly as stored.
        return getClass().getName() + " <mStartAt=" + getStartAt() +
                ", mEndAt=" + getEndAt() + ", mImageUrl=" + getImageUrl() +
                ", mLink=" + getLink() + ">";
    }
}
