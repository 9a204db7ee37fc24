/*
 * Model of a call target with an image URL, a name and a number, filled by Gson from the keys
 * image, name and number or rebuilt from a Parcel. The BaseModel display getters all return null,
 * so callers read the three fields through their own getters. writeToParcel writes imageUrl, name
 * and number in that order, and the Parcel constructor reads them back in the same order. CREATOR
 * sends both of its creation paths to that constructor.
 */
package com.alradex.android.service.call;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public final class CallData extends BaseModel {
    @SerializedName("image")
    private String imageUrl;
    @SerializedName("name")
    private String name;
    @SerializedName("number")
    private String number;

    /**
     * The read order must match writeToParcel; because all three fields are strings, swapping two
     * reads would not fail but would silently put one value, such as the name, into another field.
     */
    public CallData(Parcel in) {
        imageUrl = in.readString();
        name = in.readString();
        number = in.readString();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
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
        dest.writeString(imageUrl);
        dest.writeString(name);
        dest.writeString(number);
    }

    @Override
    public String toString() {
        // Built from the getters, so it shows the same values callers see, including "null" for
        // any field Gson left unset.
        return getClass().getName() + " <mImage=" + getImageUrl() + ", mName=" + getName() + ", mNumber=" + getNumber() + ">";
    }

    public static final Parcelable.Creator<CallData> CREATOR = new Parcelable.ClassLoaderCreator<CallData>() {

        @Override
        public CallData createFromParcel(Parcel in) {
            return readCallData(in);
        }

        @Override
        public CallData createFromParcel(Parcel in, ClassLoader loader) {
            // The loader is not needed because every field is a String.
            return readCallDataWithLoader(in, loader);
        }

        @Override
        public CallData[] newArray(int size) {
            // Returns an array of the requested size holding only nulls.
            return createCallDataArray(size);
        }

        CallData readCallDataWithLoader(Parcel in, ClassLoader loader) {
            return new CallData(in);
        }

        CallData readCallData(Parcel in) {
            return new CallData(in);
        }

        CallData[] createCallDataArray(int size) {
            return new CallData[size];
        }

    };
}
