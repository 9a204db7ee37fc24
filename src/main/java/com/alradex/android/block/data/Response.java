/*
 * Models a server reply whose apiVersion, error, data and status fields Gson maps. ResponseHandler
 * returns one of these for a Volley error, which lets JsonDataBlock show the embedded Error's
 * message. The data field is kept as a raw string and parsed into a JSONObject only when getData
 * is called. The code-and-message constructor builds an error-style reply, and the Parcel methods
 * write and read the four fields in one fixed order. As a BaseModel it shows nothing, because
 * every display getter returns null.
 */
package com.alradex.android.block.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link Response} is a model class that represents
 * a server response written in the JSON format.
 */
public class Response extends BaseModel {

    @SerializedName("apiVersion")
    private String mApiVersion;

    @SerializedName("error")
    private Error mError;

    @SerializedName("data")
    private String mData;

    @SerializedName("status")
    private int mStatus;

    /**
     * Version stamped on replies made with the code-and-message constructor.
     */
    private static final String DEFAULT_API_VERSION = "1.0";

    /**
     * Creates a {@link Response} model with a code and a message.
     * Particularly, it is useful with a style of error response.
     *
     * @param code    a http response status code.
     * @param message a message.
     */
    public Response(int code, String message) {

        super();

        mApiVersion = DEFAULT_API_VERSION;
        mError = new Error(code, message);
        mData = null;
        // The code is used twice, as the status and as the embedded Error's code. Data stays null,
        // so getData returns null.
        mStatus = code;
    }

    /**
     * {@link Parcelable.Creator} to create a {@link Response} object.
     */
    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<Response> CREATOR = new Parcelable.ClassLoaderCreator<Response>() {

        @Override
        public Response createFromParcel(Parcel in, ClassLoader loader) {

            return new Response(in);
        }

        @Override
        public Response createFromParcel(Parcel in) {

            return new Response(in);
        }

        @Override
        public Response[] newArray(int size) {

            return new Response[size];
        }
    };

    @SuppressWarnings("WeakerAccess")
    public Response(Parcel in) {

        super();

        mApiVersion = in.readString();
        // The error is read with Error's class loader, matching the writeParcelable call in
        // writeToParcel. A null error written there is read back as null.
        mError = in.readParcelable(Error.class.getClassLoader());
        mData = in.readString();
        mStatus = in.readInt();
    }

    public String getApiVersion() {

        return mApiVersion;
    }

    public Error getError() {

        return mError;
    }

    public JSONObject getData() {

        // Parses the stored string on every call, producing a new JSONObject each time. Returns
        // null when there is no data or when the string is not valid JSON.
        JSONObject jsonObject = null;

        if (mData != null) {

            try {

                jsonObject = new JSONObject(mData);
            } catch (JSONException e) {

                // ignore it.
            }
        }

        return jsonObject;
    }

    public int getStatus() {

        return mStatus;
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

        // Order must match the Parcel constructor: version, error, data, status.
        dest.writeString(mApiVersion);
        dest.writeParcelable(mError, flags);
        dest.writeString(mData);
        dest.writeInt(mStatus);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getName());
        builder.append(" <mApiVersion=");
        builder.append(getApiVersion());
        builder.append(", mError=");
        builder.append(getError());
        builder.append(", mData=");
        // Prints the raw stored string rather than the parsed object.
        builder.append(mData);
        builder.append(", mStatus=");
        builder.append(getStatus());
        builder.append(">");

        return builder.toString();
    }
}
