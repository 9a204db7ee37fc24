/*
 * Holds rating and review options that Gson fills from snake_case JSON keys, and carries them
 * between components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them: two doubles, two ints and a string. The BaseModel display getters all
 * return null, so this model supplies no text or icon of its own.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public final class CommerceOptions extends BaseModel {

    /**
     * The rate bounds are stored as given. Nothing here checks that minRate is not greater than
     * maxRate.
     */
    @SerializedName("min_rate")
    private double minRate;

    @SerializedName("max_rate")
    private double maxRate;

    @SerializedName("review_required")
    private boolean reviewRequired;

    @SerializedName("anonymous_allowed")
    private boolean anonymousAllowed;

    @SerializedName("empty_message")
    private String emptyMessage;

    /**
     * Called by both CREATOR overloads. The read order must match writeToParcel, or later fields
     * receive the wrong values.
     */
    public CommerceOptions(Parcel in) {
        minRate = in.readDouble();
        maxRate = in.readDouble();
        // The booleans travel as ints. Only 1 reads as true, so any other value, such as 0 or 2,
        // reads as false.
        reviewRequired = in.readInt() == 1;
        anonymousAllowed = in.readInt() == 1;
        emptyMessage = in.readString();
    }

    public double getMinRate() {
        return minRate;
    }

    public double getMaxRate() {
        return maxRate;
    }

    public boolean getReviewRequired() {
        return reviewRequired;
    }

    public boolean getAnonymousAllowed() {
        return anonymousAllowed;
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    /**
     * This getter and the other BaseModel display getters below return null.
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

    /**
     * Any change to this sequence must be made the same way in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(minRate);
        dest.writeDouble(maxRate);
        dest.writeInt(reviewRequired ? 1 : 0);
        dest.writeInt(anonymousAllowed ? 1 : 0);
        dest.writeString(emptyMessage);
    }

    @Override
    public String toString() {
        return getClass().getName() + " <mMinRate=" + getMinRate() +
                ", mMaxRate=" + getMaxRate() +
                ", mReviewRequired=" + getReviewRequired() +
                ", mAnonymousAllowed=" + getAnonymousAllowed() +
                ", mEmptyMessage=" + getEmptyMessage() +
                ">";
    }

    /**
     * Both createFromParcel overloads ignore the ClassLoader, because the fields are primitives
     * and a String.
     */
    public static final Parcelable.Creator<CommerceOptions> CREATOR
            = new Parcelable.ClassLoaderCreator<CommerceOptions>() {

        @Override
        public CommerceOptions[] newArray(int size) {
            return new CommerceOptions[size];
        }

        @Override
        public CommerceOptions createFromParcel(Parcel in) {
            return new CommerceOptions(in);
        }

        @Override
        public CommerceOptions createFromParcel(Parcel in, ClassLoader loader) {
            return new CommerceOptions(in);
        }
    };
}
