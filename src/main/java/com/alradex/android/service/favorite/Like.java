/*
 * Model for a single like from the server, carrying only the since value that Gson fills from JSON
 * and that survives a Parcel round trip. It extends BaseModel, but every display getter returns
 * null, so it offers no title, text or icon. The Parcel constructor and writeToParcel must stay in
 * step: one string out, one string in.
 */
package com.alradex.android.service.favorite;

import android.os.Parcel;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public class Like extends BaseModel {

    /**
     * Gson fills this from the JSON key "since"; it is kept as a raw string and never parsed.
     */
    @SerializedName("since")
    private String since;


    /**
     * Reads the single string writeToParcel writes; any new field must be written and read in the
     * same order on both sides.
     */
    public Like(Parcel in) {
        since = in.readString();
    }

    /**
     * Both createFromParcel variants ignore the class loader, since only a string is read.
     */
    public static final Creator<Like> CREATOR = new ClassLoaderCreator<Like>() {
        public Like createFromParcel(Parcel in, ClassLoader loader) {
            return new Like(in);
        }

        public Like createFromParcel(Parcel in) {
            return new Like(in);
        }

        public Like[] newArray(int size) {
            return new Like[size];
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////
    // BaseModel
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getTitleResId() {
        // Each BaseModel display getter here returns null.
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


    //////////////////////////////////////////////////////////////////////////////////////
    // Parcelable
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(since);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Object
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return getClass().getName()
                + " <"
                + "mSince="
                + since
                + ">";
    }


    public String getSince() {
        return since;
    }

}
