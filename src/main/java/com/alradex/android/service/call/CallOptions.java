/*
 * Model of call settings with an image URL, a name, a number and a flag for using a common number,
 * filled by Gson from image, name, number and use_common_number or rebuilt from a Parcel. The
 * BaseModel display getters all return null, so the values are read through the class's own
 * getters. The Parcel constructor must read fields in exactly the order writeToParcel writes them:
 * three strings, then the flag as an int. CREATOR sends both of its creation paths to that
 * constructor.
 */
package com.alradex.android.service.call;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public final class CallOptions extends BaseModel {
    @SerializedName("image")
    private String imageUrl;
    @SerializedName("name")
    private String name;
    @SerializedName("number")
    private String number;
    @SerializedName("use_common_number")
    private boolean useCommonNumber;

    /**
     * Reads three strings and then one int in writeToParcel's order; the flag is true only when
     * the int is exactly 1, so any other value reads as false.
     */
    public CallOptions(Parcel in) {
        imageUrl = in.readString();
        name = in.readString();
        number = in.readString();
        useCommonNumber = in.readInt() == 1;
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

    /**
     * False when the JSON has no use_common_number key, because that is the Java default for a
     * boolean field.
     */
    public boolean getUseCommonNumber() {
        return useCommonNumber;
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
        // The flag travels as an int: true writes 1, which the constructor's == 1 check reads back
        // as true, and false writes 0.
        dest.writeInt(useCommonNumber ? 1 : 0);
    }

    @Override
    public String toString() {
        return getClass().getName() + " <mImage=" + getImageUrl() + ", mName=" + getName() + ", mNumber=" + getNumber() + ", mUseCommonNumber=" + getUseCommonNumber() + ">";
    }

    public static final Parcelable.Creator<CallOptions> CREATOR = new Parcelable.ClassLoaderCreator<CallOptions>() {

        @Override
        public CallOptions createFromParcel(Parcel in) {
            return readCallOptions(in);
        }

        @Override
        public CallOptions createFromParcel(Parcel in, ClassLoader loader) {
            // The loader is not needed because the fields are strings and an int.
            return readCallOptionsWithLoader(in, loader);
        }

        @Override
        public CallOptions[] newArray(int size) {
            // Returns an array of the requested size holding only nulls.
            return createCallOptionsArray(size);
        }

        CallOptions readCallOptionsWithLoader(Parcel in, ClassLoader loader) {
            return new CallOptions(in);
        }

        CallOptions readCallOptions(Parcel in) {
            return new CallOptions(in);
        }

        CallOptions[] createCallOptionsArray(int size) {
            return new CallOptions[size];
        }

    };
}
