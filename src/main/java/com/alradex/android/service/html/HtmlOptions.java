/*
 * Holds display options for HTML content, at present a single fit-to-width flag that Gson reads
 * from "fit_to_width". The flag crosses a Parcel as an int, because the constructor and
 * writeToParcel agree on 1 for true and 0 for false. Every BaseModel display getter returns null,
 * so the object carries options only and nothing to show. The class is final.
 */
package com.alradex.android.service.html;

import android.os.Parcel;

import com.alradex.android.block.data.BaseModel;
import com.google.gson.annotations.SerializedName;

public final class HtmlOptions extends BaseModel {
    public static final Creator<HtmlOptions> CREATOR = new ClassLoaderCreator<HtmlOptions>() {
        @Override
        public HtmlOptions createFromParcel(Parcel parcel) {
            return new HtmlOptions(parcel);
        }

        public HtmlOptions createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new HtmlOptions(parcel);
        }

        public HtmlOptions[] newArray(int size) {
            return new HtmlOptions[size];
        }
    };

    /**
     * Filled by Gson from the JSON key "fit_to_width".
     */
    @SerializedName("fit_to_width")
    private boolean fitToWidth;

    public HtmlOptions(Parcel input) {
        // Only 1 reads as true; 0 or any other int reads as false, which matches what
        // writeToParcel writes.
        fitToWidth = input.readInt() == 1;
    }

    public boolean getFitToWidth() {
        return fitToWidth;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // BaseModel
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getTitleResId() {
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
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        // For example, true writes 1 and the Parcel constructor reads it back as true; false
        // writes 0.
        dest.writeInt(fitToWidth?1:0);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Object
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        // Goes through getFitToWidth, so it prints the same value callers see.
        return getClass().getName()
                + " <"
                + "mFitToWidth="
                + getFitToWidth()
                + ">";
    }
}
