/*
 * Holds a numeric error code and a message, filled by Gson from the "code" and "message" JSON
 * fields, by the two-argument constructor, or from a Parcel. As a BaseModel it can be shown like
 * any other item: getText1 yields the message and every other display getter yields null. Response
 * embeds one of these and writes it with writeParcelable, so the Parcel layout here is also part
 * of Response's Parcel layout.
 */
package com.alradex.android.block.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A {@link Error} is a model class about a specific error.
 */
public class Error extends BaseModel {

    @SerializedName("code")
    private int mCode;

    @SerializedName("message")
    private String mMessage;

    /**
     * Used by Response's code-and-message constructor to build an error-style reply.
     */
    public Error(int code, String message) {

        super();

        mCode = code;
        mMessage = message;
    }

    /**
     * {@link Parcelable.Creator} to create a {@link Error} object.
     */
    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<Error> CREATOR = new Parcelable.ClassLoaderCreator<Error>() {

        @Override
        public Error createFromParcel(Parcel in, ClassLoader loader) {

            return new Error(in);
        }

        @Override
        public Error createFromParcel(Parcel in) {

            return new Error(in);
        }

        @Override
        public Error[] newArray(int size) {

            return new Error[size];
        }
    };

    @SuppressWarnings("WeakerAccess")
    public Error(Parcel in) {

        super();

        // Reads back in the order writeToParcel writes: the int code first, then the message
        // string. Changing one side without the other shifts every field read after it.
        mCode = in.readInt();
        mMessage = in.readString();
    }

    public int getCode() {

        return mCode;
    }

    public String getMessage() {

        return mMessage;
    }

    /**
     * The only text slot an error fills, so a UI block bound to it shows the message alone.
     */
    @Override
    public String getText1() {

        return mMessage;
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

        // Order must match the Parcel constructor: code, then message.
        dest.writeInt(mCode);
        dest.writeString(mMessage);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getName());
        builder.append(" <mCode=");
        builder.append(getCode());
        builder.append(", mMessage=");
        builder.append(getMessage());
        builder.append(">");

        return builder.toString();
    }
}
